/*
 * Robolectric tests of AudioCacheMap. They cover dropping the least recently used unpinned entry
 * together with its file and listener call, and merging another map without overwriting existing
 * keys. They also cover choosing a unique file path beside an existing file.
 */
package com.landavia.mp3.nolemot;

import static com.landavia.mp3.nolemot.CacheItem.Status.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void leastRecentlyUsedUnpinnedEntryIsDroppedWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<String>();
        // Capacity 2; the listener records each dropped key together with its ok flag.
        AudioCacheMap m = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        File a = File.createTempFile("aaa", ".mp3"), b = File.createTempFile("bbb", ".mp3");
        m.setPath("a", a.getPath());
        m.setPath("b", b.getPath());
        // Reading a's status marks it used, leaving b as the oldest when c arrives.
        m.getStatus("a");
        m.setPinned("c", true);
        assertFalse(m.contains("b"));
        assertFalse(b.exists());
        // a is touched again, yet d's arrival drops it: c is pinned, so a is the only unpinned
        // entry besides the new one.
        m.getStatus("a");
        m.setStatus("d", QUEUED);
        assertTrue(m.contains("c"));
        assertTrue(m.contains("d"));
        assertFalse(a.exists());
        // The order shows b dropped before a, and true for both because both files existed.
        assertEquals("[b true, a true]", deleted.toString());
    }

    @Test
    public void mergeAddsOnlyMissingEntries() {
        AudioCacheMap m = new AudioCacheMap(8, null), other = new AudioCacheMap(8, null);
        m.setStatus("k", QUEUED);
        other.setStatus("k", ERROR);
        other.setPinned("x", true);
        // k keeps QUEUED from m, while x, absent from m, is copied along with its pinned flag.
        m.merge(other);
        assertEquals(QUEUED, m.getStatus("k"));
        assertTrue(m.getItem("x").pinned);
    }

    @Test
    public void filePathIsMadeUniqueBesideAnExistingFile() throws Exception {
        AudioCacheMap m = new AudioCacheMap(8, null);
        // The directory must exist before createNewFile can make the first file.
        new File(m.getDirectory()).mkdirs();
        String first = m.createFilePath("http://h/song.mp3");
        assertTrue(new File(first).createNewFile());
        // With the first path's file present, the same URL gets "-1" inserted before the
        // extension.
        assertEquals(new File(m.getDirectory(), "song-1.mp3").getPath(), m.createFilePath("http://h/song.mp3"));
    }
}
