package com.mivorio.dev476632.app481810;

/**
 * A cache that can tell the state of a URI, as a playlist row shows it.
 */
public interface StateAwareCache {

    /**
     * @param uri The URI of the item.
     * @return The item's state; {@link CacheItem.Status#NONE} when it is not in the cache.
     */
    CacheItem.Status getState(String uri);
}
