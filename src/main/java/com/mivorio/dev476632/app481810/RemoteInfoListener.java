/*
 * Receives the outcome of a RemoteInfoTask for one stream item. On success it builds the dialog
 * text and passes it to TrackInfoLoader.publish. On failure it records the uri on the activity and
 * hands the item to ErrorPostRunnable.
 */
package com.mivorio.dev476632.app481810;

/**
 * Delivers a live stream's statistics to the screen's track info dialog. A failed lookup marks
 * the stream's uri as lastBadHtml, so the screen does not ask that server again, and the dialog
 * shows the track without statistics.
 */
public class RemoteInfoListener {
    private final Podcast13122 activity;
    private final AudioItem item;

    public RemoteInfoListener(Podcast13122 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * With a stream title, the dialog's title is the track title, a blank line and the stream
     * title.
     */
    void onStreamInfo(StreamInfo info) {
        String newline = System.getProperty("line.separator");
        String title = (info.getDescription().length() > 0) ? (item.title + newline + newline + info.getDescription()) : item.title;
        // The statistics block has five lines, each formatted by its own string resource: online
        // or offline, current and unique listeners, peak, maximum, and bitrate. Any nonzero online
        // value counts as online.
        String shoutcast = ((info.online != 0) ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + newline
                + activity.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                + activity.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                + activity.getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                + activity.getString(R.string.metadata_bitrate, info.bitrate);
        TrackInfoLoader.publish(activity, title, "", "", "", shoutcast, item.description);
    }

    void onError() {
        activity.lastBadHtml = item.uri;
        // run is called directly, on the thread that called onError, not posted.
        new ErrorPostRunnable(activity, item).run();
    }
}
