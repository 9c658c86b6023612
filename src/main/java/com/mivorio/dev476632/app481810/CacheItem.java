/*
 * A mutable record with public fields and no behaviour of its own. The package-private copy
 * constructor takes a separate snapshot of all four fields, and empty() returns a fresh default
 * entry with NONE status, no path, zero progress and nothing kept.
 */
package com.mivorio.dev476632.app481810;

/**
 * One entry of the audio cache: the state of a URI, the file it is downloaded to, the saved
 * playback position and whether the file is kept (downloaded).
 */
public class CacheItem {

    /** The states an entry of the audio cache can be in. */
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * New entries start at NONE; nothing in this class moves the status, so every transition is
     * set by callers.
     */
    public Status status = Status.NONE;
    /** The absolute path of the file the URI is downloaded to; {@code null} when none is set. */
    public String path;
    /** The playback position saved for the URI, in milliseconds. */
    public int progress;
    /** Set while the downloaded file is kept in the cache. */
    public boolean keepForever;

    public CacheItem() {
    }

    /**
     * All four fields are copied, so later changes to either entry do not reach the other.
     */
    CacheItem(CacheItem other) {
        status = other.status;
        path = other.path;
        progress = other.progress;
        keepForever = other.keepForever;
    }

    /**
     * @return A new entry with no state, no path and no saved position.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
