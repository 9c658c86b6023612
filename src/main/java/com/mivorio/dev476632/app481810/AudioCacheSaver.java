/*
 * Saves a registered audio cache on the service's worker thread while a foreground notification is
 * shown. onHandleIntent looks the map up by file name, writeFile writes it to a temporary file and
 * renames it over the target, and the broadcast reports SAVED or ERROR with a message. writeFile
 * and buildNotification are shared with AudioCacheUpdater.
 */
package com.mivorio.dev476632.app481810;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache registered under a file name (see
 * {@link AudioCacheService#getCache(String)}) to that file in the app's private files, and
 * answers with a SAVED or ERROR broadcast carrying the file name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED =
            "com.mivorio.dev476632.app481810.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev476632.app481810.AudioCacheSaver.broadcast.ERROR";

    /** The name of the cache file to write. */
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev476632.app481810.extra.FILENAME";
    static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev476632.app481810.extra.ERROR_MESSAGE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going to the foreground as soon as the service is created keeps the notification up for
        // as long as the service runs, with the id taken from resources.
        startForeground(R.id.audio_cache_save_notification, buildNotification(this));
    }

    /**
     * The notification shown while the cache services save; on the channel AudioCacheService
     * creates.
     */
    static android.app.Notification buildNotification(Context context) {
        // The channel id is given as a literal and must match the id of the channel created for
        // the cache services.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes map to the private file filename, replacing it only once the whole map is written.
     */
    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(filename);
        // The temporary file sits beside the target, so the rename stays within one directory.
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            map.write(out);
            // Syncing puts the bytes on disk before the rename, so the target never names a
            // half-written file.
            out.getFD().sync();
        } finally {
            // The stream is closed before the rename, and also when writing throws, in which case
            // the temporary file is left behind.
            out.close();
        }
        // When the rename fails, the temporary file is removed and the previous cache file stays
        // as it was.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file.getAbsolutePath());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            result.setAction(BROADCAST_ERROR);
            // The error message extra is set on both error paths; for an IOException it can be
            // null.
            result.putExtra(EXTRA_ERROR_MESSAGE, "No cache registered as " + filename);
        } else {
            try {
                writeFile(this, filename, map);
                result.setAction(BROADCAST_SAVED);
            } catch (IOException e) {
                e.printStackTrace();
                result.setAction(BROADCAST_ERROR);
                result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
