/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage through
 * local broadcasts that carry the request's extras. onStartCommand runs on the main thread and
 * acts on cancel requests at once; every intent is then queued for onHandleIntent, which checks
 * the extras and calls downloadFile. downloadFile holds a Wi-Fi lock, opens the connection through
 * DownloadUtils and streams into the file, while DownloadProgressListener sends progress
 * broadcasts and can tell DownloadUtils to stop. The volatile fields pass the current request's
 * URI, timestamp, listener and cancel flag between the main thread and the worker.
 */
package com.mivorio.dev476632.app481810;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Broadcast sent after a file has been downloaded.
     *
     */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev476632.app481810."
            + "FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev476632.app481810."
            + "FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev476632.app481810."
            + "FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev476632.app481810."
            + "FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev476632.app481810."
            + "FileDownloader.broadcast.PROGRESS";
    /**
     * Action that cancels the current download.
     *
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev476632.app481810."
            + "FileDownloader.action.CANCEL";
    /**
     * Target file path.
     *
     */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev476632.app481810"
            + ".extra.TO_PATH";
    /**
     * Source URI of the download.
     *
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev476632.app481810"
            + ".extra.FROM_URI";
    /**
     * Value of the HTTP Accept header.
     *
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev476632.app481810"
            + ".extra.ACCEPT_HEADER";
    /**
     * Downloads whose content type is in this list fail with an error.
     *
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev476632.app481810" + ".extra.UNACCEPTABLE_MIME_TYPES";

    public static final String EXTRA_OVERWRITE = "com.mivorio.dev476632.app481810"
            + ".extra.OVERWRITE";

    /**
     * Total size of the download in bytes.
     *
     */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev476632.app481810"
            + ".extra.TOTAL_BYTES";

    /**
     * Number of bytes downloaded so far.
     *
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev476632.app481810"
            + ".extra.PROGRESS_BYTES";

    /**
     * The error message
     *
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev476632.app481810"
            + ".extra.ERROR_MESSAGE";

    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev476632.app481810"
            + ".extra.TIMESTAMP";

    /**
     * Set in onCreate; every send method uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * The listener of the download in progress, kept here so a cancel or onDestroy on another
     * thread can flag it.
     */
    volatile DownloadProgressListener progressListener;
    /**
     * Set by a matching cancel or by onDestroy and never cleared in this class; onHandleIntent
     * reads it after downloadFile returns to choose between the downloaded and cancelled
     * broadcasts.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request onHandleIntent last started, which onStartCommand matches
     * cancel requests against.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file written, or the existing file when overwrite is off and the file already
     * exists. Returns null for a missing URL or path, or after an I/O failure, which first sends
     * an error broadcast. An IllegalArgumentException from an unguessable file name is not caught
     * here.
     */
    private File downloadFile(String fromUrl, String toPath, String acceptHeader,
                              Collection<String> rejectedMimeTypes, boolean overwrite,
                              Intent originalIntent) {
        if (fromUrl == null || toPath == null)
            return null;

        File target = new File(toPath);
        File outputFile;
        // A directory target gets a file name guessed from the URL by URLUtil; any other path is
        // used as the file itself.
        if (target.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUrl, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            outputFile = new File(target, fileName);
        } else {
            outputFile = target;
        }

        // When overwrite is false and the file exists, no connection is made and the existing file
        // is returned.
        if (overwrite || !outputFile.exists()) {

            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiManager.WifiLock lock = manager.createWifiLock(
                    WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {
                if (lock != null) {
                    // Not reference-counted, so the single release in finally frees it however
                    // many acquires ran; a failed acquire is only logged and the download goes on
                    // without the lock.
                    lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        ex.printStackTrace();
                    }
                }
                String path = outputFile.getAbsolutePath();
                sendDownloadingBroadcast(fromUrl, path, originalIntent);

                // Published through the field before the connection opens, so a cancel arriving
                // mid-download reaches this listener; the copied intent supplies the extras for
                // progress broadcasts.
                progressListener = new DownloadProgressListener(fromUrl, new Intent(originalIntent));
                DownloadProgressListener listener = progressListener;
                if (fromUrl == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = DownloadUtils.openConnection(fromUrl, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // FileNotFoundException is an IOException, so a rejected content type ends in
                    // the catch below, which sends an error broadcast and returns null.
                    if (rejectedMimeTypes != null && DownloadUtils.hasContentType(connection, rejectedMimeTypes)) {
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    DownloadUtils.download(connection, outputFile, listener);
                }

            } catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast(fromUrl, e.getMessage(), originalIntent);
                return null;
            } finally {
                // Checks isHeld because the acquire may have failed.
                if (lock != null && lock.isHeld()) {
                    lock.release();
                }
            }
        }

        return outputFile;
    }

    /**
     * Cancelled and error broadcasts copy the request's extras with putExtras(Intent), while the
     * others copy getExtras(); in every sender the extras put afterwards replace request extras of
     * the same name.
     */
    private void sendCancelledBroadcast(String fromUrl, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUrl);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadingBroadcast(String fromUrl, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUrl);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUrl, String details, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUrl);
        intent.putExtra(EXTRA_ERROR_MESSAGE, details);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the listener so a download still running on the worker stops
        // at its next progress check.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        // A cancel was dealt with in onStartCommand; it leaves the last request's fields be.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        // Missing extras default to overwriting and to a timestamp of 0, which onStartCommand
        // treats as matching any cancel.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        ArrayList<String> rejectedMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        if (sourceUri != null && toPath != null) {
            File downloaded = downloadFile(sourceUri, toPath, acceptHeader, rejectedMimeTypes, overwrite, intent);
            // A cancel wins over the result, so even a finished download then gets a cancelled
            // broadcast. A null result without a cancel sends nothing here, since downloadFile has
            // already sent the error broadcast for an I/O failure.
            if (!cancelled) {
                if (downloaded != null) {
                    sendDownloadedBroadcast(sourceUri, downloaded.getAbsolutePath(), intent);
                }
            } else {
                sendCancelledBroadcast(sourceUri, intent);
            }
        } else {
            // Reached when the source URI or the target path extra is absent.
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String intentSourceUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long intentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel without a URI stops whatever is running. Otherwise it needs a
                    // non-empty URI equal to the current one, and it must not be older than the
                    // current request unless either timestamp is 0. Example: with the current
                    // request stamped 100, a cancel stamped 90 is ignored, while one stamped 100
                    // or 120 cancels.
                    boolean canProceed = intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp;
                    if (intentSourceUri == null
                            || intentSourceUri.length() > 0 && intentSourceUri.equals(sourceUri) && canProceed) {
                        cancelled = true;
                        if (progressListener != null)
                            progressListener.cancelled = true;
                        sendCancelledBroadcast(sourceUri, intent);
                        // stopSelf without a start id ends the service, which leads to onDestroy.
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, including a cancel, is still passed to IntentService, which queues it for
        // onHandleIntent (where a cancel is skipped) and stops once the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendDownloadedBroadcast(String fromUrl, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUrl);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final class DownloadProgressListener implements DownloadUtils.ProgressCallback {
        volatile boolean cancelled;
        private String sourceUri;
        private Intent requestIntent;
        private long totalBytes;

        DownloadProgressListener(String uri, Intent requestIntent) {
            this.sourceUri = uri;
            this.requestIntent = requestIntent;
        }

        /**
         * Five percent of the total size, but at least 2097152 bytes. A total of 100,000,000 gives
         * 5,000,000; a total of 10,000,000 gives 2097152, and so does an unset total of 0.
         */
        public final int getChunkSize() {
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        /**
         * DownloadUtils calls this with the bytes so far; it broadcasts progress only while not
         * cancelled and returns the flag set by onStartCommand or onDestroy.
         */
        public final boolean shouldCancel(long progressBytes) {
            if (!cancelled)
                FileDownloader.this.updateProgress(this.sourceUri, this.totalBytes, progressBytes, this.requestIntent);
            return cancelled;
        }

        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Sends the request's extras plus the URI, the bytes so far and the total; the total stays 0
     * until DownloadUtils calls setTotalBytes.
     */
    private void updateProgress(String fromUrl, long totalBytes, long progressBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUrl);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
