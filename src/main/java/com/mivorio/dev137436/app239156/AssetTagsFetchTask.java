/*
 * Reads the tags of one asset through a MediaMetadataRetriever: doInBackground opens the
 * descriptor's byte range, readTags copies three tags into a TrackInfo, and onPostExecute passes
 * the result, null included, to the callback. The retriever and the descriptor are released on
 * every path. readTags and release are static so they can serve any retriever.
 */
package com.mivorio.dev137436.app239156;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the artist, album and year tags of a bundled audio file (an asset opened as a file
 * descriptor). Delivers null when the file can't be read.
 */
public class AssetTagsFetchTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetTagsFetchTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset may sit inside a larger file, so the start offset and length select its
            // bytes rather than the whole descriptor. Only the first descriptor passed in is read.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs after either return, so the retriever is released and the descriptor closed
            // whether or not the tags were read.
            release(retriever);
            try {
                files[0].close();
            } catch (java.io.IOException e) {
                // nothing more to release
            }
        }
    }

    /** The retriever's artist, album and year, each empty when missing. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata returns null for a missing tag; orEmpty stores "" instead, so callers
        // never see null fields.
        info.artist = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        info.album = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        info.year = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // A second release or a failing one is swallowed, so the finally block in doInBackground
        // cannot throw from here.
        try {
            retriever.release();
        } catch (Exception e) {
            // already released
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoFetched(info);
    }
}
