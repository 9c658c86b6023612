/*
 * Keeps per-URI audio cache entries (state, file path, playback position, keep flag) in an
 * access-ordered map, under this object's monitor. Every setter goes through update, which finds
 * or adds the entry, applies a Change with the lock held, then, after releasing it, runs the
 * queued file deletions and tells the state listener. Adding an entry or clearing a keep flag
 * calls trim, which drops least recently used evictable entries and queues deletion of their
 * existing files. write and read store and restore the entries in a versioned binary layout,
 * keeping their recency order.
 */
package com.mivorio.dev476632.app481810;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of an audio cache, keyed by URI, most recently used last. Holds at most maxSize
 * entries besides those whose files are kept: when more are added, the least recently used entry
 * whose file is not kept is dropped and its file deleted. Safe to use from several threads.
 */
public class AudioCacheMap {

    /** Told when the file of a dropped entry has been deleted, or could not be. */
    public interface DeleteListener {
        /**
         * @param fileName The path of the deleted file.
         * @param key The key of the dropped entry.
         * @param success {@code true} if the file is gone.
         */
        void onDeleted(String fileName, String key, boolean success);
    }

    /** A map that holds nothing, standing for no cache. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Marks the start of a saved cache, followed by the format version. */
    private static final int FILE_MAGIC = 0x41434d31;
    /**
     * Checked by read right after the magic number; a saved cache with any other version is
     * refused.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Limit on the number of entries trim aims for; entries with keepForever set count toward it
     * but are never dropped.
     */
    private final int maxSize;
    /**
     * Access order: get and put of an existing key move that entry to the end, so iteration starts
     * at the least recently used entry.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Both listeners are volatile because they are read outside the lock, just before being
     * called.
     */
    volatile DeleteListener deleteListener;
    volatile AudioCacheSource.StateListener stateListener;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * @return The directory downloads are saved to: the Podcasts directory of external storage.
     */
    public String getDirectory() {
        // The directory is the shared public Podcasts directory, not one owned by this map.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS)
                .getAbsolutePath();
    }

    /** Returns the entry under key, adding a new one when there is none. Call with the lock held. */
    private CacheItem obtain(String key, List<Runnable> deletions) {
        // Because the map is access-ordered, this get also marks the entry as most recently used.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // The new key is spared so that an entry being added is never dropped by its own
            // addition.
            trim(deletions, key);
        }
        return item;
    }

    /**
     * Drops least recently used entries whose files are not kept, other than the one under
     * spared, until no more than maxSize entries are left or no more can go. Call with the lock
     * held; the deletions of their files are added to deletions, to be started once the lock is
     * released.
     */
    private void trim(List<Runnable> deletions, String spared) {
        // Example with maxSize 2 and entries A (kept), B, C in that order: adding D gives excess
        // 2, A is skipped, B and C are dropped, leaving A and D.
        int excess = items.size() - maxSize;
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (excess > 0 && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            // Skipping kept and spared entries means the loop can end with excess still above 0
            // when only such entries remain.
            if (item.keepForever || entry.getKey().equals(spared))
                continue;
            // Removal goes through the iterator, since removing through the map while iterating
            // would break the iteration.
            iterator.remove();
            excess--;
            // Only entries whose file exists get a deletion queued, and it is queued rather than
            // run so no file work or listener call happens under the lock.
            if (item.path != null && item.path.length() > 0 && new File(item.path).exists())
                deletions.add(deletion(item.path, entry.getKey()));
        }
    }

    private Runnable deletion(final String path, final String key) {
        return new Runnable() {
            @Override
            public void run() {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        // The listener is read once into a local so a concurrent change to the
                        // field cannot slip in between the null check and the call.
                        DeleteListener listener = deleteListener;
                        if (listener != null)
                            listener.onDeleted(path, key, success);
                    }
                }).execute(path);
            }
        };
    }

    private static void runAll(List<Runnable> deletions) {
        for (Runnable deletion : deletions)
            deletion.run();
    }

    private void notifyState(String key, CacheItem.Status status) {
        AudioCacheSource.StateListener listener = stateListener;
        if (listener != null)
            listener.onStateChanged(key, status);
    }

    /** A change to one entry, made with the lock held. */
    private interface Change {
        /**
         * @param deletions Where the deletions of the files of dropped entries are added.
         * @return {@code true} if the entry changed.
         */
        boolean apply(CacheItem item, List<Runnable> deletions);
    }

    /**
     * Makes change to the entry under key, adding the entry if needed; nothing happens for a null
     * key. Once the lock is released, the files of dropped entries are deleted and, if the entry
     * changed, the state listener is told.
     */
    private void update(String key, Change change) {
        // A null key adds no entry, deletes nothing and notifies no one.
        if (key == null)
            return;
        List<Runnable> deletions = new ArrayList<>();
        boolean changed;
        CacheItem.Status status;
        // The status is captured inside the lock, so the notification reports the state this
        // change produced even if another thread changes the entry right after.
        synchronized (this) {
            CacheItem item = obtain(key, deletions);
            changed = change.apply(item, deletions);
            status = item.status;
        }
        // Deletions and the notification run after the lock is released, so listener code never
        // runs while this map's monitor is held.
        runAll(deletions);
        if (changed)
            notifyState(key, status);
    }

    /**
     * Sets the state of the entry under key, adding the entry if needed. The state listener is
     * told when the state changed.
     */
    public void setState(String key, CacheItem.Status status) {
        // A progress of -1 tells setProgressAndState to leave the saved position alone.
        setProgressAndState(key, -1, status);
    }

    public CacheItem.Status getState(String key) {
        synchronized (this) {
            // A missing entry, or a null key, reads as NONE without adding an entry.
            CacheItem item = key != null ? items.get(key) : null;
            return item != null ? item.status : CacheItem.Status.NONE;
        }
    }

    /**
     * Sets the saved playback position of the entry under key, adding the entry if needed.
     */
    public void setProgress(String key, final int progress) {
        update(key, new Change() {
            @Override
            public boolean apply(CacheItem item, List<Runnable> deletions) {
                // Setting the same position again still refreshes the entry's recency but reports
                // no change, so no listener is told.
                boolean changed = item.progress != progress;
                item.progress = progress;
                return changed;
            }
        });
    }

    /**
     * @return The saved playback position of the entry under key, or -1 if there is no entry.
     */
    public int getProgress(String key) {
        synchronized (this) {
            CacheItem item = key != null ? items.get(key) : null;
            // -1 doubles as "no entry", matching the unknown-position value of
            // AudioCacheSource.getProgress.
            return item != null ? item.progress : -1;
        }
    }

    /**
     * Sets the saved playback position (unless it is negative) and the state of the entry under
     * key, adding the entry if needed. The state listener is told when either changed.
     */
    public void setProgressAndState(String key, final int progress, final CacheItem.Status status) {
        // A null status ignores the whole call, the progress included.
        if (status == null)
            return;
        update(key, new Change() {
            @Override
            public boolean apply(CacheItem item, List<Runnable> deletions) {
                // && binds tighter than ||: changed when the status differs, or when a
                // non-negative progress differs; with progress -1 and the same status this is
                // false.
                boolean changed = item.status != status || progress >= 0 && item.progress != progress;
                item.status = status;
                if (progress >= 0)
                    item.progress = progress;
                return changed;
            }
        });
    }

    /**
     * Marks the file of the entry under key as downloaded and kept, or not, adding the entry if
     * needed.
     */
    public void setDownloaded(final String key, final boolean downloaded) {
        update(key, new Change() {
            @Override
            public boolean apply(CacheItem item, List<Runnable> deletions) {
                boolean changed = item.keepForever != downloaded;
                item.keepForever = downloaded;
                // Clearing the flag makes the entry evictable again, so the map is trimmed right
                // away, sparing this key; setting the flag never trims.
                if (!downloaded)
                    trim(deletions, key);
                return changed;
            }
        });
    }

    /**
     * @return {@code true} if the entry under key has a downloaded file.
     */
    public boolean isAvailable(String key) {
        synchronized (this) {
            CacheItem item = key != null ? items.get(key) : null;
            // Only a kept entry with a non-empty path counts; a path alone, before the download is
            // marked, gives false.
            return item != null && item.keepForever && item.path != null && item.path.length() > 0;
        }
    }

    public boolean contains(String key) {
        synchronized (this) {
            return key != null && items.containsKey(key);
        }
    }

    /**
     * @return A copy of the entry under key, or an empty entry if there is none.
     */
    public CacheItem getItem(String key) {
        synchronized (this) {
            CacheItem item = key != null ? items.get(key) : null;
            // A new CacheItem is returned, never the stored one, and a missing key gets
            // CacheItem.empty() rather than null.
            return item != null ? new CacheItem(item) : CacheItem.empty();
        }
    }

    /**
     * @return The path of the file of the entry under key, or "" if none is set.
     */
    public String getFilePath(String key) {
        synchronized (this) {
            CacheItem item = key != null ? items.get(key) : null;
            // A null path and a missing entry both read as "", which getTargetPath relies on.
            return item != null && item.path != null ? item.path : "";
        }
    }

    /**
     * Sets the path of the file of the entry under key, adding the entry if needed.
     */
    public void setFilePath(String key, final String path) {
        update(key, new Change() {
            @Override
            public boolean apply(CacheItem item, List<Runnable> deletions) {
                boolean changed = !ObjectUtils.equal(item.path, path);
                item.path = path;
                return changed;
            }
        });
    }

    /**
     * @return The path of the file of the entry under key if set; otherwise the path a download of
     *     key would be saved to.
     */
    public String getTargetPath(String key) {
        String path = getFilePath(key);
        // An empty result from getFilePath falls through to a freshly created path, which is not
        // stored in the entry.
        return path.length() > 0 ? path : createFilePath(key);
    }

    /**
     * Makes a path in the cache directory for a download of key, named after the file name of the
     * URI. When another entry already uses that path, a number is added to the name.
     */
    public String createFilePath(String key) {
        // guessFileName takes the name from the URI's last path segment; no content disposition or
        // MIME type is given to it.
        String fileName = URLUtil.guessFileName(key, null, null);
        String directory = getDirectory();
        String path = new File(directory, fileName).getAbsolutePath();
        synchronized (this) {
            // dot > 0 keeps a name starting with its only dot whole, with no extension; e.g.
            // "episode.mp3", used by another key, becomes "episode-1.mp3", then "episode-2.mp3".
            int dot = fileName.lastIndexOf('.');
            String base = dot > 0 ? fileName.substring(0, dot) : fileName;
            String extension = dot > 0 ? fileName.substring(dot) : "";
            // Only paths of other entries in this map count as taken; files already on disk are
            // not checked, and the key's own path is reused.
            for (int n = 1; isUsedByOther(path, key); n++)
                path = new File(directory, base + "-" + n + extension).getAbsolutePath();
        }
        return path;
    }

    /** Call with the lock held. */
    private boolean isUsedByOther(String path, String key) {
        // A linear scan over all entries, run once per candidate name.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (path.equals(entry.getValue().path) && !entry.getKey().equals(key))
                return true;
        }
        return false;
    }

    /**
     * Copies every entry of other into this map; an entry of other replaces one under the same key
     * here.
     */
    public void merge(AudioCacheMap other) {
        // Merging a map into itself is ignored.
        if (other == null || other == this)
            return;
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        // The other map's lock is released before this one is taken, so two maps merging each
        // other never hold both monitors at once.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        List<Runnable> deletions = new ArrayList<>();
        synchronized (this) {
            // Copied entries replace same-key entries and become the most recently used here,
            // keeping the other map's order among themselves.
            items.putAll(copies);
            // Nothing is spared, so entries just merged in can be dropped as well.
            trim(deletions, null);
        }
        runAll(deletions);
    }

    /**
     * Writes the entries, least recently used first, to out. The stream is not closed.
     */
    public void write(OutputStream out) throws IOException {
        // The wrapper is flushed but not closed, so the caller's stream stays open.
        DataOutputStream data = new DataOutputStream(out);
        synchronized (this) {
            // Layout: magic, version, entry count, then per entry the key, status name, path (""
            // for none), progress and keep flag; writeUTF throws for strings too long to encode.
            data.writeInt(FILE_MAGIC);
            data.writeInt(FILE_VERSION);
            // The count and the entries are written under one lock, so they always agree.
            data.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                data.writeUTF(entry.getKey());
                data.writeUTF(item.status.name());
                data.writeUTF(item.path != null ? item.path : "");
                data.writeInt(item.progress);
                data.writeBoolean(item.keepForever);
            }
        }
        // Flushing pushes the buffered bytes into out; it happens after the lock is released.
        data.flush();
    }

    /**
     * Reads entries written by {@link #write} into a new map.
     * @throws IOException If in does not hold a saved cache or cannot be read.
     */
    public static AudioCacheMap read(InputStream in, int maxSize, DeleteListener deleteListener)
            throws IOException {
        DataInputStream data = new DataInputStream(in);
        // Short-circuiting means the version is read only when the magic matches.
        if (data.readInt() != FILE_MAGIC || data.readInt() != FILE_VERSION)
            throw new IOException("Not an audio cache file.");
        // The new map has no state listener; it is not yet shared, so filling it needs no lock.
        AudioCacheMap map = new AudioCacheMap(maxSize, deleteListener);
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            String status = data.readUTF();
            try {
                // An unknown status name becomes NONE instead of failing the whole read.
                item.status = CacheItem.Status.valueOf(status);
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.Status.NONE;
            }
            String path = data.readUTF();
            // The "" written for a missing path turns back into null.
            item.path = path.length() > 0 ? path : null;
            item.progress = data.readInt();
            item.keepForever = data.readBoolean();
            // Entries go straight into the map in file order, rebuilding the recency order without
            // trimming, so a loaded map can hold more than maxSize until an entry is next added.
            map.items.put(key, item);
        }
        return map;
    }
}
