/*
 * Holds what the track info lookups share. readMetadata reads the tags from a retriever that
 * already has its data source, and suits doInBackground. publish hands a finished lookup's texts
 * to Podcast13122's fields and swaps the progress dialog for the track info dialog, so it touches
 * the activity and its dialogs.
 */
package com.mivorio.dev476632.app481810;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info lookups the screen runs (and cancels) while its progress dialog shows.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
    // The screen's dialog ids.
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Reads title, album, artist and year from a retriever whose data source is set, and
     * releases it.
     */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        try {
            // extractMetadata gives null for a tag the file lacks, so any of the four entries may
            // be null; publish turns a null album, artist or year into empty text.
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
        } finally {
            try {
                // Releasing in finally frees the retriever even when a read throws, so a retriever
                // serves one read only.
                retriever.release();
            } catch (Exception e) {
                // Nothing more to free.
            }
        }
    }

    /**
     * Ends a lookup on the main thread: the progress dialog goes, the fields the track info
     * dialog reads are set, and the dialog shows. Null texts become empty.
     */
    static void publish(Podcast13122 activity, String title, String album, String artist,
                        String year, String shoutcast, String description) {
        // Clearing the running task and the pending track first marks the lookup as finished
        // before the dialogs change.
        activity.trackInfoTask = null;
        activity.pendingTrack = null;
        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        activity.trackInfoTitle = title;
        activity.trackInfoAlbum = (album != null) ? album : "";
        activity.trackInfoArtist = (artist != null) ? artist : "";
        activity.trackInfoYear = (year != null) ? year : "";
        activity.trackInfoShoutcast = (shoutcast != null) ? shoutcast : "";
        // Title and description are stored as given, possibly null, unlike the other texts.
        activity.trackInfoDescription = description;
        // Each new lookup opens the dialog scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(DIALOG_TRACK_INFO);
    }
}
