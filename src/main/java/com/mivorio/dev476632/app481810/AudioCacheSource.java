package com.mivorio.dev476632.app481810;

/**
 * A {@link StateAwareCache} of downloaded audio that also keeps a playback position per URI, and
 * whose state changes can be listened to.
 */
public interface AudioCacheSource extends StateAwareCache {

    /** Told when the state of a cached item changes. */
    interface StateListener {
        /**
         * @param path The key (URI) of the item whose state changed.
         * @param status The item's state now.
         */
        void onStateChanged(String path, CacheItem.Status status);
    }

    /**
     * @param uri The URI of the item.
     * @return The item's saved playback position, or -1 when none is known.
     */
    int getProgress(String uri);
}
