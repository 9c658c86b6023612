/*
 * onHandleIntent reads the item, folder and type, calls setSound and always sends one broadcast:
 * RINGTONE_SET when setSound returns true, ERROR otherwise, exceptions included. setSound picks
 * the shared folder from the type and opens the source through open. It fills the MediaStore
 * values and stores the file by one of two paths chosen by SDK level. Finally it makes the new uri
 * the default sound for that type. copy closes both streams it is given.
 */
package com.mivorio.dev476632.app481810;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets an episode as the ringtone, notification sound or alarm, one intent at a time on the
 * worker thread: the episode (a bundled asset, a local file or a file on a web server) is copied
 * to the shared Ringtones, Notifications or Alarms folder, entered into the MediaStore and made
 * the default sound of its type. Reports RINGTONE_SET, or ERROR when any step fails, as a local
 * broadcast carrying RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev476632.app481810.SetRingtoneService.AUDIO_ITEM";
    /** Folder a bundled asset's uri is relative to; may be null or empty. */
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev476632.app481810.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev476632.app481810.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev476632.app481810.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev476632.app481810.SetRingtoneService.ERROR";

    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the type defaults to TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Starts as ERROR and changes only on success, so an exception and a false result both
        // report ERROR.
        String action = BROADCAST_ERROR;
        try {
            if (item != null && item.uri != null && setSound(item, folder, type)) {
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            // Exceptions are only printed; the broadcast below still goes out.
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        // The type is sent back with either outcome, which lets a receiver tell which sound the
        // result concerns.
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * False when the type is unknown or the MediaStore takes no entry.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Any type other than the three RingtoneManager constants returns false before anything is
        // opened.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        // The episode is opened first, so a missing one leaves no entry behind.
        InputStream in = open(item, folder);
        // The file name and the MIME lookup both come from the uri's last path segment; an
        // extension MimeTypeMap does not know falls back to audio/mpeg below.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Exactly one of the three flags is true, matching the type chosen above.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri soundUri;
        // On Q and later the MediaStore creates the file at RELATIVE_PATH. Earlier releases write
        // the file directly and record its path in DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Shared storage is written through the MediaStore: the entry first, then its file.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (soundUri == null) {
                // The source is closed here because copy, which would close it, is not reached.
                in.close();
                return false;
            }
            // copy closes both the source and the MediaStore output stream.
            copy(in, getContentResolver().openOutputStream(soundUri));
        } else {
            // The file first, then an entry naming its path.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // An existing folder is left as it is; one that cannot be made surfaces when
            // FileOutputStream fails to open the file.
            dir.mkdirs();
            File file = new File(dir, name);
            // FileOutputStream truncates an existing file of the same name, so it is overwritten.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // SIZE is read after copy has closed the file, so it is the full copied length.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            // getContentUriForPath picks the internal or external audio table from the path.
            soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (soundUri == null) {
                return false;
            }
        }
        // Reached only with a non-null entry uri, which becomes the default sound of the chosen
        // type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // Whatever is neither an asset nor local is opened as a URL.
        if (item.isAsset()) {
            String uri = item.uri;
            // Example: folder "podcast" and uri "ep1.mp3" open the asset "podcast/ep1.mp3"; a null
            // or empty folder opens "ep1.mp3".
            if (folder != null && !"".equals(folder)) {
                uri = folder + "/" + uri;
            }
            return getAssets().open(uri);
        }
        if (item.isLocal()) {
            String path = Uri.parse(item.uri).getPath();
            // A file uri gives its path; when parsing yields none, the uri string itself is tried
            // as a path.
            return new FileInputStream(path != null ? path : item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // A non-200 answer throws IOException, which onHandleIntent turns into an ERROR broadcast.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * Copies to end of stream in 8 KB chunks and closes both streams in finally, even when a read
     * or write fails.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
