/*
 * Exercises the Radio19808 screen under Robolectric, with AudioService bound through AppHarness,
 * the three station streams given hour-long media info, and a local server answering the status
 * page. Tests tap rows, toolbar items and indicator views, then poll the service and the views
 * until playback state, toasts, dialogs or scroll position match. Track info is reached through
 * each row's menu and read from the latest dialog once the activity has no pending track task or
 * item. A live station's figures come from the status page, a remote file's from tags set on the
 * metadata retriever shadow.
 */
package com.mivorio.dev137436.app239156;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The radio screen as a user meets it, with its streams and status page served here. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    /**
     * Each address is paired with media info in setUp so the shadow player can prepare that
     * stream.
     */
    private static final String[] STREAMS = {"http://example.com/radio19808/live1",
            "http://example.com/radio19808/live2", "http://example.com/radio19808/live3"};

    private LocalHttpServer server;
    private AppHarness harness;
    private ActivityController<Radio19808> controller;
    private Radio19808 activity;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer();
        for (String stream : STREAMS) {
            // 3600000 ms is an hour of playback with no preparation delay, so no station ends
            // during a test.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        harness = new AppHarness().bind(AudioService.class);
        controller = Robolectric.buildActivity(Radio19808.class).setup();
        activity = controller.get();
        // Lets work posted while the screen starts run before any test reads rows.
        harness.run(200);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        harness.destroyServices();
        server.stop();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private AudioService service() {
        return harness.service(AudioService.class);
    }

    private void playStation(int index) {
        // Clicking the laid-out row view is a real tap, so the row's own listener starts playback.
        list().getChildAt(index).performClick();
        assertTrue(harness.runUntil(() -> service().isPlaying(), 5000));
    }

    private View trackInfoDialog() {
        // Both pending fields must clear before the dialog is read; 50 more of harness time lets
        // it come up.
        assertTrue(harness.runUntil(() -> activity.pendingTrackTask == null && activity.pendingTrackItem == null, 10000));
        harness.run(50);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void listsTheStations() {
        assertEquals(3, list().getAdapter().getItemCount());
        // Rows show each station's title and description.
        assertEquals("Station One", text(list().getChildAt(0), R.id.row_title));
        assertEquals("Music around the clock.", text(list().getChildAt(1), R.id.row_description));
    }

    @Test
    public void aTapPlaysTheStationAndTheControlsPauseResumeAndStop() {
        playStation(1);
        assertEquals("Station Two", text(activity.getWindow().getDecorView(), R.id.track_title));
        // The time label moving off 0:00 shows the stream really advances, not only that the state
        // flag is set.
        assertTrue(harness.runUntil(() -> !text(activity.getWindow().getDecorView(), R.id.time_current).equals("0:00"), 5000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        activity.findViewById(R.id.pause).performClick();
        assertTrue(harness.runUntil(() -> service().isPaused(), 5000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        activity.findViewById(R.id.play).performClick();
        assertTrue(harness.runUntil(() -> service().isPlaying(), 5000));
        activity.findViewById(R.id.stop).performClick();
        assertTrue(harness.runUntil(() -> service().isStopped(), 5000));
        // After stop, play is offered again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStationShowsTheStatusPagesFigures() {
        server.put("/7.html", 200, "text/html",
                "<html><body>12,1,30,100,9,128,Band - Song, live</body></html>".getBytes());
        AppHarness.pick(list().getChildAt(0), "Track info");
        View info = trackInfoDialog();
        // The title is the station name, a blank line, then the status page's song.
        assertEquals("Station One\n\nBand - Song, live", text(info, R.id.title_text));
        // Status 1 reads Online, then 12 listeners with 9 unique, peak 30, maximum 100 and bitrate
        // 128 kbps.
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAStationWhoseStatusPageFailsShowsNoFigures() {
        // A 404 from the status page leaves only the station's own fields.
        server.put("/7.html", 404, "text/plain", "gone".getBytes());
        AppHarness.pick(list().getChildAt(1), "Track info");
        View info = trackInfoDialog();
        assertEquals("Station Two", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Music around the clock.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        String song = "http://example.com/radio19808/song.mp3";
        // The third station's item in the service playlist is made a remote file here, so its
        // row's track info reads tags instead of a status page.
        AudioItem item = service().getCurrentPlaylist().getItem(2);
        item.trackType = AudioItem.TrackType.REMOTE_FILE;
        item.url = song;
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AppHarness.pick(list().getChildAt(2), "Track info");
        View info = trackInfoDialog();
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
    }

    @Test
    public void repeatAndShuffleFromTheMenuChangeTheModeAndSaySo() {
        // Besides changing the playlist, the repeat mode is written by its enum name under
        // REPEAT_MODE in this preferences file.
        SharedPreferences prefs = activity.getSharedPreferences("com.mivorio.dev137436.app239156.AudioActivity", 0);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getCurrentPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getCurrentPlaylist().shuffleMode);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    private void tap(int id) {
        // onClick works from the view's id, so a detached view with the indicator id is enough to
        // act as a tap.
        View indicator = new View(activity);
        indicator.setId(id);
        activity.onClick(indicator);
    }

    @Test
    public void theRepeatIndicatorCyclesAndTheShuffleIndicatorTogglesAndOutlastsARefresh() {
        Playlist playlist = service().getCurrentPlaylist();
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // Shuffle is turned on before the refresh; the new playlist must carry it over.
        tap(R.id.indicator_shuffle);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Waits until the service holds a new playlist object, not merely a non-null one.
        assertTrue(harness.runUntil(() -> service().getCurrentPlaylist() != null && service().getCurrentPlaylist() != playlist, 10000));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getCurrentPlaylist().shuffleMode);
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getCurrentPlaylist().shuffleMode);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w360dp-h340dp")
    public void refreshReExpandsTheListAndGoToCurrentTrackScrollsToThePlayingStation() {
        // Playing row 2 makes it the current track that goto_current_track must bring into view.
        activity.onItemClick(2);
        assertTrue(harness.runUntil(() -> service().isPlaying(), 5000));
        AudioItem before = ((PlaylistAdapter) list().getAdapter()).getItem(0);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Item identity shows the adapter holds freshly built items after the refresh, and a
        // laid-out child is needed before its title is read.
        assertTrue(harness.runUntil(() -> ((PlaylistAdapter) list().getAdapter()).getItem(0) != before
                && list().getChildCount() > 0, 10000));
        assertEquals("Station One", text(list().getChildAt(0), R.id.row_title));

        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        // Before, the last fully visible row is 0 or 1; after the menu item and 100 of running, it
        // is row 2.
        assertTrue(layout.findLastCompletelyVisibleItemPosition() < 2);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        harness.run(100);
        assertEquals(2, layout.findLastCompletelyVisibleItemPosition());
    }
}
