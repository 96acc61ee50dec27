/*
 * Receives the tags read for an item and shows them in the activity's track-info dialog, taking
 * the title and description from the item itself.
 */
package com.mivorio.dev137436.app239156;

final class Podcast7917_TrackTagsCallback implements TrackInfoCallback {
    final Podcast7917 podcast;
    final AudioItem item;

    Podcast7917_TrackTagsCallback(Podcast7917 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoFetched(final TrackInfo trackInfo) {
        // The waiting dialog is removed and resetTrackInfo runs before any field is written, so
        // the values set below are the last ones written.
        podcast.removeDialog(Podcast7917.DIALOG_GETTING_TRACK_INFO);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked. The shoutcast field is always
        // cleared.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        // The description always comes from the item, even when tags were found.
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        // All fields are set before the dialog is prepared and shown.
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(Podcast7917.DIALOG_TRACK_INFO);
    }
}
