/*
 * Tests AudioCacheMap on maps built in memory and on a file written through the application
 * context. They pin down what unknown keys read as, which updates notify the status listener, how
 * absorb merges another map, how cache file paths are built, and which fields survive a write and
 * read.
 */
package com.mivorio.dev453956.app913139;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void unknownKeysReadAsEmpty() {
        AudioCacheMap map = new AudioCacheMap(null);
        assertFalse(map.contains(null));
        assertFalse(map.contains("http://x/a.mp3"));
        // Unknown keys return one shared empty item, not a new one per call.
        assertSame(CacheItem.empty(), map.getItem("http://x/a.mp3"));
        assertEquals(CacheItem.CacheStatus.NONE, map.getStatus(""));
        // Progress reads -1 when no position has been stored.
        assertEquals(-1, map.progressOf("http://x/a.mp3"));
        assertEquals("", map.getPath("http://x/a.mp3"));
        assertFalse(map.isCached("http://x/a.mp3"));
    }

    @Test
    public void statusChangesAndSavedPositionsReachTheListener() {
        final List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(null);
        map.statusListener = (key, status) -> changes.add(key + " " + status);
        map.setStatus("a", CacheItem.CacheStatus.QUEUED);
        map.setProgress("a", 1500);
        map.setProgress("b", 10, CacheItem.CacheStatus.READY);
        map.setKeep("a", true);
        // Four calls yield three notifications in this order, so the list fixes both which calls
        // notify and the status each one reports.
        assertEquals("[a QUEUED, a QUEUED, b READY]", changes.toString());
        // a counts as cached here even though its status is still QUEUED.
        assertTrue(map.isCached("a"));
        assertEquals(1500, map.progressOf("a"));
    }

    @Test
    public void absorbedEntriesWinOnlyWithAStatus() {
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.setProgress("kept", 700, CacheItem.CacheStatus.DOWNLOADED);
        loaded.setStatus("replaced", CacheItem.CacheStatus.READY);
        AudioCacheMap interim = new AudioCacheMap(null);
        interim.setProgress("kept", 5);
        interim.setStatus("replaced", CacheItem.CacheStatus.QUEUED);
        interim.setStatus("added", CacheItem.CacheStatus.ERROR);
        loaded.absorb(interim);
        assertEquals(700, loaded.progressOf("kept"));
        assertEquals(CacheItem.CacheStatus.QUEUED, loaded.getStatus("replaced"));
        assertEquals(CacheItem.CacheStatus.ERROR, loaded.getStatus("added"));
    }

    @Test
    public void keysSharingAFileNameGetTheirOwnFiles() {
        AudioCacheMap map = new AudioCacheMap(null);
        String first = map.buildPath("http://one.example/ep.mp3");
        assertEquals(new File(map.getDirectory()), new File(first).getParentFile());
        // Both keys end in ep.mp3; the prefix before "_ep.mp3" keeps their files in the cache
        // directory apart.
        assertTrue(first.endsWith("_ep.mp3"));
        assertNotEquals(first, map.buildPath("http://two.example/ep.mp3"));
    }

    @Test
    public void entriesSurviveAWriteAndRead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("a", "/podcasts/a.mp3");
        map.setKeep("a", true);
        map.setProgress("a", 42000, CacheItem.CacheStatus.DOWNLOADED);
        map.setStatus("b", CacheItem.CacheStatus.DOWNLOADING);
        map.writeTo(context, "round.dat");

        AudioCacheMap read = AudioCacheMap.readFrom(context, "round.dat");
        assertEquals("/podcasts/a.mp3", read.getPath("a"));
        assertTrue(read.isCached("a"));
        assertEquals(42000, read.progressOf("a"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, read.getStatus("a"));
        // A download that was running when written reads back as QUEUED with no position, so it is
        // not restored as running.
        assertEquals(CacheItem.CacheStatus.QUEUED, read.getStatus("b"));
        assertEquals(-1, read.progressOf("b"));
        try {
            // A missing file must raise FileNotFoundException rather than give an empty map.
            AudioCacheMap.readFrom(context, "missing.dat");
            throw new AssertionError("a missing file must be reported");
        } catch (FileNotFoundException expected) {
            // the loader tells this apart from other errors
        }
    }
}
