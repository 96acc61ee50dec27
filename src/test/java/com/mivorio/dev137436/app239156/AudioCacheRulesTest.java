/*
 * Plain JUnit tests that call AudioCacheMap and HttpUtils directly; the download test serves its
 * body from LocalHttpServer and stops it through the listener's return value.
 */
package com.mivorio.dev137436.app239156;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules under the download jobs: eviction past capacity, merge precedence, and a download
 * that the progress listener stops.
 */
public class AudioCacheRulesTest {

    @Test
    public void evictsTheLeastRecentlyUsedUnpinnedItemsPastCapacityAndDeletesTheirFiles() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 3; the listener records each call as key and success flag.
        AudioCacheMap map = new AudioCacheMap(3, (key, path, success) -> deleted.add(key + " " + success));
        File file = File.createTempFile("episode", ".mp3");
        map.setPath("a", file.getPath());
        map.setPinned("b", true);
        map.setState("c", CacheItem.CacheState.READY);
        // Touching a makes it the most recent, so the use order is b, c, a.
        map.getState("a");
        // Four items now: b is pinned, so the least recent unpinned one, c, goes.
        map.setState("d", CacheItem.CacheState.QUEUED);
        assertFalse(map.contains("c"));
        assertTrue(map.contains("a"));
        // The order is now b, a, d, e; a is the oldest unpinned item, so it goes and its file is
        // deleted.
        map.setState("e", CacheItem.CacheState.QUEUED);
        assertFalse(map.contains("a"));
        assertFalse(file.exists());
        // Only a is reported: c, evicted without a path, produced no listener call.
        assertEquals(asList("a true"), deleted);
        assertTrue(map.contains("b") && map.contains("d") && map.contains("e"));
    }

    @Test
    public void mergeTakesTheOtherMapsItemWhereBothHoldTheKey() {
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setProgress("a", 1);
        current.setProgress("b", 2, CacheItem.CacheState.PAUSED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        // b is in both maps; the other map's 20 and STOPPED win.
        other.setProgress("b", 20, CacheItem.CacheState.STOPPED);
        other.setProgress("c", 30);
        current.mergeFrom(other);
        // Keys in only one map survive the merge unchanged.
        assertEquals(1, current.getProgress("a"));
        assertEquals(20, current.getProgress("b"));
        assertEquals(CacheItem.CacheState.STOPPED, current.getState("b"));
        assertEquals(30, current.getProgress("c"));
    }

    @Test
    public void aDownloadStoppedByItsListenerLeavesNoFile() throws IOException {
        LocalHttpServer server = new LocalHttpServer();
        try {
            // A 64 KiB body read through an 8 KiB buffer.
            server.put("/podcast/long.mp3", 200, "audio/mpeg", new byte[64 * 1024]);
            File file = File.createTempFile("episode", ".mp3");
            List<Long> reports = new ArrayList<>();
            HttpUtils.saveToFile(HttpUtils.openConnection("http://example.com/podcast/long.mp3", "audio/*", null, 30000, 60000),
                    file, new HttpUtils.DownloadListener() {
                        @Override
                        public void setTotalBytes(long totalBytes) {
                            reports.add(totalBytes);
                        }

                        @Override
                        public boolean onProgress(long readBytes) {
                            reports.add(readBytes);
                            // The first entry is the total, so returning true on the third entry
                            // stops the read at the second progress report.
                            return reports.size() == 3;
                        }

                        @Override
                        public int getBufferSize() {
                            return 8 * 1024;
                        }
                    });
            assertEquals(3, reports.size());
            assertEquals(64 * 1024L, (long) reports.get(0));
            // The stop came before all 65536 bytes were read.
            assertTrue(reports.get(2) < 64 * 1024);
            assertFalse(file.exists());
        } finally {
            server.stop();
        }
    }
}
