/*
 * Tests three playlist-manager IntentServices by calling onHandleIntent directly on the test
 * thread, with feeds served by LocalHttpServer and results collected as local broadcasts. listen
 * registers one receiver for a manager prefix's five broadcasts, and takeEvents idles the main
 * looper and drains what arrived. expandIntent and seed build the EXPAND extras and the seed
 * playlists from a screen's resource arrays; AudioServiceTest uses seed too. Each manager keeps
 * its playlist in static state, set through its setter before EXPAND and read back through its
 * getter afterwards.
 */
package com.mivorio.dev137436.app239156;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The three playlist managers' LOAD, EXPAND, SAVE and CANCEL, with feeds from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * The feed has channel metadata and three items; the middle one has no enclosure. The expanded
     * playlist has three tracks, the seed's bundled track and the two episodes in feed order, so
     * the item without audio is dropped. Durations come in two forms, "1:02:03" read as 3600 + 120
     * + 3 = 3723 seconds and "95" read as 95.
     */
    static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Example Cast</title><link>http://example.com/</link><description>About things</description>"
            + "<itunes:author>Jo</itunes:author><image><url>http://example.com/cover.png</url><title>Cover</title></image>"
            + "<item><title>Two</title><description><![CDATA[<p>Second</p>]]></description>"
            + "<pubDate>Tue, 08 Dec 2026 10:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration>"
            + "<enclosure url=\"http://example.com/ep2.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>One</title><description>First</description><itunes:duration>95</itunes:duration>"
            + "<enclosure url=\"http://example.com/ep1.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";
    /**
     * The extras prefix, shared by all three managers.
     */
    private static final String X = "com.mivorio.dev137436.app239156.PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    /** Each manager broadcast as its name, plus ":" and the STATUS extra when it has one. */
    private final List<String> events = new ArrayList<String>();

    /**
     * Builds each action as prefix + "broadcast." + name. CATEGORY_DEFAULT is added because an
     * intent matches only if the filter lists every category the intent carries.
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // Keeps the text after the last dot, so a NOT_LOADED broadcast with status STALE
                // is recorded as "PLAYLIST_NOT_LOADED:STALE".
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private List<String> takeEvents() {
        // LocalBroadcastManager delivers on the main looper, so nothing reaches events until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> ret = new ArrayList<String>(events);
        events.clear();
        return ret;
    }

    /**
     * Finds the screen's arrays by name, such as screen + "_track_files", through getIdentifier.
     * SAVE_AFTER_EXPANDING true is why a PLAYLIST_SAVED broadcast follows PLAYLIST_EXPANDED.
     */
    static Intent expandIntent(String action, String screen, String fileName) {
        Context c = RuntimeEnvironment.getApplication();
        return new Intent(action)
                .putExtra(X + "FILES_RES_ID", c.getResources().getIdentifier(screen + "_track_files", "array", c.getPackageName()))
                .putExtra(X + "TITLES_RES_ID", c.getResources().getIdentifier(screen + "_track_titles", "array", c.getPackageName()))
                .putExtra(X + "DESCRIPTIONS_RES_ID", c.getResources().getIdentifier(screen + "_track_descriptions", "array", c.getPackageName()))
                .putExtra(X + "TRACK_TYPES_RES_ID", c.getResources().getIdentifier(screen + "_track_types", "array", c.getPackageName()))
                .putExtra(X + "FILENAME", fileName)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** The playlist a screen builds at once from its arrays. */
    static Playlist seed(String path, int files, int titles, int descriptions, int types) {
        Context c = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(c);
        // The path is set before fromResources; it ends up as the playlist id, as the expand
        // test's playlistId assertion shows.
        builder.path = path;
        return builder.fromResources(c, files, titles, descriptions, types).build();
    }

    @Test
    public void podcastExpandSavesTheFeedsEpisodesAndLoadGivesThemBack() throws IOException {
        listen(Podcast7893_PlaylistManager.getPrefix());
        LocalHttpServer server = new LocalHttpServer();
        server.put("/podcast7893/feed.xml", 200, "application/rss+xml", FEED.getBytes("UTF-8"));
        try {
            Playlist seed = seed("Podcast7893/podcast_playlist_3", R.array.Podcast7893_track_files,
                    R.array.Podcast7893_track_titles, R.array.Podcast7893_track_descriptions, R.array.Podcast7893_track_types);
            // The seed holds only the bundled track; the episodes come from the feed.
            assertEquals(1, seed.size());
            // EXPAND works on the static current playlist, so the seed is set there first.
            Podcast7893_PlaylistManager.setCurrentPlaylist(seed);
            Podcast7893_PlaylistManager manager = Robolectric.buildIntentService(Podcast7893_PlaylistManager.class).create().get();
            manager.onHandleIntent(expandIntent(Podcast7893_PlaylistManager.ACTION_EXPAND_PLAYLIST, "Podcast7893", "Podcast7893_playlist.json"));
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), takeEvents());
            assertTrue(new File(context.getFilesDir(), "Podcast7893_playlist.json").exists());

            // Expanding replaces the static current playlist, which is then read back.
            Playlist expanded = Podcast7893_PlaylistManager.getCurrentPlaylist();
            assertEquals(3, expanded.size());
            assertEquals("welcome.wav", expanded.getItem(0).url);
            AudioItem two = expanded.getItem(1);
            assertEquals(Arrays.asList("Two", "<p>Second</p>", "Tue, 08 Dec 2026 10:00:00 GMT", "http://example.com/ep2.mp3"),
                    Arrays.asList(two.title, two.description, two.date, two.url));
            // "1:02:03" becomes 3723 seconds.
            assertEquals(3723, two.duration);
            assertTrue(two.isDownloadable());
            assertEquals(95, expanded.getItem(2).duration);
            assertEquals(Arrays.asList("Podcast7893/podcast_playlist_3", "Example Cast", "Jo", "http://example.com/cover.png", "About things"),
                    Arrays.asList(expanded.playlistId, expanded.playlistName, expanded.author, expanded.imageUrl, expanded.description));

            // LOAD reads back the file that the EXPAND saved.
            manager.onHandleIntent(new Intent(Podcast7893_PlaylistManager.ACTION_LOAD_PLAYLIST).putExtra(X + "FILENAME", "Podcast7893_playlist.json"));
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), takeEvents());
            Playlist loaded = Podcast7893_PlaylistManager.getCurrentPlaylist();
            // LOAD gives a new instance with the same URLs and titles in the same order.
            assertNotSame(expanded, loaded);
            assertEquals(expanded.size(), loaded.size());
            for (int i = 0; i < loaded.size(); i++) {
                assertEquals(expanded.getItem(i).url, loaded.getItem(i).url);
                assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
        // This manager's broadcasts use getActionPrefix rather than getPrefix.
        listen(Podcast7917_PlaylistManager.getActionPrefix());
        Podcast7917_PlaylistManager manager = Robolectric.buildIntentService(Podcast7917_PlaylistManager.class).create().get();
        new Playlist.PlaylistLoader(seed("Podcast7917/podcast_playlist_4", R.array.Radio19808_track_files, R.array.Radio19808_track_titles,
                R.array.Radio19808_track_descriptions, R.array.Radio19808_track_types)).write(context, "p.json");
        // After 20 ms the file is older than the 10 ms MAX_AGE_MILLISECS given below, which gives
        // the STALE status.
        Thread.sleep(20);
        manager.onHandleIntent(new Intent(Podcast7917_PlaylistManager.ACTION_LOAD).putExtra(X + "FILENAME", "p.json")
                .putExtra(X + "MAX_AGE_MILLISECS", 10L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), takeEvents());
        // Without a file there is NOT_FOUND; no age limit is passed here.
        manager.onHandleIntent(new Intent(Podcast7917_PlaylistManager.ACTION_LOAD).putExtra(X + "FILENAME", "missing.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), takeEvents());
        FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        // A truncated JSON document makes the load fail with ERROR_LOADING.
        out.write("{\"playlist\"".getBytes("UTF-8"));
        out.close();
        manager.onHandleIntent(new Intent(Podcast7917_PlaylistManager.ACTION_LOAD).putExtra(X + "FILENAME", "bad.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), takeEvents());
        // The failure status is also stored, and readStatus returns it; the application context is
        // a ContextWrapper.
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast7917_PlaylistManager.readStatus((android.content.ContextWrapper) context));
    }

    /**
     * The radio's EXPAND rebuilds the playlist from the screen's arrays, with no feed fetched, and
     * saves it.
     */
    @Test
    public void radioRefreshRebuildsThePlaylistFromItsArraysAndSavesIt() {
        listen(Radio19808_PlaylistManager.getPrefix());
        Playlist seed = seed("Radio19808/radio_playlist_1", R.array.Radio19808_track_files, R.array.Radio19808_track_titles,
                R.array.Radio19808_track_descriptions, R.array.Radio19808_track_types);
        Radio19808_PlaylistManager.setLastPlaylist(seed);
        Radio19808_PlaylistManager manager = Robolectric.buildIntentService(Radio19808_PlaylistManager.class).create().get();
        // The radio action is built as prefix + "action.EXPAND" rather than taken from a constant.
        manager.onHandleIntent(expandIntent(Radio19808_PlaylistManager.getPrefix() + "action.EXPAND", "Radio19808", "Radio19808_playlist.json"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), takeEvents());
        Playlist rebuilt = Radio19808_PlaylistManager.getLastPlaylist();
        // The rebuilt playlist replaces the seed with a new instance holding three tracks, the
        // third a live stream.
        assertNotSame(seed, rebuilt);
        assertEquals(3, rebuilt.size());
        assertEquals("Station One", rebuilt.getItem(0).title);
        assertTrue(rebuilt.getItem(2).isLiveStream());
        assertTrue(new File(context.getFilesDir(), "Radio19808_playlist.json").exists());
    }

    @Test
    public void expandEndsWithErrorWhenTheFeedCannotBeFetched() throws IOException {
        listen(Podcast7917_PlaylistManager.getActionPrefix());
        LocalHttpServer server = new LocalHttpServer();
        // The feed answers 404 with an empty body.
        server.put("/podcast7917/feed.xml", 404, "text/plain", new byte[0]);
        try {
            Podcast7917_PlaylistManager.setLoadedPlaylist(seed("Podcast7917/podcast_playlist_4", R.array.Podcast7917_track_files,
                    R.array.Podcast7917_track_titles, R.array.Podcast7917_track_descriptions, R.array.Podcast7917_track_types));
            Podcast7917_PlaylistManager manager = Robolectric.buildIntentService(Podcast7917_PlaylistManager.class).create().get();
            manager.onHandleIntent(expandIntent(Podcast7917_PlaylistManager.ACTION_EXPAND, "Podcast7917", "Podcast7917_playlist.json"));
            // A failed fetch yields only an ERROR broadcast with ERROR_EXPANDING; nothing is
            // expanded or saved.
            assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), takeEvents());
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancelStopsARunningExpand() throws IOException {
        listen(Podcast7917_PlaylistManager.getActionPrefix());
        final Podcast7917_PlaylistManager manager = Robolectric.buildIntentService(Podcast7917_PlaylistManager.class).create().get();
        LocalHttpServer server = new LocalHttpServer();
        // The feed request sends CANCEL while the manager waits for the answer.
        server.put("/podcast7917/feed.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // CANCEL goes through onStartCommand, with start id 2, so that it is handled while
                // the expand is still running.
                manager.onStartCommand(new Intent(Podcast7917_PlaylistManager.ACTION_CANCEL), 0, 2);
                // The full feed is still sent, so the CANCELLED_EXPANDING outcome comes from the
                // cancel and not from a failed fetch.
                byte[] body = FEED.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        try {
            Podcast7917_PlaylistManager.setLoadedPlaylist(seed("Podcast7917/podcast_playlist_4", R.array.Podcast7917_track_files,
                    R.array.Podcast7917_track_titles, R.array.Podcast7917_track_descriptions, R.array.Podcast7917_track_types));
            manager.onHandleIntent(expandIntent(Podcast7917_PlaylistManager.ACTION_EXPAND, "Podcast7917", "Podcast7917_playlist.json"));
            assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), takeEvents());
            // The cancelled status is stored as well as broadcast.
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast7917_PlaylistManager.readStatus((android.content.ContextWrapper) context));
        } finally {
            server.stop();
        }
    }

    @Test
    public void radioOnDestroyCancelsAPendingBuilderAndKeepsAFinishedOne() throws Exception {
        // The private builder field is set through reflection so that onDestroy can be tested
        // against a chosen builder state.
        Field field = Radio19808_PlaylistManager.class.getDeclaredField("builder");
        field.setAccessible(true);
        Playlist.PlaylistBuilder pending = new Playlist.PlaylistBuilder("Radio19808/radio_playlist_1", null);
        Radio19808_PlaylistManager manager = Robolectric.buildIntentService(Radio19808_PlaylistManager.class).create().get();
        field.set(manager, pending);
        // A builder that has not been built yet is cancelled when the service is destroyed.
        manager.onDestroy();
        assertTrue(pending.isCancelled());

        Playlist.PlaylistBuilder finished = new Playlist.PlaylistBuilder("Radio19808/radio_playlist_1", null);
        // Once build() has run, onDestroy leaves the builder uncancelled.
        finished.build();
        manager = Robolectric.buildIntentService(Radio19808_PlaylistManager.class).create().get();
        field.set(manager, finished);
        manager.onDestroy();
        assertFalse(finished.isCancelled());
    }
}
