/*
 * Checks Playlist's navigation and its JSON file under Robolectric, without any screen or service.
 * Each test builds its own three-track playlist through threeTracks, so no state carries between
 * tests except the "round.json" file written into the application's storage. The navigation tests
 * call next and moveToPrevious and read the index back. The file test writes with one
 * PlaylistLoader and reads with a fresh one. The last test asks isExpandable about resource array
 * pairs.
 */
package com.mivorio.dev137436.app239156;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the playback rests on: moving through a playlist by repeat and shuffle mode, the JSON
 * file, and which arrays need expanding.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application, used both for the file the loader writes and reads and for
     * resolving the resource arrays.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The third track is typed LIVE_STREAM so the file test can check that the type survives a
     * round trip; the repeat mode has to be set on the builder before build.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast7917/podcast_playlist_4", "Three");
        builder.repeatMode = repeatMode;
        return builder.addTracks(new String[]{"http://example.com/a", "http://example.com/b", "http://example.com/c"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""},
                new String[]{"REMOTE_FILE", "REMOTE_FILE", "LIVE_STREAM"}).build();
    }

    @Test
    public void repeatOffStopsAtTheEnds() {
        Playlist p = threeTracks(Playlist.RepeatMode.OFF);
        // A new playlist sits before its first track at -1, so the first next lands on 0.
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // With repeat off, moving back from the first track fails and leaves the index at 0.
        assertFalse(p.moveToPrevious());
        p.setCurrentIndex(2);
        // At the last track, both a finished track and a user skip return false, and the index
        // stays at 2.
        assertFalse(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsAndRepeatOneReplaysAFinishedTrack() {
        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps forward from 2 to 0, and back from 0 to 2.
        assertTrue(all.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.moveToPrevious());
        assertEquals(2, all.getCurrentIndex());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        // ONE_TRACK replays the track only when it advanced by itself; a manual next still moves
        // on and wraps from 2 to 0.
        assertTrue(one.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, one.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeTheEnd() {
        Playlist p = threeTracks(Playlist.RepeatMode.OFF);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<Integer>();
        // The loop ends when next returns false; add returning false would mean an index came
        // twice. With three tracks and the set check below, the loop body runs exactly three
        // times.
        while (p.next(Playlist.AdvanceReason.AUTOMATIC)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), played);
    }

    @Test
    public void jsonFileKeepsThePlaylist() throws Exception {
        Playlist p = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        p.author = "Jo";
        p.currentVolume = 7;
        AudioItem b = p.getItem(1);
        b.date = "Tue, 01 Dec 2026 10:00:00 GMT";
        b.duration = 95;
        b.artist = "Ann";
        // The loader built around p writes it; the reading loader has to open the same name before
        // readPlaylist.
        new Playlist.PlaylistLoader(p).write(context, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "round.json");
        // open stamps the loader with a positive timestamp.
        assertTrue(loader.timestamp > 0);
        Playlist q = loader.readPlaylist(context);
        // Comparing lists shows every field at once on a failure. The id is expected back as both
        // playlistId and folder, and the owner class name is expected to end with the id's part
        // before the slash.
        assertEquals(Arrays.asList("Podcast7917/podcast_playlist_4", "Podcast7917/podcast_playlist_4", "Three", "Jo",
                        "com.mivorio.dev137436.app239156.Podcast7917", "SHUFFLE", "ONE_TRACK", "1", "7"),
                Arrays.asList(q.playlistId, q.folder, q.playlistName, q.author, q.ownerClassName, q.shuffleMode.name(),
                        q.repeatMode.name(), "" + q.getCurrentIndex(), "" + q.currentVolume));
        // The track types must come back element for element and in the same order.
        assertArrayEquals(p.trackTypes, q.trackTypes);
        assertEquals(3, q.size());
        AudioItem c = q.getItem(1);
        // Duration is compared as text, so 95 must read back as the number 95.
        assertEquals(Arrays.asList("http://example.com/b", "B", "", b.date, "95", "Ann"),
                Arrays.asList(c.url, c.title, c.description, c.date, "" + c.duration, c.artist));
        assertTrue(q.getItem(2).isLiveStream());
    }

    @Test
    public void onlyArraysWithAFeedAreExpandable() {
        // The two podcast array pairs count as expandable, and the radio pair does not.
        assertTrue(Playlist.isExpandable(context, R.array.Podcast7893_track_types, R.array.Podcast7893_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Podcast7917_track_types, R.array.Podcast7917_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Radio19808_track_types, R.array.Radio19808_track_files));
    }
}
