/*
 * Shows the track-info dialog for an item whose tags were not fetched. The waiting dialog is
 * removed and earlier values are reset, then the title and description come from the item and the
 * other fields are blanked.
 */
package com.mivorio.dev137436.app239156;

final class Podcast7917_ShowUntaggedTrackInfo implements Runnable {
    final Podcast7917 podcast;
    final AudioItem item;

    Podcast7917_ShowUntaggedTrackInfo(Podcast7917 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast7917.DIALOG_GETTING_TRACK_INFO);
        podcast.resetTrackInfo();
        // Here the dialog is prepared before the fields are filled. The views are then refreshed.
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        // No track info was fetched, so only title and description are filled.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        // Set before showDialog, as the tag callback also does.
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast7917.DIALOG_TRACK_INFO);
    }
}
