/*
 * Lets MetadataFetchTask hand its parsed figures, or null, back to the caller.
 */
package com.mivorio.dev137436.app239156;

/**
 * Receives a live stream's listener figures from MetadataFetchTask; null when they could not be had.
 */
public interface MetadataCallback {
    void onMetadataFetch(ListenerStatsInfo stats);
}
