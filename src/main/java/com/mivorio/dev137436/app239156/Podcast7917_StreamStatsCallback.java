/*
 * Receives a stream's listener stats for an item and passes them to the activity's track-info
 * display, whether or not they are null.
 */
package com.mivorio.dev137436.app239156;

final class Podcast7917_StreamStatsCallback implements MetadataCallback {
    final Podcast7917 podcast;
    final AudioItem item;

    Podcast7917_StreamStatsCallback(Podcast7917 parent, AudioItem item) {
        this.podcast = parent;
        this.item = item;
    }

    /**
     * Null stats mean the stream's status page could not be had: the stream is remembered as bad,
     * so it is not fetched again, and the dialog shows the item without figures.
     */
    @Override
    public final void onMetadataFetch(ListenerStatsInfo stats) {
        if (stats == null) {
            // The item's URL is passed as the text, so with code -1 the URL is what lastBadHtml
            // receives.
            onError(this.item.url, -1);
        }
        // Also reached when stats is null, so showTrackInfo gets null in that case.
        podcast.showTrackInfo(this.item, stats);
    }

    public final void onError(String text, int error) {
        // Only codes -3 and -1 keep the returned text. Other errors are ignored.
        if (error == -3 || error == -1) {
            podcast.lastBadHtml = text;
        }
    }
}
