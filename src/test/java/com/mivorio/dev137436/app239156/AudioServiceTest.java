/*
 * Drives AudioService under Robolectric by starting it with intents, then checks the local
 * broadcasts it sends, the shadow MediaPlayers it creates and its foreground notification. setUp
 * registers one receiver that turns each broadcast into a string in events, and a create listener
 * that records every ShadowMediaPlayer. It then creates the service. send runs one start command,
 * idles the main looper so that queued broadcasts and player callbacks run, and drains events.
 * Playlists come from the screens' resource arrays through PlaylistManagersTest.seed. Each track's
 * data source gets ShadowMediaPlayer media info before it is played, because the shadow player
 * needs that info for a data source it is given.
 */
package com.mivorio.dev137436.app239156;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService driven through its intents, with MediaPlayer under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The Robolectric application. It is used for the receiver registration, string lookups and
     * starting services.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /** STATE_CHANGED as the state's name, NOW_PLAYING_TEXT_CHANGED as "text:" and the text, ERROR as "error:" and the message. */
    private final List<String> events = new ArrayList<String>();
    /**
     * Holds shadows in creation order, so players.get(0) is the first player any service created
     * after setUp.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    /**
     * Kept so that send can start commands on the same service;
     * aDownloadedEpisodePlaysFromTheCache replaces both this and service with a freshly built
     * pair.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // Only these three actions reach the receiver, so any other broadcast from the service is
        // invisible to the assertions.
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Because the filter admits only three actions, the last branch of this ternary
                // only ever sees NOW_PLAYING_TEXT_CHANGED.
                events.add(AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())
                        ? intent.getStringExtra(AudioService.EXTRA_STATE)
                        : AudioService.BROADCAST_ERROR.equals(intent.getAction())
                        ? "error:" + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE)
                        : "text:" + intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
            }
        }, filter);
        // Registered before create() so that a player made during onCreate is also recorded.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        // create() runs only onCreate; nothing plays until send delivers an onStartCommand.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Clears the FileDescriptorTransform that theBundledEpisodePlaysFromItsAsset installs, so
        // that it does not carry into later tests.
        DataSource.reset();
    }

    private List<String> send(Intent intent) {
        // Every command uses flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        // Broadcasts and MediaPlayer callbacks are posted to the main looper, so events is still
        // empty until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The copy is taken before clearing, so each call returns only the events caused by its
        // own intent.
        List<String> ret = new ArrayList<String>(events);
        events.clear();
        return ret;
    }

    /**
     * Builds the three-track radio playlist and gives every track URL media info with a 60000 ms
     * duration and no preparation delay, so each track prepares at once when idled. ownerClassName
     * is what the notification's content intent is expected to open.
     */
    private static Playlist radio() {
        Playlist playlist = PlaylistManagersTest.seed("Radio19808/radio_playlist_1", R.array.Radio19808_track_files, R.array.Radio19808_track_titles,
                R.array.Radio19808_track_descriptions, R.array.Radio19808_track_types);
        playlist.ownerClassName = "com.mivorio.dev137436.app239156.Radio19808";
        for (int i = 0; i < playlist.size(); i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItem(i).url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        return playlist;
    }

    @Test
    public void playPausesResumesSkipsByRepeatModeAndStops() {
        service.setPlaylist(radio());
        // Plays track index 1 with player type 3; the service must report preparing, the track
        // title, then playing, in that order.
        List<String> played = send(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYER_TYPE, 3));
        assertEquals(Arrays.asList("Preparing", "text:Station Two", "Playing"), played);
        assertEquals(DataSource.toDataSource("http://example.com/radio19808/live2"), players.get(0).getDataSource());
        assertEquals(3, service.playerType);
        // The service has to be in the foreground with a notification whose content intent targets
        // the playlist's ownerClassName.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("com.mivorio.dev137436.app239156.Radio19808",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // After a pause, a PLAY without an index resumes: only "Playing" is sent and no second
        // player is created.
        assertEquals(Arrays.asList("Paused"), send(new Intent(AudioService.ACTION_PAUSE)));
        assertEquals(Arrays.asList("Playing"), send(new Intent(AudioService.ACTION_PLAY)));
        assertEquals(1, players.size());

        // NEXT moves from index 1 to 2, the last of the three tracks.
        send(new Intent(AudioService.ACTION_NEXT));
        assertEquals(2, service.getCurrentPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        // At the last track with the default repeat mode, NEXT sends nothing and leaves the index
        // at 2.
        assertEquals(Arrays.asList(), send(new Intent(AudioService.ACTION_NEXT)));
        assertEquals(2, service.getCurrentPlaylist().getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, NEXT from index 2 wraps to index 0, which prepares and plays the first
        // station again.
        assertEquals(Arrays.asList("Preparing", "text:Station One", "Playing"), send(new Intent(AudioService.ACTION_NEXT)));
        // Under ALL_TRACKS, PREVIOUS from index 0 wraps back to index 2.
        send(new Intent(AudioService.ACTION_PREVIOUS));
        assertEquals(2, service.getCurrentPlaylist().getCurrentIndex());

        // STOP leaves the foreground, removes the notification and resets the now-playing text to
        // the no_track string.
        assertEquals(Arrays.asList("Stopped"), send(new Intent(AudioService.ACTION_STOP)));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
    }

    /** Sends a PLAY of the radio's track 3 by playlist id and runs the LOAD that the service sends. */
    private void playByIdAndRunTheLoad(String fileName) {
        // Wraps the manager's LOAD intent for fileName (request code 1), which the service is
        // expected to start when it lacks the playlist.
        PendingIntent load = PendingIntent.getService(context, 1, Radio19808_PlaylistManager.createIntent(context, fileName), 0);
        // The service does not hold this playlist id, so the PLAY produces no broadcast yet; the
        // playing events come only after the load below.
        assertEquals(Arrays.asList(), send(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Radio19808/radio_playlist_1")
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Radio19808_PlaylistManager.getPrefix())
                .putExtra(AudioService.EXTRA_TITLE, "Station Three")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, load)));
        // Reads what the service started. A start of AudioCacheService may come first and is
        // skipped, so that the next intent is the LOAD.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (AudioCacheService.ACTION_START.equals(sent.getAction())) {
            // the service's binding of the cache
            sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(Radio19808_PlaylistManager.getPrefix() + "action.LOAD", sent.getAction());
        // Runs the LOAD on the test thread by calling onHandleIntent directly, then idles so that
        // the manager's broadcasts reach AudioService and the playback it triggers finishes.
        Robolectric.buildIntentService(Radio19808_PlaylistManager.class).create().get().onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playOfAPlaylistTheServiceLacksLoadsItThenPlays() throws Exception {
        // Writes the radio playlist under the file name that the LOAD is told to read.
        new Playlist.PlaylistLoader(radio()).write(context, "Radio19808_playlist.json");
        playByIdAndRunTheLoad("Radio19808_playlist.json");
        // The helper leaves its events in the list, so they are read directly here.
        assertEquals(Arrays.asList("Preparing", "text:Station Three", "Playing"), events);
        assertEquals("Radio19808/radio_playlist_1", service.getCurrentPlaylist().playlistId);
        assertEquals(2, service.getCurrentPlaylist().getCurrentIndex());
    }

    @Test
    public void playOfAPlaylistThatCannotBeLoadedReportsAnError() {
        // The file does not exist, so the load fails; the service then sends one error broadcast
        // and keeps no current playlist.
        playByIdAndRunTheLoad("missing.json");
        assertEquals(Arrays.asList("error:" + context.getString(R.string.error_no_playlist)), events);
        assertEquals(null, service.getCurrentPlaylist());
    }

    @Test
    public void aDownloadedEpisodePlaysFromTheCache() throws Exception {
        String url = "http://example.com/podcast7917/ep1.mp3";
        // Makes Environment report external storage as mounted for the cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LocalHttpServer server = new LocalHttpServer();
        // The server answers the episode's path with 1000 zero bytes.
        server.put("/podcast7917/ep1.mp3", 200, "audio/mpeg", new byte[1000]);
        AppHarness harness = new AppHarness();
        try {
            context.startService(new Intent(AudioCacheService.ACTION_START, null, context, AudioCacheService.class));
            harness.runServices();
            final AudioCacheService cache = harness.service(AudioCacheService.class);
            cache.setCurrentFile("audio_cache.dat");
            context.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, context, AudioCacheService.class)
                    .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
            // The assertion fails if the harness stops waiting before the cache reports the URL as
            // cached; the limit passed is 20000.
            assertTrue(harness.runUntil(() -> cache.isCached(url), 20000));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(url)), new ShadowMediaPlayer.MediaInfo(1000, 0));

            // Any bind to AudioCacheService now receives the running cache's own binder.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(context, AudioCacheService.class), cache.onBind(null));
            // A new AudioService is built so that its onCreate runs after the bind mapping exists;
            // the one from setUp was created before it.
            controller = Robolectric.buildService(AudioService.class).create();
            service = controller.get();
            service.setPlaylist(new Playlist.PlaylistBuilder("Podcast7917/podcast_playlist_4", null).addTracks(new String[]{url},
                    new String[]{"One"}, new String[]{""}, new String[]{"REMOTE_FILE"}).build());
            // Idling delivers the service connection before the PLAY is sent.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("Preparing", "text:One", "Playing"),
                    send(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 0)));
            // The last player created must read the cached file's path, not the remote URL.
            assertEquals(DataSource.toDataSource(cache.getFilePath(url)), players.get(players.size() - 1).getDataSource());
            assertFalse(service.isStreaming());
            // Ends the services the harness started.
            cache.onDestroy();
            harness.service(FileDownloader.class).onDestroy();
        } finally {
            // Unregisters the cache file name and stops the server even when an assertion above
            // fails.
            AudioCacheService.registerCache("audio_cache.dat", null);
            server.stop();
        }
    }

    @Test
    public void theBundledEpisodePlaysFromItsAsset() {
        // Every file-descriptor data source now reads as "asset", so the player opened on the
        // bundled file can be given media info and compared.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Playlist podcast = PlaylistManagersTest.seed("Podcast7893/podcast_playlist_3", R.array.Podcast7893_track_files,
                R.array.Podcast7893_track_titles, R.array.Podcast7893_track_descriptions, R.array.Podcast7893_track_types);
        service.setPlaylist(podcast);
        assertEquals(Arrays.asList("Preparing", "text:Welcome", "Playing"),
                send(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 0)));
        assertEquals(DataSource.toDataSource("asset"), players.get(0).getDataSource());
        assertFalse(service.isStreaming());
    }
}
