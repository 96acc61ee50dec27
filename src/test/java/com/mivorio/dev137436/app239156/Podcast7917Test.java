/*
 * Drives the second podcast's list screen and its episode screen through Robolectric, with a local
 * HTTP server supplying the feed and episode bytes and the shadow media player doing the playback.
 * setUp binds the cache and audio services through AppHarness, builds the list activity and waits
 * until the feed yields two rows. Each test then acts through taps, menus or direct calls and
 * polls the services or views with waitFor until the expected state appears. The services, the
 * list activity and the static cache and playlist registrations are shared by all the steps of a
 * test, and tearDown clears the statics so one test's downloads and loaded playlist don't reach
 * the next.
 */
package com.mivorio.dev137436.app239156;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The second podcast as a user meets it: its episode list, fed by a local server, and the episode
 * screen that a tap opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast7917Test {
    private static final String P = "com.mivorio.dev137436.app239156.";
    private static final String EP1 = "http://example.com/podcast7917/ep1.mp3";
    private static final String EP2 = "http://example.com/podcast7917/ep2.mp3";
    /**
     * The Robolectric application, used to reach the default shared preferences that choose the
     * play mode.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Binds and looks up the services; every wait and every timed run in these tests goes through
     * it.
     */
    private final AppHarness harness = new AppHarness();
    private LocalHttpServer server;
    private ActivityController<Podcast7917> screen;
    private Podcast7917 list;

    @Before
    public void setUp() throws IOException {
        // Set so that any check of the external storage state in the code under test sees storage
        // as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LocalHttpServer();
        // Every episode, streamed or downloaded, plays for 65 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // AudioService binds the cache as it is created, so the cache is bound first.
        harness.bind(AudioCacheService.class, AudioCacheService.ACTION_START).bind(AudioService.class);
        // setup() takes the activity through create, start and resume, so the list is already
        // visible when the wait below begins.
        screen = Robolectric.buildActivity(Podcast7917.class).setup();
        list = screen.get();
        // Both conditions are needed: the adapter is null until the list has one, and the served
        // feed yields two rows, so every test starts from a fully loaded list.
        assertTrue(waitFor(() -> adapter() != null && adapter().getItemCount() == 2));
    }

    @After
    public void tearDown() {
        // Each static reset below outlives the test instance: registering null for both cache file
        // names and clearing the loaded playlist keeps cached episodes and stored progress out of
        // the next test.
        server.stop();
        DataSource.reset();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast7917_cache.dat", null);
        Podcast7917_PlaylistManager.setLoadedPlaylist(null);
    }

    private boolean waitFor(BooleanSupplier condition) {
        // Polls the harness until the condition holds or the limit of 10000 runs out; callers
        // assert the returned flag, so a timeout fails the test.
        return harness.runUntil(condition, 10000);
    }

    private PlaylistAdapter adapter() {
        // Looked up on each call instead of kept, so a wait sees whatever adapter the recycler
        // holds at that moment, including none before the feed loads.
        return (PlaylistAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
    }

    private AudioService player() {
        return harness.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return harness.service(AudioCacheService.class);
    }

    /** A tap on the row, and the episode screen that it starts. */
    private Podcast7917_Episode openEpisode(int index) {
        // The list is expected to start the episode screen with an intent; that intent, read back
        // from the shadow, builds a real resumed episode activity, and harness.run(200) lets the
        // work it posts run before it is returned.
        list.onItemClick(index);
        Intent started = shadowOf(list).getNextStartedActivity();
        Podcast7917_Episode episode = Robolectric.buildActivity(Podcast7917_Episode.class, started).setup().get();
        harness.run(200);
        return episode;
    }

    /** The list row's context menu: the item with this text, chosen. */
    private void chooseInList(int index, int text) {
        // The builder takes the place of the menu the system would pass; onCreateItemContextMenu
        // fills it for the given row, and the item found by its shown title is handed back as if
        // the user chose it.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateItemContextMenu(menu, index);
        list.onContextItemSelected(find(menu, list, text));
    }

    /** The episode's context menu, on its play button: the item with this text, chosen. */
    private void chooseInEpisode(Podcast7917_Episode episode, int text) {
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        // The menu is built for the play button, the view the episode screen attaches its context
        // menu to.
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
        episode.onContextItemSelected(find(menu, episode, text));
    }

    private static MenuItem find(Menu menu, Activity activity, int text) {
        for (int i = 0; i < menu.size(); i++) {
            // Each title is compared with the string resource resolved in that activity, so the
            // match follows the resource text and not a literal.
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(text))) {
                return menu.getItem(i);
            }
        }
        // A missing title fails the test with the text it looked for instead of returning null.
        throw new AssertionError("no menu item " + activity.getString(text));
    }

    private static MenuItem optionsItem(Activity activity, int id) {
        // Options items live on the screen's toolbar menu, so their visibility is read there.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheFeedsEpisodesAndRefreshExpandsItAgain() {
        // Row 0 holds the second episode and row 1 the first, so throughout these tests index 0
        // means EP2 and index 1 means EP1.
        assertEquals("Episode Two", adapter().getItem(0).title);
        assertEquals(EP1, adapter().getItem(1).url);
        // replaceFirst puts a whole new item in front of the first existing one, so the changed
        // feed has three items with Episode Three at the top.
        String feed = new String(readFeed()).replaceFirst("<item>",
                "<item><title>Episode Three</title><enclosure url=\"http://example.com/podcast7917/ep3.mp3\" /></item><item>");
        server.put("/podcast7917/feed.xml", 200, "application/rss+xml", feed.getBytes());
        // The refresh must fetch the feed again from the server; reusing the first load would
        // leave the count at 2 and the wait would time out.
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertTrue(waitFor(() -> adapter().getItemCount() == 3));
        assertEquals("Episode Three", adapter().getItem(0).title);
    }

    private static byte[] readFeed() {
        try {
            // Reads the same feed file the server serves from the test resources.
            return Podcast7917Test.class.getResourceAsStream("/www/podcast7917/feed.xml").readAllBytes();
        } catch (IOException e) {
            // Wrapped as unchecked so the helper can be called inside an expression.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aTapOpensTheEpisodeWhichStreamsPausesSeeksAndStops() {
        Podcast7917_Episode episode = openEpisode(1);
        assertEquals("Episode One", text(episode, R.id.title_text));
        // Row 1 of a two-row list is shown as its position plus one over the size: 2 of 2.
        assertEquals("2 of 2", text(episode, R.id.track_text));
        episode.findViewById(R.id.play).performClick();
        assertTrue(waitFor(() -> player().isPlaying()));
        // With no play mode stored the episode is streamed, not downloaded first.
        assertTrue(player().isStreaming());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it: 30000 ms
        // into the 65000 ms episode, which the label shows as 0:30 once the harness has run.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        harness.run(100);
        assertTrue(player().getCurrentPosition() >= 30000);
        assertEquals("0:30", text(episode, R.id.time_current));

        // Pause is an on-screen button and stop an options item; the service reports each state
        // separately.
        episode.findViewById(R.id.pause).performClick();
        assertTrue(waitFor(() -> player().isPaused()));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        shadowOf(episode).clickMenuItem(R.id.stop);
        assertTrue(waitFor(() -> player().isStopped()));
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysIt() {
        // commit() writes synchronously, so the episode screen opened next already reads DOWNLOAD.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast7917_Episode episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        assertTrue(waitFor(() -> player().isPlaying()));
        // The episode being cached while the player reports no streaming shows playback began from
        // the downloaded file.
        assertTrue(cache().isCached(EP2));
        assertFalse(player().isStreaming());
        assertEquals(EP2, player().getCurrentItem().url);
    }

    @Test
    public void listContextMenuDownloadsCancelsDeletesAndRewinds() {
        // Each pick builds a fresh menu for the given row, so row 1 acts on EP1 and row 0 on EP2.
        chooseInList(1, R.string.audio_context_menu_download);
        assertTrue(waitFor(() -> cache().isCached(EP1)));
        chooseInList(1, R.string.audio_context_menu_delete);
        assertTrue(waitFor(() -> !cache().isCached(EP1)));

        // The latch holds the server's answer for EP2 until it counts down, so the download stays
        // in DOWNLOADING long enough to be cancelled.
        CountDownLatch release = server.putStalled("/podcast7917/ep2.mp3");
        chooseInList(0, R.string.audio_context_menu_download);
        assertTrue(waitFor(() -> cache().getState(EP2) == CacheItem.CacheState.DOWNLOADING));
        chooseInList(0, R.string.audio_context_menu_cancel_download);
        // The services run the cancel while the response is still held, so it reaches the cache
        // before any bytes arrive.
        harness.runServices();
        release.countDown();
        assertTrue(waitFor(() -> cache().getState(EP2) == CacheItem.CacheState.CANCELLED));
        assertFalse(cache().isCached(EP2));

        // Progress is set straight on the cache; Rewind from the row menu must bring it back to 0.
        cache().setProgress(EP1, 20000);
        chooseInList(1, R.string.audio_context_menu_rewind);
        assertEquals(0, cache().getProgress(EP1));
    }

    @Test
    public void episodeMenusDownloadCancelDeleteAndRewindTheEpisodeOnScreen() {
        Podcast7917_Episode episode = openEpisode(1);
        // Stalled before the download starts, so the screen sees DOWNLOADING and not an already
        // finished file.
        CountDownLatch release = server.putStalled("/podcast7917/ep1.mp3");
        shadowOf(episode).clickMenuItem(R.id.download);
        // The DOWNLOADING broadcast reaches the screen, which offers to cancel.
        assertTrue(waitFor(() -> cache().getState(EP1) == CacheItem.CacheState.DOWNLOADING
                && optionsItem(episode, R.id.cancel_download).isVisible()));
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        harness.runServices();
        release.countDown();
        assertTrue(waitFor(() -> cache().getState(EP1) == CacheItem.CacheState.CANCELLED));

        // The path is served normally again with 2048 zero bytes, so the next download completes.
        server.put("/podcast7917/ep1.mp3", 200, "audio/mpeg", new byte[2048]);
        chooseInEpisode(episode, R.string.audio_context_menu_download);
        assertTrue(waitFor(() -> cache().isCached(EP1)));
        assertTrue(waitFor(() -> optionsItem(episode, R.id.delete).isVisible()));
        shadowOf(episode).clickMenuItem(R.id.delete);
        assertTrue(waitFor(() -> !cache().isCached(EP1)));

        // While another episode plays, Rewind acts on the episode on screen.
        list.onContextItemSelected(new ContextMenuBuilder(list).add(15, 0, 0, "play"));
        assertTrue(waitFor(() -> player().isPlaying()));
        // The playing episode sits at 10000 while EP1 is stored at 20000, so the two positions can
        // be told apart.
        player().seekTo(10000);
        cache().setProgress(EP1, 20000);
        Podcast7917_Episode other = openEpisode(1);
        SeekBar seekBar = (SeekBar) other.findViewById(R.id.seekbar);
        // The reopened screen shows EP1's stored 20000, not the player's 10000.
        assertEquals(20000, seekBar.getProgress());
        chooseInEpisode(other, R.string.audio_context_menu_rewind);
        assertEquals(0, cache().getProgress(EP1));
        // Rewind clears both the stored progress and this screen's seek bar, while the player
        // keeps its own position of at least 10000.
        assertEquals(0, seekBar.getProgress());
        harness.run(100);
        assertTrue(player().getCurrentPosition() >= 10000);
        cache().setProgress(EP1, 5000);
        // The toolbar Rewind item acts like the context-menu one: a stored 5000 goes back to 0.
        shadowOf(other).clickMenuItem(R.id.rewind);
        assertEquals(0, cache().getProgress(EP1));

        // A download that ends while another episode plays keeps this episode's position.
        cache().setProgress(EP1, 7000);
        // EP1 was deleted above, so this is a fresh download; the 7000 stored before it must
        // survive the download finishing.
        chooseInEpisode(other, R.string.audio_context_menu_download);
        assertTrue(waitFor(() -> cache().isCached(EP1)));
        assertEquals(7000, cache().getProgress(EP1));
    }

    @Test
    public void aCacheSyncRunningAsTheListStopsKeepsTheDownloadedEpisode() {
        // Cached first, so the sync below has a downloaded episode it must keep.
        chooseInList(1, R.string.audio_context_menu_download);
        assertTrue(waitFor(() -> cache().isCached(EP1)));
        // The list stops, and lets the cache service go, while the sync reads the track.
        ReflectionHelpers.setField(list, "playlist", new Playlist() {
            @Override
            public int size() {
                return 1;
            }

            @Override
            public AudioItem getItem(int index) {
                screen.stop();
                return new AudioItem(EP1, "Episode One", "", AudioItem.TrackType.REMOTE_FILE);
            }
        });
        // doInBackground runs on the test thread, so the stop made inside getItem happens in the
        // middle of the sync, and the cache is checked only after the sync returns.
        list.new CacheSyncTask().doInBackground();
        assertTrue(cache().isCached(EP1));
    }

    @Test
    public void theRepeatIndicatorCyclesAndARefreshKeepsTheShuffleMode() {
        // A bare view with the indicator's id is enough, since onClick is given the view directly.
        View repeat = new View(list);
        repeat.setId(R.id.indicator_repeat);
        Playlist playlist = (Playlist) ReflectionHelpers.getField(list, "playlist");
        // Each click moves one step, ONE_TRACK then ALL_TRACKS then OFF, so three clicks come back
        // to OFF and the last toast says repeat is off.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            list.onClick(repeat);
            assertEquals(mode, playlist.repeatMode);
        }
        assertEquals(list.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // A list that shuffles, as a saved one may, still shuffles after a refresh.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shadowOf(list).clickMenuItem(R.id.refresh);
        // An identity check: the wait ends only once the field points to a new playlist object,
        // not when the old one changes.
        assertTrue(waitFor(() -> ReflectionHelpers.getField(list, "playlist") != playlist));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, ((Playlist) ReflectionHelpers.getField(list, "playlist")).shuffleMode);
    }

    @Test
    public void thePositionOfAPlayedEpisodeIsKept() {
        Podcast7917_Episode episode = openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        assertTrue(waitFor(() -> player().isPlaying()));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Seeks to 40000 of 65000; after 1500 of running the player is at or past it, and stopping
        // must store that position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 40000, true);
        harness.run(1500);
        episode.findViewById(R.id.pause).performClick();
        assertTrue(waitFor(() -> player().isPaused()));
        shadowOf(episode).clickMenuItem(R.id.stop);
        assertTrue(waitFor(() -> player().isStopped()));
        // Stop stores at least the seek target, so the saved progress is 40000 or more.
        assertTrue(cache().getProgress(EP1) >= 40000);

        Podcast7917_Episode again = openEpisode(1);
        assertTrue(((SeekBar) again.findViewById(R.id.seekbar)).getProgress() >= 40000);
        // The label reads 0:4 followed by one more digit for any position from 40 to 49 seconds,
        // so only its first three characters are compared.
        assertEquals("0:4", text(again, R.id.time_current).substring(0, 3));
        again.findViewById(R.id.play).performClick();
        assertTrue(waitFor(() -> player().isPlaying()));
        // Play resumes from the stored position, not from 0.
        assertTrue(player().getCurrentPosition() >= 40000);
    }

    @Test
    public void trackInfoShowsTheEpisodesTitleTagsAndDescription() {
        // Tags are registered against EP1's data source, the one the track-info lookup for row 1
        // opens.
        DataSource source = DataSource.toDataSource(EP1);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Ann Example");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Hill Talks");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2026");
        chooseInList(1, R.string.audio_context_menu_track_info);
        // Both the list's flag and the shown dialog are awaited before its fields are read.
        assertTrue(waitFor(() -> list.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing()));
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Episode One", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Ann Example", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Hill Talks", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2026", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        // The description is the one the feed gives this episode.
        assertEquals("The first talk, on hills.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // No listener figures are shown for a remote file.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsNotFetchedAgain() {
        AtomicInteger fetches = new AtomicInteger();
        // Every request for the status page is counted and answered with a 404 and no body.
        server.put("/7.html", exchange -> {
            fetches.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        AudioItem live = new AudioItem("http://example.com/podcast7917/live", "Live", "On air", AudioItem.TrackType.LIVE_STREAM);
        for (int i = 0; i < 2; i++) {
            // Reset before each round so the wait proves this round set the flag again.
            list.showingTrackInfo = false;
            list.trackInfoItem = live;
            list.showDialog(3);
            assertTrue(waitFor(() -> list.showingTrackInfo));
            assertEquals("Live", list.trackInfoTitle);
        }
        // Two dialogs but one fetch: after the 404 the stream's address is kept in lastBadHtml and
        // the second round does not request the page.
        assertEquals(1, fetches.get());
        assertEquals(live.url, list.lastBadHtml);

        // Without a track to fetch, the wait ends with a message.
        list.trackInfoItem = null;
        list.showDialog(3);
        // With no item, the wait ends in the unable-to-get-track-info toast instead of a dialog.
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(list.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void preferencesOpensTheSettingsScreenFromBothScreens() {
        shadowOf(list).clickMenuItem(R.id.preferences);
        // Only the started component's class name is checked.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // The list's intent was already read above, so the episode screen's next started intent is
        // the settings one.
        Podcast7917_Episode episode = openEpisode(0);
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theEpisodesShareTextNamesArtistThenAlbum() {
        Podcast7917_Episode episode = openEpisode(1);
        // The item at index 1 of the screen's playlist is the one shown, and the tags set on it
        // here flow into the share text.
        AudioItem shown = ((Playlist) ReflectionHelpers.getField(episode, "playlist")).getItem(1);
        shown.artist = "Ann";
        shown.album = "Hills";
        shadowOf(episode).clickMenuItem(R.id.share);
        String text = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // Only the start up to the album and the end from the closing parenthesis are fixed; the
        // part between them is not asserted.
        assertTrue(text, text.startsWith("Listening to Episode One (Ann, Hills, "));
        assertTrue(text, text.endsWith(") " + EP1));
    }

    @Test
    public void theTimeLabelBlinksOnlyWhilePaused() {
        Podcast7917_Episode episode = openEpisode(1);
        View time = episode.findViewById(R.id.time_current);
        episode.findViewById(R.id.play).performClick();
        assertTrue(waitFor(() -> player().isPlaying()));
        // Four steps of 300 while playing: the label must stay visible at each one.
        for (int i = 0; i < 4; i++) {
            harness.run(300);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        episode.findViewById(R.id.pause).performClick();
        // After pause it must turn invisible and then visible again, which is one blink.
        assertTrue(waitFor(() -> time.getVisibility() == View.INVISIBLE));
        assertTrue(waitFor(() -> time.getVisibility() == View.VISIBLE));
        episode.findViewById(R.id.play).performClick();
        assertTrue(waitFor(() -> player().isPlaying()));
        // Once playback resumes, the blinking must stop.
        for (int i = 0; i < 4; i++) {
            harness.run(300);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }
}
