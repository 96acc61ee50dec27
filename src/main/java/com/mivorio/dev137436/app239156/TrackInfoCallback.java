package com.mivorio.dev137436.app239156;

/**
 * Receives a track's tags from ArtworkFetchTask or HtmlFetchTask; null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfoFetched(TrackInfo trackInfo);
}
