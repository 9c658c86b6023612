/*
 * Built with the activity and the episode, and meant to be posted when the track cannot be read;
 * it fills the dialog from the episode alone.
 */
package com.mivorio.dev476632.app481810;

/**
 * Ends a track info lookup that could not read the track: the dialog shows what the episode
 * itself holds, its title and description.
 */
public class ErrorPostRunnable implements Runnable {
    private final Podcast13122 activity;
    private final AudioItem item;

    public ErrorPostRunnable(Podcast13122 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // The four middle fields go through as empty strings, since no track data was read.
        TrackInfoLoader.publish(activity, item.title, "", "", "", "", item.description);
    }
}
