/*
 * doInBackground reads the tags from the first URI, and onPostExecute hands the result, or null,
 * to the callback.
 */
package com.mivorio.dev137436.app239156;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a remote audio file over HTTP. Delivers null when the
 * file can't be had.
 */
public class RemoteTagsFetchTask extends TrackInfoLoader<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public RemoteTagsFetchTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Extra URIs are ignored. An empty array throws inside the try, so it also gives null.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AssetTagsFetchTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs after success and failure alike, so the retriever is always handed to release.
            AssetTagsFetchTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoFetched(info);
    }
}
