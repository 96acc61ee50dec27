/*
 * Posted as a Runnable, it takes down the waiting dialog for track info, then shows a long toast
 * saying the info could not be had.
 */
package com.mivorio.dev137436.app239156;

import android.widget.Toast;

final class Podcast7917_ReportTrackInfoFailure implements Runnable {
    final Podcast7917 podcast;

    Podcast7917_ReportTrackInfoFailure(Podcast7917 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast7917.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
