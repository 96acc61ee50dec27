/*
 * Checks SetRingtoneService and MetadataFetchTask against a local HTTP server. The ringtone tests
 * register a minimal media store provider and a local-broadcast recorder, start the service with
 * an item, a folder and a sound type, then wait for its first broadcast and inspect the copied
 * file and the default sound RingtoneManager reports. The status tests serve a page, run the task,
 * and read the ListenerStatsInfo its callback hands back, or null when the page gives no figures.
 */
package com.mivorio.dev137436.app239156;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The ringtone service and the status-page fetch of the radio, with the files served here. */
@RunWith(RobolectricTestRunner.class)
public class RadioServicesTest {

    /**
     * Prefix shared by the service's extra keys and broadcast actions.
     */
    private static final String P = "com.mivorio.dev137436.app239156.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppHarness harness = new AppHarness();
    /**
     * Actions in arrival order; the tests read only the first.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private LocalHttpServer server;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    /** The device's media store: enters each file and answers its type. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Count of inserted rows, used to give each insert its own id.
         */
        private int rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Pre-increment, so the first insert returns the uri with 1 appended and later ones 2,
            // 3 and so on.
            return Uri.withAppendedPath(uri, String.valueOf(++rows));
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as mp3 audio, whatever it points to.
            return "audio/mpeg";
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer();
        // Registered under the media authority, so media content uris the ringtone code inserts
        // into reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // Local broadcasts are recorded only for the success and error actions.
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        harness.destroyServices();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
        server.stop();
    }

    private void setAsSound(String url, int type) {
        AudioItem item = new AudioItem(url, "Chime", "", AudioItem.TrackType.REMOTE_FILE);
        context.startService(new Intent(context, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Radio19808/radio_playlist_1").putExtra(P + "RINGTONE_TYPE", type));
        // Either action ends the wait; the caller checks which one came.
        assertTrue(harness.runUntil(() -> !broadcasts.isEmpty(), 10000));
    }

    @Test
    public void setsADownloadedTrackAsTheDefaultSoundOfItsType() throws Exception {
        byte[] sound = "a short chime".getBytes();
        server.put("/radio19808/chime.mp3", 200, "audio/mpeg", sound);
        setAsSound("http://example.com/radio19808/chime.mp3", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(P + "RINGTONE_SET", broadcasts.get(0));
        // A notification sound is copied under the public notifications directory, keeping the
        // file name from its address.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "chime.mp3");
        assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
        Uri sound2 = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound2);
        // The media content uri shows the default now points at a row inserted through
        // MediaStoreProvider.
        assertTrue(sound2.toString().startsWith("content://media/"));
    }

    @Test
    public void aTrackThatCannotBeFetchedEndsInError() {
        // No answer is put on the server for this path, so fetching the track fails.
        setAsSound("http://example.com/radio19808/missing.mp3", RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "ERROR", broadcasts.get(0));
        // After an error, no default ringtone is set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    private ListenerStatsInfo fetchStatus(String page) {
        server.put("/7.html", 200, "text/html", page.getBytes());
        // One-element arrays carry the callback's results out, since the lambda may only capture
        // effectively final locals.
        ListenerStatsInfo[] result = new ListenerStatsInfo[1];
        boolean[] done = new boolean[1];
        new MetadataFetchTask(stats -> {
            result[0] = stats;
            done[0] = true;
        }).execute("http://example.com:8000/;stream.mp3");
        // Polls until the callback has run, whether it delivered figures or null.
        assertTrue(harness.runUntil(() -> done[0], 10000));
        return result[0];
    }

    @Test
    public void theStatusLineIsReadFieldByFieldAndAShortOrBadLineGivesNoFigures() {
        // Fields map in order: 3 current, 0 status, 7 peak, 50 maximum, 2 unique, 64 bitrate; the
        // trailing comma leaves an empty title.
        ListenerStatsInfo stats = fetchStatus("<HTML><body>3,0,7,50,2,64,</body></HTML>");
        assertEquals(3, stats.currentListeners);
        assertEquals(0, stats.serverStatus);
        assertEquals(7, stats.peakListeners);
        assertEquals(50, stats.maxListeners);
        assertEquals(2, stats.uniqueListeners);
        assertEquals(64, stats.bitrate);
        assertEquals("", stats.getSongTitle());
        // Five fields are too few for the six figures, and a figure written as a word is no
        // number, so both pages give null.
        assertNull(fetchStatus("<HTML><body>3,1,7,50,2</body></HTML>"));
        assertNull(fetchStatus("<HTML><body>3,1,seven,50,2,64,Song</body></HTML>"));
    }
}
