/*
 * Fixed switches for the audio cache: both methods return constants, so caching is always on and
 * automatic downloading always off.
 */
package com.mivorio.dev476632.app481810;

/**
 * The settings of the audio cache.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * @return {@code true}: files are downloaded to and deleted from the cache.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * @return {@code false}: queued items are not downloaded by the cache sync on their own.
     */
    public static boolean isAutoDownload() {
        return false;
    }
}
