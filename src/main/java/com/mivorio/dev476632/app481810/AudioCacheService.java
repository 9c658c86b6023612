package com.mivorio.dev476632.app481810;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheSource {

    public static final String BROADCAST_STATUS =
            "com.mivorio.dev476632.app481810.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING =
            "com.mivorio.dev476632.app481810.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED =
            "com.mivorio.dev476632.app481810.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED =
            "com.mivorio.dev476632.app481810.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED =
            "com.mivorio.dev476632.app481810.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev476632.app481810.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_SAVED =
            "com.mivorio.dev476632.app481810.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_LOADED =
            "com.mivorio.dev476632.app481810.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_ALREADY_IN_CACHE =
            "com.mivorio.dev476632.app481810.AudioCache.broadcast.ALREADY_IN_CACHE";

    private static final String EXTRA_FROM_URI =
            "com.mivorio.dev476632.app481810.extra.FROM_URI";
    private static final String EXTRA_TO_PATH =
            "com.mivorio.dev476632.app481810.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE =
            "com.mivorio.dev476632.app481810.extra.OVERWRITE";
    private static final String EXTRA_ONLY_IF_CHANGED =
            "com.mivorio.dev476632.app481810.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_FILE =
            "com.mivorio.dev476632.app481810.extra.FILE";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev476632.app481810.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.mivorio.dev476632.app481810.extra.MERGE_AND_DELETE";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev476632.app481810.extra.STATUS";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev476632.app481810.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES =
            "com.mivorio.dev476632.app481810.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES =
            "com.mivorio.dev476632.app481810.extra.TOTAL_BYTES";
    private static final String EXTRA_ACCEPT_HEADER =
            "com.mivorio.dev476632.app481810.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev476632.app481810.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String AUDIO_CACHE_FILENAME =
            "com.mivorio.dev476632.app481810.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP =
            "com.mivorio.dev476632.app481810.extra.TIMESTAMP";

    private static final String EXTRA_AUTOPLAY =
            "com.mivorio.dev476632.app481810.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT =
            "com.mivorio.dev476632.app481810.extra.AUTOPLAY_INTENT";

    private static final String EXTRA_KEY =
            "com.mivorio.dev476632.app481810.extra.KEY";
    private static final String EXTRA_PATH =
            "com.mivorio.dev476632.app481810.extra.PATH";

    private static final String ACTION_SET_ITEM =
            "com.mivorio.dev476632.app481810.AudioCache.action.SET_ITEM";
    private static final String ACTION_START =
            "com.mivorio.dev476632.app481810.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE =
            "com.mivorio.dev476632.app481810.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE =
            "com.mivorio.dev476632.app481810.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_DOWNLOAD =
            "com.mivorio.dev476632.app481810.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE =
            "com.mivorio.dev476632.app481810.AudioCache.action.DELETE";

    private static final String DOWNLOADER_ACTION_CANCEL =
            "com.mivorio.dev476632.app481810.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED =
            "com.mivorio.dev476632.app481810.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING =
            "com.mivorio.dev476632.app481810.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS =
            "com.mivorio.dev476632.app481810.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED =
            "com.mivorio.dev476632.app481810.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR =
            "com.mivorio.dev476632.app481810.FileDownloader.broadcast.ERROR";

    private static final String SAVER_BROADCAST_SAVED =
            "com.mivorio.dev476632.app481810.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED =
            "com.mivorio.dev476632.app481810.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR =
            "com.mivorio.dev476632.app481810.AudioCacheSaver.broadcast.ERROR";

    private static final String LOADER_BROADCAST_LOADED =
            "com.mivorio.dev476632.app481810.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND =
            "com.mivorio.dev476632.app481810.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED =
            "com.mivorio.dev476632.app481810.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR =
            "com.mivorio.dev476632.app481810.AudioCacheLoader.broadcast.ERROR";

    private static final String UPDATER_ACTION_SET_DOWNLOADED =
            "com.mivorio.dev476632.app481810.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED =
            "com.mivorio.dev476632.app481810.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED =
            "com.mivorio.dev476632.app481810.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR =
            "com.mivorio.dev476632.app481810.AudioCacheUpdater.broadcast.ERROR";

    private static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;

    private static final int MAXIMUM_ENTRIES = 1024;

    private static final String PREFERENCE_FILE = "AudioCacheService";

    static int getDefaultCacheSize() {
        return MAXIMUM_ENTRIES;
    }

    private Set<String> pendingDownloads;

    private AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener() {

            @Override
            public void onDeleted(String fileName, String key, boolean success) {
                // As for a file deleted on request: the key goes in EXTRA_FROM_URI and the file's
                // path in EXTRA_TO_PATH.
                if (success)
                    broadcastDeleted(key, fileName);
                else
                    broadcastErrorFor(
                            key,
                            getString(R.string.unable_to_delete_file, fileName));
            }

        };
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    LocalBroadcastManager broadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    /** The {@link NotificationManager} used for this {@link Service}. */
    private NotificationManager notificationManager;
    /** The {@link BroadcastReceiver} for changes to cache updates. */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /** The {@link NotificationCompat.Builder} used for the download notification. */
    private NotificationCompat.Builder notificationBuilder;
    /** The name of the current cache file. */
    private String currentFileName = "";
    /** The name of the cache file which is currently being saved. */
    private String savingFileName;
    /** The name of the cache file which needs to be loaded once the current save is
     * complete. */
    private String pendingFileName = "";
    /** The name of the cache file which is currently being loaded. */
    private String loadingFileName;
    /** The number of pending operations which need the {@link Service} to be run with a
     * {@link android.app.Notification} in the status bar (as a "foreground" {@link Service}). */
    private int foregroundCount;
    /** The time at which the cache was last changed. */
    private long lastChangeTime;
    /** The time at which the cache was last saved: when the save that last succeeded started. */
    private long lastSaveTime;
    /** The time at which the save under savingFileName started. */
    private long savingStartTime;

    private AudioCacheSource.StateListener statusListener =
            new AudioCacheSource.StateListener() {

                @Override
                public void onStateChanged(String path, final CacheItem.Status status) {
                    // Every state change advances lastChangeTime past lastSaveTime. That is what
                    // makes isChangedSinceSave, and so saveIfChanged, write the cache.
                    lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastStatusChange(path, status);
                    if (listener != null)
                        listener.onStateChanged(path, status);
                }

            };

    /** The {@link AudioCacheSource.StateListener} to notify of status updates. */
    private AudioCacheSource.StateListener listener;

    /** Stores references to all the {@link AudioCacheMap}s currently in use, by cache filename. */
    private static Map<String,AudioCacheMap> caches;

    private void startForegroundNotification(Notification note) {
        // foregroundCount counts the operations holding the foreground notification. Each
        // download, cancel or error event that counts as pending or active lowers it by one, and
        // stopForeground runs only when it reaches zero. Every call here needs a matching
        // decrement or the notification stays up.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, note);
    }

    /**
     * Sends a request to save the current cache, only if the cache has changed since it
     * was last saved.
     * @param context The context used to start the service if cache is {@code null}.
     * @param cache If not {@code null}, this is the {@link AudioCacheService} which will perform
     *     the request.
     */
    static void requestSave(final Context context, final AudioCacheService cache) {
        if (cache != null) {
            cache.saveIfChanged();
        } else {
            Intent saveIntent =
                    new Intent(
                        ACTION_SAVE_CACHE, null,
                            context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(saveIntent);
        }
    }

    /**
     * Stores a reference to the specified {@link AudioCacheMap} based on the cache filename, for
     * use in future, or removes the reference if the map is {@code null}.
     * @param cacheName The unique name used to identify the cache.
     * @param cache The {@link AudioCacheMap} which is currently in use.
     */
    public static void registerCache(
            String cacheName, AudioCacheMap cache) {
        // Null or empty names are ignored. A null map removes the entry instead of being stored,
        // because ConcurrentHashMap does not accept null values.
        if (cacheName != null && cacheName.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null)
                    caches.put(cacheName, cache);
                else
                    caches.remove(cacheName);
            }
        }
    }

    /**
     * Writes a "notfound_<name>" flag that preloadFile checks, so a file already merged or missing
     * is not loaded again. apply() writes asynchronously.
     */
    private static void markNotFound(final Context context, String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the {@link AudioCacheSaver} service to save the specified cache to disk.
     * @param filename The cache filename. May not be {@code null} or empty.
     * @param cache The {@link AudioCacheMap} to save to disk.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        // A request for the name already being saved is dropped until a saver result clears
        // savingFileName. Any other name replaces savingFileName, and from then on only results
        // for that newer name are acted on.
        if (filename != null && filename.length() > 0 &&
                cache != null && !filename.equals(savingFileName)) {

            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the file name, so the map is registered under that
            // name first. It can then be reached through getCache while the save runs.
            registerCache(filename, cache);
            saveIntent.putExtra(EXTRA_FILENAME, filename);
            savingFileName = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * If no map is registered under the name, a new empty map becomes current (the current map
     * with its entries when mergeExisting is set) and is registered before the disk load starts,
     * so lookups by name work during the load. If a map is registered, it is reused, and the
     * current entries are merged into it only when mergeExisting is set and it is a different
     * object.
     */
    private void switchToFile(String filename, boolean mergeExisting) {
        AudioCacheMap switchTo = getCache(filename);
        if (switchTo == null) {
            if (!mergeExisting || cacheMap == null)
                cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.stateListener = statusListener;
            registerCache(filename, cacheMap);
            loadFile(filename);
        } else {
            switchTo.deleteListener = deleteListener;
            switchTo.stateListener = statusListener;
            if (mergeExisting && cacheMap != null && switchTo != cacheMap)
                switchTo.merge(cacheMap);
            cacheMap = switchTo;
        }
        currentFileName = filename;
    }

    /**
     * Fetches a reference to an {@link AudioCacheMap} which is tied to the given cache filename.
     * @param cacheName The name used to identify the {@link AudioCacheMap}.
     * @return A reference to the specified {@link AudioCacheMap} instance, if found, or {@code null}
     *     if the specified name is null or empty, or if it cannot be found.
     */
    public static AudioCacheMap getCache(String cacheName) {
        return cacheName != null && cacheName.length() > 0 && caches != null ?
                caches.get(cacheName) : null;
    }

    /**
     * Saves the current cache to disk only if it has changed since the last save.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Sent instead of starting a download when the file for fromUri already exists on disk; the
     * entry is set to READY first.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Checks if the cache has changed since it was last saved.
     * @return {@code true} if the cache was changed after the last save; {@code false} otherwise.
     */
    private boolean isChangedSinceSave() {
        // Both times come from System.currentTimeMillis. lastSaveTime is set when a save result
        // for savingFileName arrives, to the time that save started.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts the {@link AudioCacheSaver} service to save the current cache under the given name.
     * @param filename The cache filename.
     */
    private void saveFile(final String filename) {
        startSaving(filename, cacheMap);
    }

    private void addPendingDownload(final String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    @Override
    public final int getProgress(final String uri) {
        // -1 means no cache map is present.
        if (cacheMap != null)
            return cacheMap.getProgress(uri);
        else
            return -1;
    }

    @SuppressWarnings("WeakerAccess")
    public final void setProgress(final String uri, final int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    @SuppressWarnings("unused")
    public final void setProgressAndState(final String uri, final int progress,
                                    final CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setProgressAndState(uri, progress, status);
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public final void setState(final String uri, final CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setState(uri, status);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Attempts to download the specified URL to the cache, unless it has already been cached.
     * @param fromUri The URI from which to download the file.
     * @param autoplay Passed on to the download as its autoplay flag.
     * @return {@code true} if the cache indicates that the file is in the cache, or if it has been
     *         queued for download; {@code false} if it cannot be downloaded or has failed in some
     *         other way.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public final boolean downloadFile(final String fromUri, final boolean autoplay) {
        return downloadFileWithOptions(fromUri, false, autoplay, null);
    }

    /**
     * Attempts to download the specified URL to the cache, unless it has already been cached.
     * @param fromUri The URI from which to download the file.
     * @param overwrite {@code true} if the method should attempt a download even if the file already
     *         exists within the cache; {@code false} if no download should result if the file exists.
     * @param streaming Passed on to the download as its autoplay flag.
     * @param autoplay If not {@code null}, sent when the download has completed with autoplay set.
     * @return {@code true} if the cache indicates that the file is in the cache, or if it has been
     *         queued for download; {@code false} if it cannot be downloaded or has failed in some
     *         other way.
     */
    @SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted"})
    public final boolean downloadFileWithOptions(final String fromUri, final boolean overwrite,
                                           final boolean streaming,
                                           PendingIntent autoplay) {
        // A URI that is already pending returns before startForegroundNotification. Repeat
        // requests therefore never add a second foreground count that a single completion could
        // not release.
        if (isPending(fromUri))
            return true;

        // Null or empty URIs, or no map, fall through to return false.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Determine if the item is already available in the cache.
            if (!overwrite && cacheMap.isAvailable(fromUri)) {
                final String path = cacheMap.getFilePath(fromUri);
                final File file = new File(path);
                if (file.exists()) {
                    cacheMap.setState(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if (CacheSettings.isCacheEnabled()) {
                // Create the cache directory if it does not exist, and download.
                cacheMap.setState(fromUri, CacheItem.Status.QUEUED);
                // mkdirs() returns false when the directory already exists, so its result is not
                // checked.
                new File(cacheMap.getDirectory()).mkdirs();
                String toPath = cacheMap.createFilePath(fromUri);
                // The target path is stored in the map before the downloader starts, so the
                // DOWNLOADING and PROGRESS broadcasts can be matched to this entry.
                cacheMap.setFilePath(fromUri, toPath);
                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, streaming);
                // The cache file name travels with the download. That is how the receiver tells
                // events for the current cache from those for another cache.
                downloadIntent.putExtra(AUDIO_CACHE_FILENAME, currentFileName);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplay != null)
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplay);
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        EXTRA_UNACCEPTABLE_MIME_TYPES,
                        unacceptable);

                Notification note = getNotificationBuilder().setContentText("").build();
                startForegroundNotification(note);
                this.startService(downloadIntent);
                // The URI is recorded only after the downloader was started. pendingDownloads is
                // created lazily and set back to null once empty.
                addPendingDownload(fromUri);
                return true;
            }
        }
        // Conditions for a download were not met.
        return false;
    }

    @Override
    public final CacheItem.Status getState(final String uri) {
        if (cacheMap != null)
            return cacheMap.getState(uri);
        else
            return CacheItem.Status.NONE;
    }

    @SuppressWarnings("unused")
    public final String getCacheDirectory() {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        else
            return "";
    }

    private void broadcastStatusChange(String path, CacheItem.Status status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_STATUS);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @SuppressWarnings("unused")
    public final void setKeepForever(final String uri, final boolean keepForever) {
        // keepForever is stored as the entry's downloaded flag.
        if (cacheMap != null)
            cacheMap.setDownloaded(uri, keepForever);
    }

    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        // A generic error with an empty file name, used when no message is available.
        broadcastIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void loadFile(final String filename) {
        // As with saving, a repeat request for the file already being loaded is dropped.
        // loadingFileName is cleared by the loader's LOADED (current file), CANCELLED,
        // FILE_NOT_FOUND and ERROR results.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(loadIntent);
            if (filename.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    final void broadcastErrorFor(String fileName, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastIntent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Requests that a cache file be loaded and merged into the in-memory cache, unless it was
     * previously marked as not found or is the current file.
     * @param filename The name of the cache file to load.
     */
    @SuppressWarnings("unused")
    public final void preloadFile(final String filename) {
        // filename must not be null; length() is called on it directly.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs =
                        getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // The current file is never preloaded with merge-and-delete, since that would delete
            // the file the cache is saved to.
            if (!notFound && !filename.equals(currentFileName)) {
                final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Sets the file which defines the in-memory cache's current file.
     * If {@code filename} is the same as the current file, the method returns immediately.
     * Otherwise, if a current file is set, its cache is registered and written to disk.
     * If the newly-set current file cannot be found among the registered caches, an attempt will
     * be made to load it from disk.
     * @param filename The name to set as the current cache filename.
     */
    public final void setCurrentFile(final String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                // The first file set while no current file exists adopts the entries gathered so
                // far by merging them in. Later switches save the old file under its own name and
                // do not carry its entries over.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // No current file yet: merge the current contents into the new file's cache.
                    switchToFile(filename, true);
                    return;
                }
                // Register the map.
                registerCache(currentFileName, cacheMap);
                // Save the cached contents.
                saveFile(currentFileName);
            }
            switchToFile(filename, false);
        }
    }

    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Cancels a pending download.
     * @param uri The file's URI.
     */
    public final void cancelDownload(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            final CacheItem.Status status = cacheMap.getState(uri);
            // Only queued or downloading entries are cancelled. The outcome comes back through the
            // downloader's CANCELLED broadcast, where the state and foreground count are updated.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent cancelIntent =
                        new Intent(
                            DOWNLOADER_ACTION_CANCEL, null,
                            getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, uri);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(AUDIO_CACHE_FILENAME, currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Deletes a saved file, and resets the corresponding {@link CacheItem} if it is in the cache.
     * @param uri The file URI.
     * @return {@code true} if the file is available in the cache and its deletion was handled;
     *     {@code false} otherwise.
     */
    @SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
    public final boolean deleteFile(final String uri) {
        // The return value is true whenever the entry is available and has a path, even though the
        // file deletion itself finishes later on the FileDeleteTask callback.
        if (cacheMap != null && uri != null && uri.length() > 0 && CacheSettings.isCacheEnabled()) {
            if (cacheMap != null && cacheMap.isAvailable(uri)) {
                final String path = cacheMap.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) {
                        // Try to delete the file.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                            @Override
                            public void onComplete(final boolean success) {
                                // On success the entry stays in the map but is marked not
                                // downloaded and READY, so it can be downloaded again.
                                if (success) {
                                    cacheMap.setDownloaded(uri, false);
                                    cacheMap.setState(uri, CacheItem.Status.READY);
                                    broadcastDeleted(uri, path);
                                } else
                                    broadcastErrorFor(
                                            uri,
                                            getString(R.string.unable_to_delete_file, path));
                            }

                        }).execute(path);
                    } else {
                        // The file doesn't exist.
                        cacheMap.setDownloaded(uri, false);
                        cacheMap.setState(uri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unused")
    public final CacheItem getItem(final String uri) {
        if (cacheMap != null)
            return cacheMap.getItem(uri);
        else
            return CacheItem.empty();
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public final boolean isInCache(final String uri) {
        if (cacheMap != null)
            return cacheMap.contains(uri);
        else
            return false;
    }

    @SuppressWarnings("unused")
    public final boolean isAvailable(final String uri) {
        if (cacheMap != null)
            return cacheMap.isAvailable(uri);
        else
            return false;
    }

    @SuppressWarnings("unused")
    public final String getFilePath(final String uri) {
        if (cacheMap != null)
            return cacheMap.getFilePath(uri);
        else
            return "";
    }

    public final String getTargetPath(final String uri) {
        if (cacheMap != null)
            return cacheMap.getTargetPath(uri);
        else
            return "";
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * {@link BroadcastReceiver} which receives updates on the progress of downloads, and updates
     * the cache accordingly.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME);
            // active means the event belongs to the current cache file. Events for other caches
            // are still applied when the URL is present in the current map.
            boolean active = filename != null && filename.equals(currentFileName);
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                // The download has started.
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (active || cacheMap.contains(url))) {
                    final String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setState(url, CacheItem.Status.DOWNLOADING);
                    // A download reported as started is tracked as pending even when it was not
                    // started through downloadFileWithOptions, so its completion is matched here.
                    if (!isPending(url))
                        addPendingDownload(url);
                    broadcastDownloading(url, path);
                }
            }
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                // The download has completed.
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (active || cacheMap.contains(url))) {
                    final String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setDownloaded(url, true);

                    cacheMap.setState(url, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore.
                            }
                        }
                    }

                    // Only downloads this service counted (active cache or still pending) release
                    // a foreground slot. When the count reaches zero it is clamped, so extra
                    // completion events cannot drive it negative, the cache is saved if it
                    // changed, and stopForeground(true) removes the shared notification.
                    boolean decrement = false;
                    if (active || isPending(url))
                        decrement = true;
                    pendingDownloadsRemoveIfPresent(url);
                    broadcastDownloaded(url, path);
                    if (decrement) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A completion for a cache other than the current file is handed to
                // AudioCacheUpdater. All of the downloader's extras are copied, including the
                // autoplay flag and intent, and the file name, key and path are set explicitly.
                // The updater's SAVED broadcast then fires autoplay and the downloaded broadcast.
                if (!active) {
                    // The update was in a different cache.
                    final String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() &&
                            path != null && !path.isEmpty()) {
                        Intent downloadIntent =
                                new Intent(
                                    UPDATER_ACTION_SET_DOWNLOADED, null,
                                        getApplicationContext(),
                                        AudioCacheUpdater.class);
                        if (intent != null)
                            downloadIntent.putExtras(intent.getExtras());
                        // A URL in the current map has had its autoplay sent above.
                        if (cacheMap.contains(url))
                            downloadIntent.removeExtra(EXTRA_AUTOPLAY);
                        downloadIntent.putExtra(AUDIO_CACHE_FILENAME, filename);
                        downloadIntent.putExtra(EXTRA_KEY, url);
                        downloadIntent.putExtra(EXTRA_PATH, path);
                        ContextCompat.startForegroundService(AudioCacheService.this, downloadIntent);
                    }
                }
            } else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                // Receives byte updates and shows the progress in the notification.
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (active || cacheMap.contains(url))) {
                    // Missing extras read as 0. The long byte counts are narrowed to int for
                    // setProgress, so counts above Integer.MAX_VALUE (about 2 GB) do not keep
                    // their value.
                    final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String name = "";
                    String fileName = intent.getStringExtra(EXTRA_TO_PATH);
                    if (fileName != null) {
                        name = fileName;
                        // Shows only the last path segment, split on '/' or else '\'. For example,
                        // "/data/cache/a.mp3" shows "a.mp3", and a name with no separator is shown
                        // whole.
                        int index = fileName.lastIndexOf('/');
                        if (index < 0)
                            index = fileName.lastIndexOf('\\');
                        if (index >= 0)
                            name = fileName.substring(index + 1);
                    }
                    // One builder is reused, so the text and progress set here persist into the
                    // next notification built from it. downloadFileWithOptions resets the text to
                    // empty. The same id as startForeground makes this update replace the
                    // foreground notification.
                    final Notification note = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, note);
                }
            }
            else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                // The download was cancelled.
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (active || cacheMap.contains(url))) {
                    cacheMap.setState(url, CacheItem.Status.CANCELLED);
                    boolean decrement = false;
                    if (active || isPending(url))
                        decrement = true;
                    if (decrement) {
                        pendingDownloadsRemoveIfPresent(url);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                // There was an error with the download.
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (active || cacheMap.contains(url))) {
                    cacheMap.setState(url, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A non-empty message is sent under EXTRA_FILE, while an empty one falls back
                    // to the generic error broadcast.
                    if (message != null && message.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ERROR);
                        broadcastIntent.addCategory(BROADCAST_CATEGORY);
                        broadcastIntent.putExtra(EXTRA_FILE, message);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else
                        broadcastError();
                    boolean decrement = false;
                    if (active || isPending(url))
                        decrement = true;
                    if (decrement) {
                        pendingDownloadsRemoveIfPresent(url);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }


    /**
     * {@link BroadcastReceiver} for the results of saving the cache data to disk.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                // The save was successful.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results are matched against savingFileName, so a result for an older or replaced
                // save is ignored. Clearing savingFileName lets the next startSaving for the same
                // name proceed. A file queued in pendingFileName is loaded only after the save
                // settles.
                if (filename != null && filename.equals(savingFileName)) {
                    // A change made while the save ran stays newer than this, so it is saved next.
                    lastSaveTime = savingStartTime;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(BROADCAST_CATEGORY);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                // The save was cancelled.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                // There was an error saving the cache.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * {@link BroadcastReceiver} for the results of loading the cached data from disk.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // Merge-and-delete folds a preloaded file into the current cache. The loaded
                    // map receives the current entries and becomes the current map, registered
                    // under the current file name. Its disk file is then deleted, flagged not
                    // found so preloadFile skips it, and dropped from the registry under its own
                    // name.
                    if (mergeAndDelete) {
                        boolean mergeCompleted = false;
                        if (fileName != null && fileName.length() > 0 &&
                                !fileName.equals(currentFileName)) {
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.stateListener = statusListener;
                                    if (cache != cacheMap && cacheMap != null)
                                        cache.merge(cacheMap);
                                    // Replace the current cache with the merged items,
                                    // then delete the loaded file.
                                    cacheMap = cache;

                                    // This registration must come before the removal below.
                                    // Otherwise the merged map would be reachable under no name.
                                    registerCache(currentFileName, cacheMap);
                                }
                                // The cache file lives in the app's private file storage, resolved
                                // by getFileStreamPath.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                        @Override
                                        public void onComplete(final boolean success) {
                                            // Nothing to do once the merged file is deleted.
                                        }

                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && caches != null)
                                    caches.remove(fileName);
                                mergeCompleted = true;
                            }
                        }
                        if (mergeCompleted) {
                            // Stamping the change time makes the next saveIfChanged write the
                            // merged entries under the current file name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            return;
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // By the time this LOADED result arrives, getCache returns whatever map is
                        // registered under the name. The in-memory entries are merged into it when
                        // it is a different object from the current one.
                        switchToFile(fileName, true);
                        // Clear the pendingFileName if it was set.
                        if (fileName.equals(pendingFileName))
                            pendingFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                // There was an error loading the cache.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete =
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }

    }

    /**
     * A {@link BroadcastReceiver} which registers for changes to the cache contents due to on-demand
     * file downloads, and updates the cache accordingly.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore.
                            }
                        }
                    }

                    boolean decrement = false;
                    // Only keys still pending in this service release a foreground slot. Others
                    // just rebroadcast the completion. Removal keeps the rule that
                    // pendingDownloads is null when empty.
                    if (isPending(key))
                        decrement = true;
                    if (decrement) {
                        // The event was originally instigated from downloading a file in the
                        // current cache.
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // The download was not pending in this service.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    // The event was originally instigated from downloading a file in the
                    // current cache
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    // Remove key from pendingDownloads, deleting the reference altogether if the set is empty.
    private void pendingDownloadsRemoveIfPresent(String key) {
        // Keeps the rule that pendingDownloads is null rather than empty, which isPending relies
        // on.
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Android methods.
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // From API 26, notifications need a channel. The id "audio_cache" must match the one used
        // in getNotificationBuilder. Low importance and no lights, vibration or badge keep
        // progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is replaced with a real map so the state listener below is attached
        // to an instance that can be changed.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cacheMap.stateListener = statusListener;

        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            // Outgoing broadcasts here add CATEGORY_DEFAULT as well. LocalBroadcastManager only
            // delivers intents whose categories all appear in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be in flight for a fresh receiver, so the guard in startSaving
                // starts clear.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Maps can outlive the service in the static registry. Clearing the listeners stops them
        // from calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.stateListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // ACTION_START only brings the service up; onCreate has already registered the receivers.
        if (action.equals(ACTION_START)) {
            // Nothing to do; starting the service is enough.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFileName != null &&
                    currentFileName.length() > 0)
                filename = currentFileName;
            // With EXTRA_ONLY_IF_CHANGED set, nothing is written unless a change came after the
            // last save. The file name defaults to the current file when the extra is missing or
            // empty.
            final boolean changedOnly = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!changedOnly || isChangedSinceSave())
                saveFile(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Loads the current file when no name is given; loadFile ignores an empty name.
            if ((filename == null || filename.length() == 0) && currentFileName != null &&
                    currentFileName.length() > 0)
                filename = currentFileName;
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Not handled.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadFileWithOptions(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteFile(fromUri);
        }
        // The service is not restarted with a null intent after the process is killed, so
        // onStartCommand always receives an intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;

    }

}
