/*
 * Checks AudioCacheMap directly, without services. A helper mimics a finished download by writing
 * a three-byte file at the path the map makes and marking the entry. The tests then fill a small
 * map, merge two maps and ask for paths.
 */
package com.mivorio.dev476632.app481810;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules of AudioCacheMap the cache service rests on: which entry a full map drops, which entry
 * wins a merge, and that two URIs never share a download path.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * A and B have the same file name in different directories; C's name differs.
     */
    private static final String A = "http://127.0.0.1:8765/a/episode.mp3";
    private static final String B = "http://127.0.0.1:8765/b/episode.mp3";
    private static final String C = "http://127.0.0.1:8765/c.mp3";

    /**
     * Follows the steps of a finished download in order: path, file, keep flag, then the
     * DOWNLOADED state.
     */
    private static void download(AudioCacheMap map, String key, boolean keep) throws Exception {
        String path = map.createFilePath(key);
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), new byte[] {1, 2, 3});
        map.setFilePath(key, path);
        map.setDownloaded(key, keep);
        map.setState(key, CacheItem.Status.DOWNLOADED);
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedUnkeptEntryAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each deletion as key, file name and success flag.
        AudioCacheMap map = new AudioCacheMap(2, (fileName, key, success) -> deleted.add(key + " " + fileName + " " + success));
        download(map, A, true);
        download(map, B, false);
        String pathB = map.getFilePath(B);
        // Reading A's state makes A the more recently used entry, which leaves B as the oldest
        // entry not kept.
        map.getState(A);
        // Adding C makes three entries, so one must go: B, the least recently used entry that is
        // not kept.
        map.setState(C, CacheItem.Status.QUEUED);
        // The test waits up to 10 s for the deletion before asserting anything about the file.
        AppHost.await(() -> !deleted.isEmpty());
        assertEquals(B + " " + pathB + " true", String.join(",", deleted));
        assertFalse(new File(pathB).exists());
        assertFalse(map.contains(B));
        assertTrue(map.isAvailable(A));
        assertTrue(map.contains(C));
        // Full of kept entries, a map still takes a new one.
        AudioCacheMap kept = new AudioCacheMap(1, null);
        download(kept, A, true);
        kept.setState(C, CacheItem.Status.QUEUED);
        assertEquals(CacheItem.Status.QUEUED, kept.getState(C));
        assertTrue(kept.isAvailable(A));
    }

    @Test
    public void mergedEntriesReplaceThoseUnderTheSameKey() throws Exception {
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        download(loaded, A, true);
        loaded.setProgress(B, 5000);
        AudioCacheMap current = new AudioCacheMap(10, null);
        // The current map's B entry has progress 7000 and PAUSED. After the merge both replace
        // loaded's 5000, while A, absent from current, stays.
        current.setProgressAndState(B, 7000, CacheItem.Status.PAUSED);
        loaded.merge(current);
        assertTrue(loaded.isAvailable(A));
        assertEquals(7000, loaded.getProgress(B));
        assertEquals(CacheItem.Status.PAUSED, loaded.getState(B));
    }

    @Test
    public void urisWithTheSameFileNameGetDifferentPaths() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        download(map, A, true);
        // Asking again for a URI that already has a path gives that same path.
        assertEquals(map.getFilePath(A), map.createFilePath(A));
        assertNotEquals(map.getFilePath(A), map.createFilePath(B));
        // B's file name clashes with A's episode.mp3, so a numbered suffix keeps the two apart.
        assertTrue(map.createFilePath(B).endsWith("episode-1.mp3"));
    }
}
