/*
 * Drives the podcast list and episode screens end to end under Robolectric. A LocalHttpServer
 * serves the feed and the episodes, and AppHarness binds AudioCacheService and AudioService so
 * that clicks reach the running services. setUp opens the list and waits for its three rows. The
 * helpers open episode screens from row clicks, wait for the service to reach a state and imitate
 * seek bar drags. Every opened screen is kept in screens in opening order, so tearDown can shut
 * them all down and then clear the process-wide caches and current playlist for the next test.
 * Downloads and playback run off the main thread, so most checks wait through harness.runUntil
 * with a time limit.
 */
package com.mivorio.dev137436.app239156;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first podcast as a user meets it: the feed and its episodes served here. */
@RunWith(RobolectricTestRunner.class)
public class Podcast7893Test {

    /**
     * The feed's two episodes: EPISODE1 is "First tide" in row 2 and EPISODE2 is "Second tide" in
     * row 1, behind the bundled row 0.
     */
    private static final String EPISODE1 = "http://example.com/podcast7893/episode1.mp3";
    private static final String EPISODE2 = "http://example.com/podcast7893/episode2.mp3";

    private LocalHttpServer server;
    private AppHarness harness;
    private Podcast7893 list;
    /**
     * Index 0 is always the list screen, and index 1 is the first episode screen a test opens;
     * several tests reach them by those positions.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer();
        // Every descriptor-backed data source maps to the single key "asset", so the media shadows
        // can accept such sources; DataSource.reset in tearDown undoes this.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        // Every source reports 125000 ms (2:05) with no preparation delay, so the 45000 and 60000
        // ms seeks fall inside the track and playback starts at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        harness = new AppHarness().bind(AudioCacheService.class, AudioCacheService.ACTION_START).bind(AudioService.class);
        // Storage is marked mounted before the list opens, so the screens and services see it that
        // way from the start.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        list = open(Podcast7893.class, null);
        // The rows come from the feed fetched in the background; three means the bundled episode
        // plus the feed's two.
        assertTrue(harness.runUntil(() -> list().getAdapter() != null && list().getChildCount() == 3, 10000));
    }

    /** Stops the screens, which lets go of the services and receivers, and the caches of the process. */
    @After
    public void tearDown() {
        // Screens are shut down in opening order through the full pause, stop, destroy sequence,
        // so they release their service bindings and receivers.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // The registered caches and the current playlist are static, so they would otherwise leak
        // into the next test; passing null drops them.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast7893_cache.dat", null);
        Podcast7893_PlaylistManager.setCurrentPlaylist(null);
        server.stop();
        DataSource.reset();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private RecyclerView list() {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the screen the row click asked for, using the exact intent the click started, then
     * runs the harness for 200 ms so the screen can finish loading.
     */
    private Podcast7893_Episode openEpisode(int index) {
        list().getChildAt(index).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Podcast7893_Episode episode = open(Podcast7893_Episode.class, intent);
        harness.run(200);
        return episode;
    }

    private AudioService service() {
        return harness.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return harness.service(AudioCacheService.class);
    }

    private String rowText(int index, int id) {
        return ((TextView) list().getChildAt(index).findViewById(id)).getText().toString();
    }

    /**
     * Waits for this exact url, so a different track that is already playing does not satisfy the
     * wait.
     */
    private void playFromEpisode(Podcast7893_Episode episode, String url) {
        episode.findViewById(R.id.play).performClick();
        assertTrue(harness.runUntil(() -> service().isPlaying() && service().getCurrentItem().url.equals(url), 10000));
    }

    private static SeekBar seekBar(Activity activity) {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    /** Drags the seek bar as a user does. */
    private static void seek(Activity activity, int millis) {
        // setProgress alone reports the change as not from the user, so the listener is called
        // again with fromUser true, as a drag would call it.
        seekBar(activity).setProgress(millis);
        shadowOf(seekBar(activity)).getOnSeekBarChangeListener().onProgressChanged(seekBar(activity), millis, true);
    }

    /** Whether the clock goes out within a second and a half, as a blinking one does. */
    private static boolean blinks(Activity activity) {
        // 15 steps of 100 ms give 1.5 s of main-looper time; the method returns true at the first
        // step where the clock is not visible.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (activity.findViewById(R.id.time_current).getVisibility() != View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    private static MenuItem menuItem(Activity activity, int id) {
        // Idling first lets a pending menu update land before the item's visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void listsTheFeedsEpisodesAfterTheBundledOneAndRefreshReadsTheFeedAgain() throws Exception {
        // After the bundled row, the feed's episodes appear newest first.
        assertEquals("Welcome", rowText(0, R.id.row_title));
        assertEquals("Second tide", rowText(1, R.id.row_title));
        assertEquals("First tide", rowText(2, R.id.row_title));
        assertEquals("Dec 1, 2026", rowText(2, R.id.row_date));
        String feed = new String(LocalHttpServer.resource("/www/podcast7893/feed.xml"), "UTF-8");
        // The served feed gets an extra item placed ahead of the first one, so after refresh it
        // becomes row 1 and the list grows to 4.
        server.put("/podcast7893/feed.xml", 200, "application/rss+xml", feed.replaceFirst("<item>",
                "<item><title>Third tide</title><enclosure url=\"http://example.com/podcast7893/episode3.mp3\" /></item><item>").getBytes("UTF-8"));
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertTrue(harness.runUntil(() -> list().getChildCount() == 4, 10000));
        assertEquals("Third tide", rowText(1, R.id.row_title));
    }

    @Test
    public void aTapOpensTheEpisodeWithItsPlaceDateAndDescription() {
        Podcast7893_Episode episode = openEpisode(2);
        assertEquals("First tide", text(episode, R.id.title_text));
        // Row 2 is the third of three tracks.
        assertEquals("3 of 3", text(episode, R.id.track_text));
        long date = DateParser.parse("Tue, 01 Dec 2026 07:30:00 GMT").getTime();
        // The expected date is built with the same relative-span call against the current clock,
        // so the check holds whatever day the test runs.
        assertEquals(DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(), text(episode, R.id.date_text));
        assertEquals("The morning boats go out.", text(episode, R.id.description_text));
        // The shown total differs from the 2:05 that every player source reports.
        assertEquals("1:30", text(episode, R.id.time_total));
    }

    @Test
    public void inStreamModePlayStreamsPauseAndPlayResumeInPlaceAndTheSeekBarSeeks() {
        Podcast7893_Episode episode = openEpisode(1);
        playFromEpisode(episode, EPISODE2);
        // Without a play-mode preference, play streams the episode.
        assertTrue(service().isStreaming());
        seek(episode, 60000);
        // Idling delivers the seek to the service before its position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service().getCurrentPosition() >= 60000);
        episode.findViewById(R.id.pause).performClick();
        assertTrue(harness.runUntil(() -> service().isPaused(), 5000));
        // Resuming must continue from the paused place and not restart at zero.
        int pausedAt = service().getCurrentPosition();
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        playFromEpisode(episode, EPISODE2);
        assertTrue(service().getCurrentPosition() >= pausedAt);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void inDownloadModePlayDownloadsShowingProgressAndThenPlays() {
        // commit writes the preference synchronously, before the episode screen reads it.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString(PodcastPreferences.PREF_PLAY_MODE, "DOWNLOAD").commit();
        // The response is held until the latch is counted down, so the download stays in progress
        // long enough for its progress bar to be seen.
        CountDownLatch resume = server.putStalled("/podcast7893/episode1.mp3");
        Podcast7893_Episode episode = openEpisode(2);
        episode.findViewById(R.id.play).performClick();
        assertTrue(harness.runUntil(() -> episode.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE, 20000));
        assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));
        // In download mode, the player stays stopped until the file is complete.
        assertTrue(service().isStopped());
        resume.countDown();
        assertTrue(harness.runUntil(() -> service().isPlaying(), 20000));
        assertEquals(EPISODE1, service().getCurrentItem().url);
        // Once downloaded, the episode plays from the cache and not as a stream.
        assertTrue(cache().isCached(EPISODE1));
        assertFalse(service().isStreaming());
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
    }

    @Test
    public void theBundledEpisodePlays() {
        // The bundled episode's url is "welcome.wav", and it plays without streaming.
        playFromEpisode(openEpisode(0), "welcome.wav");
        assertFalse(service().isStreaming());
    }

    @Test
    public void theRowsMenuDownloadsCancelsDeletesAndRewindsAndTheRowShowsTheState() {
        AppHarness.pick(list().getChildAt(1), "Download");
        assertTrue(harness.runUntil(() -> cache().isCached(EPISODE2), 10000));
        assertTrue(harness.runUntil(() -> rowText(1, R.id.row_status).equals("Downloaded"), 5000));
        AppHarness.pick(list().getChildAt(1), "Delete download");
        assertTrue(harness.runUntil(() -> !cache().isCached(EPISODE2), 5000));

        // The stalled response keeps the download running, so the cancel arrives while it is in
        // progress.
        CountDownLatch resume = server.putStalled("/podcast7893/episode1.mp3");
        AppHarness.pick(list().getChildAt(2), "Download");
        assertTrue(harness.runUntil(() -> rowText(2, R.id.row_status).equals("Downloading"), 10000));
        AppHarness.pick(list().getChildAt(2), "Cancel download");
        // The cancel is delivered to the service before the held response is released.
        harness.runServices();
        resume.countDown();
        assertTrue(harness.runUntil(() -> rowText(2, R.id.row_status).equals("Download cancelled"), 10000));
        assertFalse(cache().isCached(EPISODE1));

        // A stored place of 30000 ms is shown as "0:30" after the status once the rows are bound
        // again.
        cache().setProgress(EPISODE1, 30000);
        list().getAdapter().notifyDataSetChanged();
        harness.run(50);
        assertEquals("Download cancelled 0:30", rowText(2, R.id.row_status));
        AppHarness.pick(list().getChildAt(2), "Rewind");
        assertEquals(0, cache().getProgress(EPISODE1));
    }

    @Test
    public void theRowsMenuShowsTheEpisodesTrackInfo() {
        // The metadata is registered under EPISODE2's data source, so a retriever reading that url
        // gets this artist and album.
        DataSource source = DataSource.toDataSource(EPISODE2);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Example");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tide Talks");
        AppHarness.pick(list().getChildAt(1), "Track info");
        // Waits for a dialog that both holds the scroll view and is showing.
        assertTrue(harness.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Second tide", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Ann Example", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Tide Talks", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
    }

    @Test
    public void aPlayedEpisodesPlaceIsKeptAndReopeningItResumesThere() {
        Podcast7893_Episode episode = openEpisode(1);
        playFromEpisode(episode, EPISODE2);
        seek(episode, 45000);
        shadowOf(episode).clickMenuItem(R.id.stop);
        assertTrue(harness.runUntil(() -> service().isStopped(), 5000));
        harness.run(200);
        // After a stop and 200 ms, the status line is empty.
        assertEquals("", text(episode, R.id.status_text));
        episode.finish();
        Podcast7893_Episode again = openEpisode(1);
        // The reopened screen shows the stored 45000 ms place before anything plays, and playing
        // starts from there.
        assertEquals(45000, seekBar(again).getProgress());
        assertEquals("0:45", text(again, R.id.time_current));
        playFromEpisode(again, EPISODE2);
        assertTrue(service().getCurrentPosition() >= 45000);
    }

    @Test
    public void preferencesInTheMenuOpenTheSettingsScreen() {
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisodeAndStopStopsIt() {
        // Streams row 2 straight from the row menu, without opening its episode screen.
        AppHarness.pick(list().getChildAt(2), "Stream");
        assertTrue(harness.runUntil(() -> service().isPlaying(), 10000));
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The list asks for the playing track by its index in the playlist.
        assertEquals(2, intent.getIntExtra("TRACK_INDEX", -1));
        Podcast7893_Episode episode = open(Podcast7893_Episode.class, intent);
        assertEquals("First tide", text(episode, R.id.title_text));
        shadowOf(list).clickMenuItem(R.id.stop);
        assertTrue(harness.runUntil(() -> service().isStopped(), 5000));
    }

    @Test
    public void aListReloadedWhileAnotherEpisodeOfItPlaysTakesThatEpisodeAsCurrent() {
        AppHarness.pick(list().getChildAt(1), "Stream");
        assertTrue(harness.runUntil(() -> service().isPlaying(), 10000));
        ActivityController<?> screen = screens.get(0);
        // The list is stopped while row 1 plays, and the service then moves on to EPISODE1 without
        // the list seeing it.
        screen.pause().stop();
        RuntimeEnvironment.getApplication().startService(new Intent(AudioService.ACTION_NEXT, null,
                RuntimeEnvironment.getApplication(), AudioService.class));
        assertTrue(harness.runUntil(() -> service().isPlaying() && service().getCurrentItem().url.equals(EPISODE1), 10000));
        screen.restart().resume();
        // Two LOAD intents mean one from setUp and one from the list's restart.
        assertTrue(harness.runUntil(() -> service().getCurrentPlaylist() != null && harness.started.stream()
                .filter(intent -> intent.getAction() != null && intent.getAction().endsWith("action.LOAD")).count() == 2, 10000));
        harness.run(500);
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        // The reloaded list must adopt the service's current track, index 2, and not the row 1 it
        // last started.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void theEpisodeMenuOffersDeleteForADownloadAndFollowsTheCacheBroadcasts() {
        AppHarness.pick(list().getChildAt(1), "Download");
        assertTrue(harness.runUntil(() -> cache().isCached(EPISODE2), 10000));
        Podcast7893_Episode episode = openEpisode(1);
        assertTrue(menuItem(episode, R.id.delete).isVisible());
        assertFalse(menuItem(episode, R.id.download).isVisible());
        shadowOf(episode).clickMenuItem(R.id.delete);
        assertTrue(harness.runUntil(() -> !cache().isCached(EPISODE2), 5000));
        // Gives the cache broadcasts time to reach the episode screen before its menu is read
        // again.
        harness.run(5000);
        assertFalse(menuItem(episode, R.id.delete).isVisible());
        assertTrue(menuItem(episode, R.id.download).isVisible());
    }

    @Test
    public void theEpisodeMenuFollowsTheCachesDownloadingBroadcast() {
        Podcast7893_Episode episode = openEpisode(1);
        assertFalse(menuItem(episode, R.id.cancel_download).isVisible());
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        CacheManager.StatusListener listener = map.statusListener;
        map.statusListener = null; // the state changes without a STATUS_CHANGE broadcast
        // With the listener detached, only the DOWNLOADING broadcast below can update the screen's
        // menu.
        map.setState(EPISODE2, CacheItem.CacheState.DOWNLOADING);
        map.statusListener = listener;
        LocalBroadcastManager.getInstance(episode).sendBroadcast(new Intent(AudioCacheService.BROADCAST_DOWNLOADING)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FROM_URI, EPISODE2));
        assertTrue(menuItem(episode, R.id.cancel_download).isVisible());
    }

    @Test
    public void aCacheErrorNamingTheEpisodeShowsInItsStatus() {
        Podcast7893_Episode episode = openEpisode(1);
        // An error broadcast whose file names the shown episode puts its message, with the prefix
        // "Error: ", into the status line.
        LocalBroadcastManager.getInstance(episode).sendBroadcast(new Intent(AudioCacheService.BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILE, EPISODE2)
                .putExtra("com.mivorio.dev137436.app239156.extra.ERROR_MESSAGE", "disk full"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error: disk full", text(episode, R.id.status_text));
    }

    @Test
    public void theRepeatIndicatorCyclesFromTheCurrentMode() {
        // A bare view carrying the indicator's id is enough for onClick; three clicks go through
        // ONE_TRACK and ALL_TRACKS and come back to OFF.
        View indicator = new View(list);
        indicator.setId(R.id.indicator_repeat);
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            list.onClick(indicator);
            assertEquals(mode, service().getCurrentPlaylist().repeatMode);
        }
    }

    @Test
    public void aCacheSyncStillRunningWhenTheListStopsFinishes() throws Exception {
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        CacheManager.StatusListener listener = map.statusListener;
        CountDownLatch inSync = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        // Status changes on the main thread pass straight through, so only a sync running on
        // another thread blocks here.
        map.statusListener = (key, state) -> {
            // The first sync holds at its first episode until the list has stopped.
            if (Looper.myLooper() != Looper.getMainLooper() && inSync.getCount() > 0) {
                inSync.countDown();
                try {
                    stopped.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            listener.onStatusChanged(key, state);
        };
        // These two calls run on the main thread and are not held; both episodes start out as
        // PLAYING.
        map.setState(EPISODE2, CacheItem.CacheState.PLAYING);
        map.setState(EPISODE1, CacheItem.CacheState.PLAYING);
        Intent loaded = new Intent(AudioCacheService.BROADCAST_LOADED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat");
        // Two LOADED broadcasts start the sync twice, and the latch blocks only the first.
        LocalBroadcastManager.getInstance(list).sendBroadcast(loaded);
        LocalBroadcastManager.getInstance(list).sendBroadcast(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(inSync.await(5, TimeUnit.SECONDS));
        screens.get(0).pause().stop();
        stopped.countDown();
        // The held sync still finishes after the list has stopped, leaving EPISODE1 STOPPED.
        assertTrue(harness.runUntil(() -> map.getState(EPISODE1) == CacheItem.CacheState.STOPPED, 5000));
        // Resuming again gives tearDown a resumed screen for its pause, stop, destroy sequence.
        screens.get(0).restart().resume();
    }

    @Test
    public void anotherEpisodesPlaceIsNeitherShownNorStoredForTheEpisodeShown() {
        Podcast7893_Episode episode = openEpisode(1);
        playFromEpisode(episode, EPISODE2);
        seek(episode, 60000);
        episode.findViewById(R.id.pause).performClick();
        assertTrue(harness.runUntil(() -> service().isPaused(), 5000));
        // The row click's intent is handed to the open episode screen as a new intent, so the same
        // screen switches to row 2.
        list().getChildAt(2).performClick();
        screens.get(1).newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("First tide", text(episode, R.id.title_text));
        // The paused place of the other episode must not show on this one.
        assertEquals(0, seekBar(episode).getProgress());
        assertEquals("0:00", text(episode, R.id.time_current));
        shadowOf(episode).clickMenuItem(R.id.download);
        assertTrue(harness.runUntil(() -> cache().isCached(EPISODE1), 10000));
        harness.run(200);
        // Downloading the shown episode stores no place for it, so the progress reads -1.
        assertEquals(-1, cache().getProgress(EPISODE1));
    }

    @Test
    public void thePausedClockStopsBlinkingWhenTheEpisodeStopsAndBlinksAgainOnReturn() {
        Podcast7893_Episode episode = openEpisode(1);
        playFromEpisode(episode, EPISODE2);
        episode.findViewById(R.id.pause).performClick();
        assertTrue(harness.runUntil(() -> service().isPaused(), 5000));
        assertTrue(blinks(episode));
        screens.get(1).pause().stop();
        // A stopped screen stops blinking, and resuming it starts the blinking again.
        assertFalse(blinks(episode));
        screens.get(1).restart().resume();
        assertTrue(blinks(episode));
    }
}

