/*
 * Names the job the manager is running (LOADING, EXPANDING, SAVING) and how its last one ended; it
 * is NONE until the first job starts.
 */
package com.mivorio.dev476632.app481810;

/**
 * What Podcast13122_PlaylistManager last did with the playlist file, as getStatus reports it and
 * as the STATUS extra of its ERROR broadcast names it.
 */
public enum PlaylistStatus {
    NONE,
    LOADING,
    LOADED,
    NOT_LOADED,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
