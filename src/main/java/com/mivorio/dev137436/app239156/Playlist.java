/*
 * Holds a screen's tracks and decides which one plays next: the current index and the shuffle and
 * repeat modes drive next and moveToPrevious through a random play order made when first needed.
 * PlaylistBuilder turns parallel resource or string arrays into a Playlist, fetching RSS feeds for
 * expandable entries on the calling thread and checking for a cancel between steps. PlaylistLoader
 * saves a playlist and its save time as JSON in an app-private file, and reads it back. Both
 * helpers report progress through PlaylistLoader.TaskState.
 */
package com.mivorio.dev137436.app239156;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current index and the shuffle and repeat modes. The service and
 * the screens share one instance; the playlist managers load, expand and save it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { MANUAL, AUTOMATIC }

    /**
     * MANUAL for a user's next; AUTOMATIC when a track has finished playing.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * The playlist's path, e.g. "Podcast7893/podcast_playlist_3"; it is also its folder.
     */
    public String playlistId;
    public String playlistName;
    /**
     * Folder of the bundled assets, relative to the assets root.
     */
    public String folder;
    /**
     * The screen that the playback notification opens.
     */
    public String ownerClassName;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    public PlaylistSource source = PlaylistSource.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * volatile, so a change made on one thread is seen by threads that read it afterwards.
     */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * The current index, -1 for none.
     */
    public int itemIndex = -1;
    public int alarmVolume;
    public int audioSessionId;
    public int currentVolume;
    /**
     * The arrays the playlist was built from.
     */
    public String[] fileNames;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    /**
     * Insertion order is the sequential play order; only build, readFeed and readPlaylist add to
     * it.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * A permutation of the item indices, used only in SHUFFLE mode; null until first needed.
     */
    private int[] shuffleOrder;

    /**
     * A playlist of no tracks.
     */
    public static Playlist empty() {
        return new Playlist();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        // Guards a stale itemIndex: with 3 items and itemIndex 5, the result is -1.
        return isValidIndex(itemIndex) ? itemIndex : -1;
    }

    public void setCurrentIndex(int index) {
        // An index out of range, such as 3 in a list of 3, clears the current track to -1 rather
        // than being kept.
        itemIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(itemIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == itemIndex;
    }

    /**
     * The URL of the item at the index, or null.
     */
    public String getUrl(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public int indexOf(String url) {
        // Linear scan in which the first of duplicate URLs wins; a null URL matches nothing, even
        // an item whose URL is null.
        for (int i = 0; url != null && i < items.size(); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(AudioItem item) {
        return item != null ? indexOf(item.url) : -1;
    }

    /**
     * The same logical playlist: equal ids.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without ids never count as the same, not even as each other.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * Moves to the next track in play order. At the end it wraps unless the repeat mode is OFF; a
     * finished track (AUTOMATIC) is played again under ONE_TRACK. Returns false when there is no
     * next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a finished track repeats under ONE_TRACK; a manual next moves on and, at the end,
        // wraps as under ALL_TRACKS.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(itemIndex)) {
            return true;
        }
        // With no current track positionOf gives -1, so play starts at position 0. Example with
        // three sequential tracks and current index 2: position 3 is past the end, so OFF returns
        // false and keeps the index, while ALL_TRACKS goes to 0.
        int position = positionOf(itemIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        // Positions map back to item indices: with the shuffle order [2, 0, 1] and current index 0
        // at position 1, next plays index 1.
        itemIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping at the start unless the repeat mode is OFF.
     * Without a current track it moves to the first. Returns false when there is no previous track.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // Example with three sequential tracks under ALL_TRACKS: current 1 goes to 0, and current
        // 0 wraps to 2.
        int position = isValidIndex(itemIndex) ? positionOf(itemIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = items.size() - 1;
        }
        itemIndex = indexAt(position);
        return true;
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // Linear search through the play order; in SEQUENTIAL mode a track's position is its
        // index.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            int[] order = getShuffleOrder();
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    private int indexAt(int position) {
        // position is always within 0..size-1 here, because next and moveToPrevious wrap before
        // calling.
        return shuffleMode == ShuffleMode.SHUFFLE ? getShuffleOrder()[position] : position;
    }

    private int[] getShuffleOrder() {
        // Rebuilt only when the item count has changed, for example after feeds added items.
        // Otherwise the same order is kept across next and previous calls and across mode
        // switches.
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            int[] order = new int[items.size()];
            Random random = new Random();
            // Inside-out shuffle: slot i takes the value of a random slot j at or before it, and
            // slot j receives i. For n = 3 with j = 0 and then j = 1, the order goes [0], [1, 0],
            // [1, 2, 0].
            for (int i = 0; i < order.length; i++) {
                int j = random.nextInt(i + 1);
                order[i] = order[j];
                order[j] = i;
            }
            shuffleOrder = order;
        }
        return shuffleOrder;
    }

    /**
     * True when the track types hold an entry that has to be expanded (fetched) before it can be
     * played, such as a podcast feed.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // Walks only as far as the shorter array; files serves just as that bound. A type name
        // that is no TrackType constant throws IllegalArgumentException from valueOf.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes a playlist from four parallel arrays (files, titles, descriptions, track types). Entries
     * of an expandable type are fetched only after addTracks, which the managers call on their worker
     * thread; the arrays of fromResources are built at once and skip them.
     */
    public static class PlaylistBuilder {
        /**
         * The playlist's id and asset folder.
         */
        public String path;
        public String playlistName;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String author;
        public String imageUrl;
        public String description;
        public String link;
        public int alarmVolume;
        public int audioSessionId;
        public int currentVolume;
        public int itemIndex = -1;
        public String[] fileNames;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private volatile PlaylistLoader.TaskState state = PlaylistLoader.TaskState.PENDING;
        private boolean expand;

        public PlaylistBuilder(Context context) {
        }

        /**
         * For expanding a playlist: the owner is the screen named by the first part of the id.
         */
        public PlaylistBuilder(String playlistId, String playlistName) {
            this.path = playlistId;
            this.playlistName = playlistName;
            // indexOf > 0 needs a non-empty first part: "Podcast7893/podcast_playlist_3" gives
            // this class's package name plus ".Podcast7893", while an id with no '/' or starting
            // with '/' leaves the owner null.
            if (playlistId != null && playlistId.indexOf('/') > 0) {
                ownerClassName = PlaylistBuilder.class.getPackage().getName() + "." + playlistId.substring(0, playlistId.indexOf('/'));
            }
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            fileNames = context.getResources().getStringArray(filesRes);
            titles = context.getResources().getStringArray(titlesRes);
            descriptions = context.getResources().getStringArray(descriptionsRes);
            trackTypes = context.getResources().getStringArray(typesRes);
            // Resets expand, so calling fromResources after addTracks makes build skip the feeds
            // again.
            expand = false;
            return this;
        }

        /**
         * Sets the arrays to build from, expanding their expandable entries in build().
         */
        public PlaylistBuilder addTracks(String[] fileNames, String[] titles, String[] descriptions, String[] trackTypes) {
            // The arrays are kept by reference, and build hands them on to the playlist without
            // copying.
            this.fileNames = fileNames;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            expand = true;
            return this;
        }

        /**
         * Returns null when cancelled or when a feed cannot be fetched or read.
         */
        public Playlist build() {
            // A builder cancelled before build starts yields null at once.
            if (state == PlaylistLoader.TaskState.CANCELLED) {
                return null;
            }
            state = PlaylistLoader.TaskState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.playlistId = path;
            playlist.folder = path;
            playlist.playlistName = playlistName;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            playlist.alarmVolume = alarmVolume;
            playlist.audioSessionId = audioSessionId;
            playlist.currentVolume = currentVolume;
            playlist.fileNames = fileNames;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            try {
                // titles, descriptions and trackTypes must be at least as long as fileNames, and a
                // null fileNames gives a playlist with no items. A feed's episodes are added where
                // its entry stands, so the track order follows the arrays.
                for (int i = 0; fileNames != null && i < fileNames.length; i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    // An unknown type name throws IllegalArgumentException, which is not caught
                    // here.
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    if (!type.isExpandable()) {
                        playlist.items.add(new AudioItem(fileNames[i], titles[i], descriptions[i], type));
                    } else if (expand) {
                        readFeed(fileNames[i], playlist);
                    }
                }
            } catch (IOException e) {
                // A failure that comes during a cancel keeps the state CANCELLED, so callers can
                // tell a cancel from a failure.
                if (!isCancelled()) {
                    state = PlaylistLoader.TaskState.FAILED;
                }
                return null;
            } catch (XmlPullParserException e) {
                if (!isCancelled()) {
                    state = PlaylistLoader.TaskState.FAILED;
                }
                return null;
            }
            // A cancel while the last feed was being read only ends its loop early; this check
            // turns that partial list into null.
            if (isCancelled()) {
                return null;
            }
            // Applied only after all items are in, so an index past the built list becomes -1.
            playlist.setCurrentIndex(itemIndex);
            state = PlaylistLoader.TaskState.DONE;
            return playlist;
        }

        /**
         * Adds the feed's episodes (RSS items with an enclosure) and takes the channel's details
         * that the builder lacks.
         */
        private void readFeed(String feedUrl, Playlist playlist) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                if (isCancelled()) {
                    return;
                }
                InputStream in = c.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, getName keeps a tag's prefix, which is how
                // "itunes:duration" and "itunes:author" are matched.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser find it from the document itself.
                parser.setInput(in, null);
                AudioItem item = null;
                boolean inImage = false;
                // On a cancel the loop ends early and readFeed returns normally; build's later
                // check discards what was read.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(name)) {
                            if (item != null && item.url != null) {
                                playlist.items.add(item);
                            }
                            item = null;
                        } else if ("image".equals(name)) {
                            inImage = false;
                        }
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(name)) {
                        item = new AudioItem();
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if (item != null) {
                        if ("enclosure".equals(name)) {
                            item.url = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(name)) {
                            item.title = parser.nextText().trim();
                        } else if ("description".equals(name)) {
                            item.description = parser.nextText().trim();
                        } else if ("pubDate".equals(name)) {
                            item.date = parser.nextText().trim();
                        } else if ("itunes:duration".equals(name)) {
                            item.duration = parseDuration(parser.nextText());
                        } else if ("itunes:author".equals(name)) {
                            item.artist = parser.nextText().trim();
                        }
                    } else if (inImage) {
                        if ("url".equals(name) && playlist.imageUrl == null) {
                            playlist.imageUrl = parser.nextText().trim();
                        }
                    } else if ("title".equals(name) && playlist.playlistName == null) {
                        playlist.playlistName = parser.nextText().trim();
                    } else if ("description".equals(name) && playlist.description == null) {
                        playlist.description = parser.nextText().trim();
                    } else if ("link".equals(name) && playlist.link == null) {
                        playlist.link = parser.nextText().trim();
                    } else if ("itunes:author".equals(name) && playlist.author == null) {
                        playlist.author = parser.nextText().trim();
                    }
                }
                in.close();
            } finally {
                c.disconnect();
            }
        }

        /**
         * "1:02:03", "2:03" or "123" in seconds; 0 when unreadable.
         */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each part multiplies the running total by 60: "1:02:03" gives (1 × 60 + 2) × 60
                // + 3 = 3723. An empty text or "12.5" gives 0.
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        public boolean isPending() {
            return state == PlaylistLoader.TaskState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.TaskState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.TaskState.CANCELLED;
        }

        /**
         * Safe from any thread: a feed being read stops at its next element.
         */
        public void cancel() {
            state = PlaylistLoader.TaskState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in an app-private file, with the time it was saved.
     */
    public static class PlaylistLoader {
        /**
         * The loader moves through PENDING, RUNNING and then DONE or FAILED; it never sets
         * CANCELLED itself, but stops reading when it finds it.
         */
        public enum TaskState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile TaskState state = TaskState.PENDING;
        /**
         * When the file was saved, in epoch ms.
         */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time; FileNotFoundException when there is none.
         */
        public void open(Context context, String fileName) throws IOException {
            // Only a fresh loader moves to RUNNING; a cancelled one stays CANCELLED.
            if (state == TaskState.PENDING) {
                state = TaskState.RUNNING;
            }
            InputStream in = context.openFileInput(fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancel leaves json unset; readPlaylist reads json, so it needs a completed open
            // first.
            if (isCancelled()) {
                return;
            }
            try {
                // The file must hold a timestamp. Without one, or with malformed JSON, the loader
                // turns FAILED and throws an IOException wrapping the JSONException.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = TaskState.FAILED;
                throw new IOException(e);
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject o = json.getJSONObject("playlist");
                // A fresh Playlist, so playbackState starts Stopped and a new shuffle order is
                // drawn when needed; write saves neither.
                Playlist p = new Playlist();
                // Missing keys read as null: write's put with a null value leaves the key out, so
                // null fields stay null across a save and a read.
                p.playlistId = o.optString("id", null);
                p.playlistName = o.optString("name", null);
                p.folder = o.optString("folder", null);
                p.ownerClassName = o.optString("ownerClassName", null);
                p.author = o.optString("author", null);
                p.imageUrl = o.optString("imageUrl", null);
                p.description = o.optString("description", null);
                p.link = o.optString("link", null);
                // source, the two modes, items and each item's trackType are required. A missing
                // one throws JSONException, which turns the loader FAILED and becomes an
                // IOException. A stored name that is no constant throws IllegalArgumentException
                // instead.
                p.source = PlaylistSource.valueOf(o.getString("source"));
                p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                p.alarmVolume = o.optInt("alarmVolume");
                p.audioSessionId = o.optInt("audioSessionId");
                p.currentVolume = o.optInt("currentVolume");
                p.fileNames = readArray(o.optJSONArray("fileNames"));
                p.titles = readArray(o.optJSONArray("titles"));
                p.descriptions = readArray(o.optJSONArray("descriptions"));
                p.trackTypes = readArray(o.optJSONArray("trackTypes"));
                JSONArray items = o.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject j = items.getJSONObject(i);
                    AudioItem item = new AudioItem(j.optString("url", null), j.optString("title", null),
                            j.optString("description", null), AudioItem.TrackType.valueOf(j.getString("trackType")));
                    item.date = j.optString("date", null);
                    item.duration = j.optInt("duration");
                    item.artist = j.optString("artist", null);
                    item.album = j.optString("album", null);
                    item.year = j.optString("year", null);
                    p.items.add(item);
                }
                // A missing index reads as -1, and setCurrentIndex turns an index beyond the items
                // into -1.
                p.setCurrentIndex(o.optInt("itemIndex", -1));
                state = TaskState.DONE;
                return p;
            } catch (JSONException e) {
                state = TaskState.FAILED;
                throw new IOException(e);
            }
        }

        public void write(Context context, String fileName) throws IOException {
            state = TaskState.RUNNING;
            try {
                // Needs the playlist given to the constructor.
                Playlist p = playlist;
                JSONObject o = new JSONObject();
                o.put("id", p.playlistId);
                o.put("name", p.playlistName);
                o.put("folder", p.folder);
                o.put("ownerClassName", p.ownerClassName);
                o.put("author", p.author);
                o.put("imageUrl", p.imageUrl);
                o.put("description", p.description);
                o.put("link", p.link);
                o.put("source", p.source.name());
                o.put("shuffleMode", p.shuffleMode.name());
                o.put("repeatMode", p.repeatMode.name());
                // A stale current index is saved as -1.
                o.put("itemIndex", p.getCurrentIndex());
                o.put("alarmVolume", p.alarmVolume);
                o.put("audioSessionId", p.audioSessionId);
                o.put("currentVolume", p.currentVolume);
                o.put("fileNames", writeArray(p.fileNames));
                o.put("titles", writeArray(p.titles));
                o.put("descriptions", writeArray(p.descriptions));
                o.put("trackTypes", writeArray(p.trackTypes));
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    JSONObject j = new JSONObject();
                    j.put("url", item.url);
                    j.put("title", item.title);
                    j.put("description", item.description);
                    j.put("trackType", item.trackType.name());
                    j.put("date", item.date);
                    j.put("duration", item.duration);
                    j.put("artist", item.artist);
                    j.put("album", item.album);
                    j.put("year", item.year);
                    items.put(j);
                }
                o.put("items", items);
                // The save time is taken before the file is written, and it is what open later
                // reads back.
                timestamp = System.currentTimeMillis();
                JSONObject file = new JSONObject();
                file.put("timestamp", timestamp);
                file.put("playlist", o);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(file.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = TaskState.DONE;
            } catch (JSONException e) {
                state = TaskState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = TaskState.FAILED;
                throw e;
            }
        }

        private static String[] readArray(JSONArray a) throws JSONException {
            if (a == null) {
                // A null here comes from a key that write left out, so a null array stays null
                // across a save and a read.
                return null;
            }
            String[] ret = new String[a.length()];
            for (int i = 0; i < ret.length; i++) {
                // getString also turns a non-string element into its text.
                ret[i] = a.getString(i);
            }
            return ret;
        }

        private static JSONArray writeArray(String[] a) {
            if (a == null) {
                // Returning null makes write's put leave the key out.
                return null;
            }
            JSONArray ret = new JSONArray();
            for (String s : a) {
                ret.put(s);
            }
            return ret;
        }

        public boolean isPending() {
            return state == TaskState.PENDING;
        }

        public boolean isRunning() {
            return state == TaskState.RUNNING;
        }

        public boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }

        public boolean isFailed() {
            return state == TaskState.FAILED;
        }
    }
}
