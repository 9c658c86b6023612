/*
 * When run, removes the track-info progress dialog from the given Podcast13122 activity, looked up
 * by TrackInfoLoader's dialog id.
 */
package com.mivorio.dev476632.app481810;

/**
 * Closes a progress dialog that has no lookup behind it (no pending track).
 */
public class ClearTrackInfoRunnable implements Runnable {
    private final Podcast13122 activity;

    public ClearTrackInfoRunnable(Podcast13122 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(TrackInfoLoader.DIALOG_GETTING_TRACK_INFO);
    }
}
