/*
 * Bound at construction to one screen and one episode, it routes the outcome of a tag read. A null
 * result runs ErrorPostRunnable directly on the calling thread, and read tags go to
 * TrackInfoLoader.publish.
 */
package com.mivorio.dev476632.app481810;

/**
 * Delivers the tags read from a file or bundled asset to the screen's track info dialog. A
 * missing tag title falls back to the episode's own title; the description is the episode's.
 */
public class LocalInfoListener {
    private final Podcast13122 activity;
    private final AudioItem item;

    public LocalInfoListener(Podcast13122 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * tags holds title, album, artist and year; null when they could not be read.
     */
    void onTrackInfo(String[] tags) {
        if (tags == null) {
            new ErrorPostRunnable(activity, item).run();
            return;
        }
        // An empty title counts as missing, just as a null one does.
        String title = (tags[0] != null && tags[0].length() > 0) ? tags[0] : item.title;
        TrackInfoLoader.publish(activity, title, tags[1], tags[2], tags[3], "", item.description);
    }
}
