/*
 * Looks up the four tags of one episode on a background thread and passes them to the listener on
 * the main thread. doInBackground picks how the retriever opens the URI from its scheme.
 * readMetadata in the base class then reads the tags and releases the retriever.
 */
package com.mivorio.dev476632.app481810;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of an episode file (title, album, artist, year), local or on a web server.
 */
public class StreamInfoTask extends TrackInfoLoader<String, String[]> {
    private final LocalInfoListener listener;

    public StreamInfoTask(LocalInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String uri = uris[0];
            String scheme = Uri.parse(uri).getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // The map overload is the one that opens a network source; the map is empty, so no
                // extra request headers are sent.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if ("file".equalsIgnoreCase(scheme)) {
                // A file URI is handed over as its bare path, without the scheme.
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure while opening or reading yields null, and onPostExecute passes
            // that on unchanged, so the listener must accept null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags);
    }
}
