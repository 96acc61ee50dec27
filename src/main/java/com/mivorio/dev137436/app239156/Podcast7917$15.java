package com.mivorio.dev137436.app239156;

final class Podcast7917$15 implements ListenerStatsFetcher.Listener {
    final Podcast7917 podcast;
    final AudioItem item;

    Podcast7917$15(Podcast7917 parent, AudioItem item) {
        this.podcast = parent;
        this.item = item;
    }

    @Override
    public final void onListenerStats(ListenerStats stats) {
        podcast.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(String text, int error) {
        // Only codes -3 and -1 keep the returned text. Other errors are ignored.
        if (error == -3 || error == -1) {
            podcast.lastBadHtml = text;
        }
    }
}
