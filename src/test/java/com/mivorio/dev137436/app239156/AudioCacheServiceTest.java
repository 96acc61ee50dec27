/*
 * Runs AudioCacheService end to end under Robolectric: setUp starts it with ACTION_START, unwraps
 * its binder, registers one receiver and names the current cache file, then waits for that file's
 * first load to fail before any test acts. The receiver sorts broadcasts three ways, reading the
 * notification's progress on PROGRESS, the foreground state on other FileDownloader actions and
 * keeping the rest for sent(). Tests queue work with start() or bound calls, then await broadcasts
 * through AppHarness.runUntil, which also starts helper services such as FileDownloader.
 * startAgain rebuilds the harness and service to act as a new process reading the saved cache.
 */
package com.mivorio.dev137436.app239156;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.mivorio.dev137436.app239156.CacheItem.CacheState.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download jobs, run through AudioCacheService's intents and bound calls against a local
 * HTTP server; AppHarness plays the system that starts the services.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev137436.app239156.";
    private static final String EPISODE1 = "http://example.com/podcast/episode1.mp3";
    private static final String EPISODE2 = "http://example.com/podcast/episode2.mp3";
    /**
     * The cache file that startCacheService names as current.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Cache file name that one test writes and then merges in.
     */
    private static final String LEGACY_FILE = "Podcast7893_cache.dat";
    private static final String OTHER_FILE = "other_cache.dat";
    private static final int MIB = 1 << 20;

    /**
     * Not final: startAgain swaps in a new harness.
     */
    private AppHarness harness = new AppHarness();
    private LocalHttpServer server;
    private Application app;
    private AudioCacheService cacheService;
    private final List<Intent> broadcasts = new ArrayList<>();
    /** The progress that the download notification showed at each FileDownloader PROGRESS. */
    private final List<Integer> progressShown = new ArrayList<>();
    /** Whether the service was in the foreground at each DOWNLOADING of FileDownloader. */
    private final List<Boolean> foregroundWhileDownloading = new ArrayList<>();

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("PROGRESS")) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                // Read at the moment the broadcast arrives, so it shows the progress the service
                // had set by then.
                Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
                progressShown.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            } else if (intent.getAction().startsWith(P + "FileDownloader")) {
                // isForegroundStopped is false while the service holds the foreground.
                foregroundWhileDownloading.add(!shadowOf(cacheService).isForegroundStopped());
            } else {
                // Only AudioCache actions reach here, given the filter.
                broadcasts.add(intent);
            }
        }
    };

    @Before
    public void setUp() throws IOException {
        // External storage reports mounted for the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        server = new LocalHttpServer();
        cacheService = startCacheService();
        // The screen's cache file is not there yet: its load ends in an error before a test acts,
        // so a late load result cannot race the test's own saves.
        assertTrue(harness.runUntil(() -> !sent("ERROR", "").isEmpty(), 20000));
    }

    @After
    public void tearDown() {
        stopServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Clears the static cache registry for both file names so a map from one test is not seen
        // by the next.
        AudioCacheService.registerCache(CACHE_FILE, null);
        AudioCacheService.registerCache(OTHER_FILE, null);
        server.stop();
    }

    /** Starts the service as a screen does: START, bind, then the shared cache file. */
    private AudioCacheService startCacheService() {
        // START first, so the harness has created the instance whose binder is read next.
        app.startService(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));
        harness.runServices();
        // onBind is called directly instead of through bindService; the ServiceBinder yields the
        // instance.
        IBinder binder = harness.service(AudioCacheService.class).onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService service = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.DOWNLOADING");
        for (String name : asList("ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED", "SAVED",
                "CANCELLED", "ERROR", "STATUS_CHANGE")) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // An IntentFilter matches only if every category of the intent is in it, so broadcasts
        // that carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Naming the current file makes the service load it, which setUp then waits on.
        service.setCurrentFile(CACHE_FILE);
        return service;
    }

    private void stopServices() {
        // Called directly since the test holds the instance; the helper services are ended the
        // same way when they were started.
        cacheService.onDestroy();
        for (Class<? extends IntentService> type : asList(FileDownloader.class, AudioCacheLoader.class,
                AudioCacheSaver.class, AudioCacheUpdater.class)) {
            if (harness.service(type) != null) {
                harness.service(type).onDestroy();
            }
        }
    }

    /**
     * EXTRA_FROM_URI carries the episode URL, which is also the key for sent() and states().
     */
    private void start(String action, String key) {
        Intent intent = new Intent(action, null, app, AudioCacheService.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        app.startService(intent);
    }

    /** The broadcasts of this name that name the key as URL, item or cache file. */
    private List<Intent> sent(String name, String key) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // A broadcast counts when its action matches and any of the URL, file or file-name
            // extras equals the key.
            if (intent.getAction().equals(P + "AudioCache.broadcast." + name)
                    && (key.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))
                    || key.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))
                    || key.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME)))) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent await(String name, String key) {
        // The message names the broadcast and key that did not arrive within 20 s.
        assertTrue(name + " " + key, harness.runUntil(() -> !sent(name, key).isEmpty(), 20000));
        return sent(name, key).get(0);
    }

    /**
     * STATUS_CHANGE states for the key, in the order they were sent, parsed from EXTRA_STATUS by
     * name.
     */
    private List<CacheItem.CacheState> states(String key) {
        List<CacheItem.CacheState> states = new ArrayList<>();
        for (Intent intent : sent("STATUS_CHANGE", key)) {
            states.add(CacheItem.CacheState.valueOf(intent.getStringExtra(AudioCacheService.EXTRA_STATUS)));
        }
        return states;
    }

    @Test
    public void downloadsTwoEpisodesWithProgressInTheNotification() {
        // Two bodies of 3 MiB, 3145728 bytes each.
        server.put("/podcast/episode1.mp3", 200, "audio/mpeg", new byte[3 * MIB]);
        server.put("/podcast/episode2.mp3", 200, "audio/mpeg", new byte[3 * MIB]);
        start(AudioCacheService.ACTION_DOWNLOAD, EPISODE1);
        start(AudioCacheService.ACTION_DOWNLOAD, EPISODE2);
        for (String key : asList(EPISODE1, EPISODE2)) {
            Intent downloaded = await("DOWNLOADED", key);
            // Each episode passes through QUEUED, DOWNLOADING and DOWNLOADED and nothing else.
            assertEquals(asList(QUEUED, DOWNLOADING, DOWNLOADED), states(key));
            assertEquals(3 * MIB, new File(downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH)).length());
            assertTrue(cacheService.isCached(key));
        }
        // Two progress broadcasts in all, each showing between 2 MiB and just under 3 MiB.
        assertEquals(2, progressShown.size());
        for (int shown : progressShown) {
            assertTrue(shown >= 2 * MIB && shown < 3 * MIB);
        }
        // The foreground ends once both downloads are done.
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void cancelsARunningDownloadWhileTheOtherCompletes() {
        // The latch holds episode1's response back until countDown, keeping that download running.
        CountDownLatch resume = server.putStalled("/podcast/episode1.mp3");
        server.put("/podcast/episode2.mp3", 200, "audio/mpeg", new byte[1000]);
        start(AudioCacheService.ACTION_DOWNLOAD, EPISODE1);
        start(AudioCacheService.ACTION_DOWNLOAD, EPISODE2);
        // A shown progress means a download has started.
        assertTrue(harness.runUntil(() -> !progressShown.isEmpty(), 20000));
        cacheService.cancelDownload(EPISODE1);
        // Delivers any service start that the cancel queued.
        harness.runServices();
        // The stalled response is released only after the cancel.
        resume.countDown();
        await("DOWNLOADED", EPISODE2);
        assertEquals(CANCELLED, cacheService.getState(EPISODE1));
        assertFalse(cacheService.isCached(EPISODE1));
        assertFalse(new File(cacheService.getFilePath(EPISODE1)).exists());
        // A cancelled download sends no ERROR.
        assertTrue(sent("ERROR", EPISODE1).isEmpty());
        assertTrue(cacheService.isCached(EPISODE2));
        // Both DOWNLOADING broadcasts came while the service was in the foreground.
        assertEquals(asList(true, true), foregroundWhileDownloading);
    }

    @Test
    public void downloadsThatEndAfterAnotherCacheFileBecomesCurrentLeaveNoNotification() {
        CountDownLatch resume = server.putStalled("/podcast/episode1.mp3");
        // episode2 fails with 404, so both downloads end while OTHER_FILE is current.
        server.put("/podcast/episode2.mp3", 404, "text/plain", "not here".getBytes());
        start(AudioCacheService.ACTION_DOWNLOAD, EPISODE1);
        start(AudioCacheService.ACTION_DOWNLOAD, EPISODE2);
        assertTrue(harness.runUntil(() -> !progressShown.isEmpty(), 20000));
        cacheService.cancelDownload(EPISODE1);
        // The current file switches before the stalled response is released.
        cacheService.setCurrentFile(OTHER_FILE);
        resume.countDown();
        // The foreground must still end, here within 10 s.
        assertTrue(harness.runUntil(() -> shadowOf(cacheService).isForegroundStopped(), 10000));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceStopsIsKeptInItsCache() {
        server.put("/podcast/episode1.mp3", 200, "audio/mpeg", new byte[1000]);
        start(AudioCacheService.ACTION_DOWNLOAD, EPISODE1);
        String path = await("DOWNLOADED", EPISODE1).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // The delete is queued and the service destroyed at once; the delete still completes.
        cacheService.delete(EPISODE1);
        cacheService.onDestroy();
        await("DELETED", EPISODE1);
        assertFalse(new File(path).exists());
        // The static registry still holds the cache under CACHE_FILE, and it shows the delete.
        assertFalse(AudioCacheService.getCache(CACHE_FILE).isCached(EPISODE1));
    }

    @Test
    public void deletesADownloadedEpisode() {
        server.put("/podcast/episode1.mp3", 200, "audio/mpeg", new byte[1000]);
        start(AudioCacheService.ACTION_DOWNLOAD, EPISODE1);
        String path = await("DOWNLOADED", EPISODE1).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        start(AudioCacheService.ACTION_DELETE, EPISODE1);
        // DELETED names the same path that DOWNLOADED reported.
        assertEquals(path, await("DELETED", EPISODE1).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertEquals(READY, cacheService.getState(EPISODE1));
        assertFalse(cacheService.isCached(EPISODE1));
    }

    @Test
    public void aNewInstanceLoadsTheSavedCacheAndMergesALegacyFile() throws IOException {
        server.put("/podcast/episode1.mp3", 200, "audio/mpeg", new byte[1000]);
        start(AudioCacheService.ACTION_DOWNLOAD, EPISODE1);
        String path = await("DOWNLOADED", EPISODE1).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        await("SAVED", CACHE_FILE);
        // A later position and PAUSED state, written by the second save.
        cacheService.setProgress(EPISODE1, 5000, PAUSED);
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class));
        assertTrue(harness.runUntil(() -> sent("SAVED", CACHE_FILE).size() == 2, 20000));
        // A screen of the app's earlier version left its own cache file.
        AudioCacheMap legacy = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // episode1 is in both files with different values: 5000 PAUSED in the saved cache and 1
        // STOPPED here.
        legacy.setProgress(EPISODE1, 1, STOPPED);
        legacy.setProgress(EPISODE2, 42, STOPPED);
        // Written to the app's private files directory.
        try (FileOutputStream out = app.openFileOutput(LEGACY_FILE, Context.MODE_PRIVATE)) {
            legacy.writeTo(out);
        }

        startAgain();
        // The new instance sees the values of the second save and the earlier download's path.
        assertEquals(PAUSED, cacheService.getState(EPISODE1));
        assertEquals(5000, cacheService.getProgress(EPISODE1));
        assertEquals(path, cacheService.getFilePath(EPISODE1));
        assertTrue(cacheService.isCached(EPISODE1));

        cacheService.mergeAndDelete(LEGACY_FILE);
        await("LOADED", LEGACY_FILE);
        // The file's removal is waited for on its own, since the LOADED broadcast alone does not
        // show it.
        assertTrue(harness.runUntil(() -> !app.getFileStreamPath(LEGACY_FILE).exists(), 20000));
        assertEquals(42, cacheService.getProgress(EPISODE2));
        // Where both hold episode1 the current 5000 wins over the file's 1, unlike
        // AudioCacheMap.mergeFrom in AudioCacheRulesTest, where the other map wins.
        assertEquals(5000, cacheService.getProgress(EPISODE1));
    }

    /** The process ends; a new one starts the service again and it loads the saved cache. */
    private void startAgain() {
        // Ends the services and clears the static registry so the new instance must read the cache
        // file.
        stopServices();
        AudioCacheService.registerCache(CACHE_FILE, null);
        // Unregistered here because startCacheService registers the recorder again.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        broadcasts.clear();
        // A new harness holds no controllers, so the service is created anew.
        harness = new AppHarness();
        cacheService = startCacheService();
        await("LOADED", CACHE_FILE);
    }

    @Test
    public void aPositionAloneIsSavedOnLeavingAScreen() {
        cacheService.setProgress(EPISODE1, 70000);
        // saveCache is the static call made on leaving a screen; no download has happened, yet the
        // position alone is written.
        AudioCacheService.saveCache(app, cacheService);
        await("SAVED", CACHE_FILE);
        startAgain();
        assertEquals(70000, cacheService.getProgress(EPISODE1));
    }

    @Test
    public void failedDownloadsEndInErrorWithTheirMessage() {
        server.put("/podcast/episode1.mp3", 404, "text/plain", "not here".getBytes());
        // A 200 with an HTML type is refused on its content type.
        server.put("/podcast/episode2.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        start(AudioCacheService.ACTION_DOWNLOAD, EPISODE1);
        start(AudioCacheService.ACTION_DOWNLOAD, EPISODE2);
        String message = await("ERROR", EPISODE1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
        // The message is checked by prefix only.
        assertTrue(message, message.startsWith("HTTP 404"));
        assertEquals("Unacceptable content-type.", await("ERROR", EPISODE2).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        for (String key : asList(EPISODE1, EPISODE2)) {
            // Both failures leave the item in the ERROR state and uncached.
            assertEquals(ERROR, cacheService.getState(key));
            assertFalse(cacheService.isCached(key));
        }
    }

    @Test
    public void aLeftoverFileIsDownloadedAgainAndACachedEpisodeLeavesNoNotification() throws IOException {
        byte[] audio = "fresh audio".getBytes();
        server.put("/podcast/episode1.mp3", 200, "audio/mpeg", audio);
        // A partial file already sits at the temporary path before the download.
        File leftover = new File(cacheService.getTempPath(EPISODE1));
        leftover.getParentFile().mkdirs();
        Files.write(leftover.toPath(), "partial".getBytes());
        start(AudioCacheService.ACTION_DOWNLOAD, EPISODE1);
        // The finished file is reported at that same temporary path, and its bytes are the new
        // body, not the leftover.
        assertEquals(leftover.getPath(), await("DOWNLOADED", EPISODE1).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertArrayEquals(audio, Files.readAllBytes(leftover.toPath()));

        // A second request for a cached episode sends ALREADY_IN_CACHE and ends with the
        // foreground stopped.
        start(AudioCacheService.ACTION_DOWNLOAD, EPISODE1);
        await("ALREADY_IN_CACHE", EPISODE1);
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }
}
