/*
 * Lets a finished download be recorded in any saved cache, not only one in memory. onHandleIntent
 * checks the action and the three extras, takes the registered map, else the one on disk, else a
 * new empty one, applies the path, keep flag and DOWNLOADED state, then writes the whole map with
 * AudioCacheSaver.writeFile. The reply is a copy of the request, so receivers get the file name,
 * key and path back. It runs in the foreground with the shared save notification.
 */
package com.mivorio.dev476632.app481810;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache other than the current one: the entry under the key
 * gets the path, is marked downloaded and DOWNLOADED, in the map registered under the cache file
 * name or else in the one read from that file, and the map is written back to the file. Answers
 * with a SAVED or ERROR broadcast carrying the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED =
            "com.mivorio.dev476632.app481810.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED =
            "com.mivorio.dev476632.app481810.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev476632.app481810.AudioCacheUpdater.broadcast.ERROR";

    /** The name of the cache file to update. */
    public static final String AUDIO_CACHE_FILENAME =
            "com.mivorio.dev476632.app481810.extra.AUDIO_CACHE_FILENAME";
    /** The key (URI) of the downloaded entry. */
    public static final String EXTRA_KEY = "com.mivorio.dev476632.app481810.extra.KEY";
    /** The path of the downloaded file. */
    public static final String EXTRA_PATH = "com.mivorio.dev476632.app481810.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reuses the saver's notification under its own id.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a reply.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // The copy keeps every extra of the request; the component is cleared so the reply carries
        // no explicit target.
        Intent result = new Intent(intent);
        result.setComponent(null);
        // ERROR is the default and is replaced only once the file has been written.
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // A missing or empty file name, key or path is answered with ERROR without reading or
        // writing anything.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                // The registered map comes first, so the in-memory cache and the file stay in
                // step; changes to it reach its state listener.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null)
                    map = AudioCacheLoader.readFile(this, filename);
                if (map == null)
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                map.setFilePath(key, path);
                // Setting the keep flag to true never trims, so this entry cannot be dropped while
                // being recorded.
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.writeFile(this, filename, map);
                result.setAction(BROADCAST_SAVED);
            } catch (IOException e) {
                // Exceptions other than IOException are not caught and stop the reply.
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
