/*
 * Holds one playlist track, moved between components as a Parcelable. TrackType decides where
 * playback reads the track from, and the is* helpers read it. The parcel constructor reads fields
 * in the exact order writeToParcel writes them, so a new field must be added to both at the same
 * position.
 */
package com.mivorio.dev137436.app239156;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The track type tells where it is played from: a bundled asset under the
 * playlist's folder, a local file, a remote file that can be downloaded to the cache, or a live
 * stream. A podcast feed entry is expanded into its episodes by the PlaylistBuilder.
 */
public class AudioItem implements Parcelable {

    /**
     * The names are the values of the track-type arrays (R.array.*_track_types).
     */
    public enum TrackType {
        /**
         * The names are parsed with valueOf, so renaming a constant breaks the arrays and any
         * parcel that holds the old name.
         */
        ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM, PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * An expandable entry stands for a list of tracks that must be fetched first.
         */
        public boolean isExpandable() {
            return this == PODCAST_FEED;
        }
    }

    public String title;
    public String description;
    /**
     * The publication date as the feed gives it (RFC-822 in RSS).
     */
    public String date;
    /**
     * Duration in seconds, 0 when unknown.
     */
    public int duration;
    /**
     * A URL, a local file path, or an asset name relative to the playlist's folder.
     */
    public String url;
    public String artist;
    public String album;
    public String year;
    /**
     * Items built with the empty constructor count as remote files.
     */
    public TrackType trackType = TrackType.REMOTE_FILE;

    public AudioItem() {
    }

    public AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return trackType == TrackType.LOCAL_FILE;
    }

    /**
     * A remote file that the audio cache can download.
     */
    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE_FILE;
    }

    public boolean isLiveStream() {
        return trackType.isLiveStream();
    }

    /**
     * Played from its URL: a remote file or a live stream.
     */
    public boolean isUrl() {
        // Anything not an asset or local file counts, so PODCAST_FEED also returns true.
        return !isAsset() && !isLocalFile();
    }

    /**
     * Both null, or two items of the same URL.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        // A null url never matches, so two different items without URLs are not the same, while a
        // reference compared with itself is.
        return first == second || first != null && second != null && first.url != null && first.url.equals(second.url);
    }

    /**
     * An item that is the same as no playlist's item.
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        date = in.readString();
        duration = in.readInt();
        url = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // The type travels as its name; writeToParcel writes name(), which valueOf here turns back
        // into the constant.
        trackType = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(trackType.name());
    }

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written, so 0.
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
