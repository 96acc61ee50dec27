package com.mivorio.dev137436.app239156;

import android.widget.Toast;

final class Podcast7917_ReportTrackInfoFailure implements Runnable {
    final Podcast7917 podcast;

    Podcast7917_ReportTrackInfoFailure(Podcast7917 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
