/*
 * Loads a saved audio cache on the service's worker thread and makes it available to the rest of
 * the process. readFile turns the private file into a map or null, onHandleIntent registers a
 * found map with AudioCacheService before broadcasting, and the broadcast's action tells receivers
 * which of the three outcomes happened. readFile is also called directly by AudioCacheUpdater.
 */
package com.mivorio.dev476632.app481810;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files into a new {@link AudioCacheMap}, registers it
 * under the file name (see {@link AudioCacheService#registerCache}) and answers with a LOADED,
 * FILE_NOT_FOUND or ERROR broadcast carrying the file name and the request's merge-and-delete flag.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED =
            "com.mivorio.dev476632.app481810.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND =
            "com.mivorio.dev476632.app481810.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev476632.app481810.AudioCacheLoader.broadcast.ERROR";

    /** The name of the cache file to read. */
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev476632.app481810.extra.FILENAME";
    /** Passed back unchanged: the loaded cache is to be merged into the current one. */
    public static final String EXTRA_MERGE_AND_DELETE =
            "com.mivorio.dev476632.app481810.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the private file filename.
     * @return The map it holds, or {@code null} if there is no such file.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = context.getFileStreamPath(filename);
        // A missing file gives null rather than an exception, so callers can tell "not found" from
        // a read error.
        if (!file.exists())
            return null;
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            // The loaded map gets the default size limit and no delete listener, so files dropped
            // while it trims are deleted without anyone being told.
            return AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize(), null);
        } finally {
            // The stream is closed even when reading throws.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform can pass a null intent when it restarts the service, so there is nothing to
        // answer.
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        // The flag is echoed back, never read here; absent, it goes back as false.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        // A null or empty name is answered with ERROR without touching any file.
        if (filename == null || filename.length() == 0) {
            result.setAction(BROADCAST_ERROR);
        } else {
            try {
                AudioCacheMap map = readFile(this, filename);
                if (map == null) {
                    result.setAction(BROADCAST_FILE_NOT_FOUND);
                } else {
                    // The map is registered before the broadcast is sent, so a receiver handling
                    // LOADED can already fetch it by the file name.
                    AudioCacheService.registerCache(filename, map);
                    result.setAction(BROADCAST_LOADED);
                }
            } catch (IOException e) {
                e.printStackTrace();
                result.setAction(BROADCAST_ERROR);
            }
        }
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
