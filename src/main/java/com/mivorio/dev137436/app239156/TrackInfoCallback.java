/*
 * A single-method callback through which a tag fetch hands back its result.
 */
package com.mivorio.dev137436.app239156;

/**
 * Receives a track's tags from AssetTagsFetchTask or RemoteTagsFetchTask; null when they could not
 * be read.
 */
public interface TrackInfoCallback {
    void onTrackInfoFetched(TrackInfo trackInfo);
}
