/*
 * Reads the tags of an asset in doInBackground and passes the result, or null when reading failed,
 * to the listener in onPostExecute. The descriptor handed in is owned by the task and closed once
 * reading ends.
 */
package com.mivorio.dev476632.app481810;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset (title, album, artist, year) and closes its descriptor.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, String[]> {
    private final LocalInfoListener listener;

    public AssetInfoTask(LocalInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is read; any others are neither read nor closed.
        AssetFileDescriptor afd = afds[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // An asset descriptor covers a slice of a larger file, so the offset and length limit
            // reading to this asset alone.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException, as setDataSource throws for unreadable data, becomes a null
            // result that the listener still receives.
            return null;
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags);
    }
}
