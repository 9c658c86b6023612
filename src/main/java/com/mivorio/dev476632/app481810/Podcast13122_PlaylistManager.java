/*
 * Runs one playlist job per intent on the service's worker thread. onHandleIntent counts the job,
 * sets status and hands off to load, save or expand. Each of these ends by setting status again
 * and sending a local broadcast. The playlist passes only through the static pending field, so a
 * screen calls setPending before sending SAVE or EXPAND, and reads getPending once LOADED or
 * EXPANDED arrives. The counters let the main thread ask whether a job is under way, while status
 * tells how the last one ended.
 */
package com.mivorio.dev476632.app481810;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Keeps the podcast screen's playlist in a JSON file under getFilesDir(), one job per intent on
 * the IntentService worker thread:
 * <ul>
 * <li>LOAD reads FILENAME into the pending playlist and broadcasts PLAYLIST_LOADED. A missing
 * file, one whose playlist is older than MAX_AGE_MILLISECS (0 or less: no limit) or a damaged one
 * gives PLAYLIST_NOT_LOADED, on which the screen rebuilds the playlist.</li>
 * <li>SAVE writes the pending playlist to FILENAME and broadcasts PLAYLIST_SAVED.</li>
 * <li>EXPAND fills the pending playlist, a template without items, from the four parallel
 * resource arrays, saves it when SAVE_AFTER_EXPANDING is set and broadcasts
 * PLAYLIST_EXPANDED.</li>
 * </ul>
 * A failure broadcasts ERROR with the STATUS extra naming a PlaylistStatus. The playlist itself
 * never travels in an intent: it goes both ways through the static setPending / getPending.
 */
public class Podcast13122_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.mivorio.dev476632.app481810.Podcast13122.PlaylistManager";

    public static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    public static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

    /**
     * The extras use a different prefix from the actions and broadcasts, so senders must use these
     * constants rather than build names from getPrefix.
     */
    private static final String EXTRA = "com.mivorio.dev476632.app481810.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    /**
     * Read with a default of 0, which load treats as no age limit; a negative value also means no
     * limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
    /**
     * Read with a default of 0; getStringArray throws Resources.NotFoundException for an id that
     * names no array, and expand catches that as a failed expansion.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
    /**
     * Only EXPAND reads this flag; the save it triggers writes to the same FILENAME extra.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
    /**
     * Set only on ERROR broadcasts, to the constant's name(), which PlaylistStatus.valueOf turns
     * back into the enum.
     */
    public static final String EXTRA_STATUS = EXTRA + "STATUS";

    /**
     * The hand-off between the screens and this service.
     */
    private static volatile Playlist pending;
    /**
     * Volatile, so getStatus on the main thread sees the worker thread's latest write. While a job
     * runs it holds the job kind, and afterwards the job's outcome.
     */
    private static volatile PlaylistStatus status = PlaylistStatus.NONE;
    /**
     * Jobs being worked on, by kind. Touched by the worker thread, read by the main thread.
     */
    private static int loading;
    private static int expanding;
    private static int saving;

    /**
     * The builder of a running expansion; onDestroy cancels it.
     */
    private volatile Playlist.Builder builder;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Podcast13122_PlaylistManager() {
        super("Podcast13122_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * A LOAD request for filename with no age limit, as the audio service sends it to get the
     * playlist back.
     */
    public static Intent getIntent(Context context, String filename) {
        // Naming the component makes the intent explicit, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast13122_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    /**
     * Replaces the hand-off outright. A job already running keeps the playlist it read when it
     * started, and a later successful load or expand overwrites this one.
     */
    public static void setPending(Playlist playlist) {
        pending = playlist;
    }

    public static Playlist getPending() {
        return pending;
    }

    /**
     * True while a load or an expansion is under way: its broadcast brings the playlist, so the
     * screen needs to start nothing.
     */
    public static synchronized boolean isReady(Context context) {
        // Synchronized like count, so it reads the counter values the worker thread wrote; the
        // context argument is not used.
        return loading > 0 || expanding > 0;
    }

    public static synchronized boolean isExpanding(Context context) {
        return expanding > 0;
    }

    public static synchronized boolean isSaving(Context context) {
        return saving > 0;
    }

    /**
     * Not synchronized: status is volatile, so a plain read gives the current value.
     */
    public static PlaylistStatus getStatus(Context context) {
        return status;
    }

    /**
     * Adds delta to the counter for that job kind and ignores any other status. onHandleIntent
     * calls it with +1 before a job and -1 in a finally block, so a job that throws still brings
     * its counter back down.
     */
    private static synchronized void count(PlaylistStatus job, int delta) {
        if (job == PlaylistStatus.LOADING) {
            loading += delta;
        } else if (job == PlaylistStatus.EXPANDING) {
            expanding += delta;
        } else if (job == PlaylistStatus.SAVING) {
            saving += delta;
        }
    }

    @Override
    public void onDestroy() {
        // Copies the volatile field once, so the null check and the write act on the same builder.
        // Setting CANCELLED makes expand's item loop stop at its next check on the worker thread.
        Playlist.Builder running = builder;
        if (running != null) {
            running.state = Playlist.Builder.State.CANCELLED;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped with no count, status change or broadcast.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // Read for every action and may be null; load treats null as a missing file and save
        // treats it as an error.
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        PlaylistStatus job;
        if (ACTION_LOAD.equals(action)) {
            job = PlaylistStatus.LOADING;
        } else if (ACTION_SAVE.equals(action)) {
            job = PlaylistStatus.SAVING;
        } else if (ACTION_EXPAND.equals(action)) {
            job = PlaylistStatus.EXPANDING;
        } else {
            // An unknown action returns before counting or touching status, so it sends no
            // broadcast.
            return;
        }
        count(job, 1);
        try {
            status = job;
            if (job == PlaylistStatus.LOADING) {
                // Without MAX_AGE_MILLISECS the default of 0 turns the age check off.
                load(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0L));
            } else if (job == PlaylistStatus.SAVING) {
                // Saves whatever pending holds when this job runs, which may differ from what was
                // pending when SAVE was sent.
                save(pending, filename);
            } else {
                expand(intent, filename);
            }
        } finally {
            count(job, -1);
        }
    }

    private void load(String filename, long maxAge) {
        // A null filename takes the same path as a file that does not exist.
        File file = filename != null ? new File(getFilesDir(), filename) : null;
        if (file == null || !file.exists()) {
            status = PlaylistStatus.NOT_LOADED;
            broadcast(BROADCAST_PLAYLIST_NOT_LOADED, null);
            return;
        }
        Playlist playlist;
        try {
            playlist = Playlist.fromJson(new JSONObject(readFile(file)));
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // A damaged file is rebuilt like a missing one.
            status = PlaylistStatus.ERROR_LOADING;
            broadcast(BROADCAST_PLAYLIST_NOT_LOADED, null);
            return;
        }
        // Age is measured from the timestamp stored in the file. For example, with maxAge 86400000
        // (one day), a playlist stamped 25 hours ago gives 90000000 > 86400000 and is not loaded,
        // while one stamped 23 hours ago loads.
        if (maxAge > 0 && System.currentTimeMillis() - playlist.timestamp > maxAge) {
            status = PlaylistStatus.NOT_LOADED;
            broadcast(BROADCAST_PLAYLIST_NOT_LOADED, null);
            return;
        }
        // pending is set before the broadcast, so a receiver of PLAYLIST_LOADED finds the new
        // playlist in getPending.
        pending = playlist;
        status = PlaylistStatus.LOADED;
        broadcast(BROADCAST_PLAYLIST_LOADED, null);
    }

    private void save(Playlist playlist, String filename) {
        // A missing playlist or filename is reported as ERROR_SAVING and nothing is written.
        if (playlist == null || filename == null) {
            status = PlaylistStatus.ERROR_SAVING;
            broadcast(BROADCAST_ERROR, PlaylistStatus.ERROR_SAVING);
            return;
        }
        try {
            // The whole JSON text is encoded before the file is opened, so a JSONException from
            // toJson leaves any existing file untouched.
            byte[] bytes = playlist.toJson().toString().getBytes(StandardCharsets.UTF_8);
            // FileOutputStream truncates an existing file, so the old contents are replaced, not
            // appended to.
            OutputStream out = new FileOutputStream(new File(getFilesDir(), filename));
            try {
                out.write(bytes);
            } finally {
                // Closing in finally releases the file even when write throws; that IOException
                // then reaches the catch below.
                out.close();
            }
        } catch (IOException | JSONException e) {
            status = PlaylistStatus.ERROR_SAVING;
            broadcast(BROADCAST_ERROR, PlaylistStatus.ERROR_SAVING);
            return;
        }
        status = PlaylistStatus.SAVED;
        broadcast(BROADCAST_PLAYLIST_SAVED, null);
    }

    /**
     * Builds the items from the resource arrays the intent names into a copy of the pending
     * template. The arrays are parallel; arrays of different lengths, a missing array or a type
     * naming no AudioItem.Type fail the expansion.
     */
    private void expand(Intent intent, String filename) {
        // Read once into a local, so a setPending from another thread during the expansion cannot
        // change the template being used.
        Playlist template = pending;
        // Stays null unless every step succeeds. Null is the single signal for the error broadcast
        // below, and it covers a missing template, unequal array lengths and caught exceptions.
        Playlist expanded = null;
        if (template != null) {
            // Takes the template's settings but not its items, which come from the resource
            // arrays.
            Playlist.Builder playlistBuilder = new Playlist.Builder(this);
            playlistBuilder.id = template.id;
            playlistBuilder.title = template.title;
            playlistBuilder.episodeClassName = template.episodeClassName;
            playlistBuilder.source = template.source;
            playlistBuilder.folder = template.folder;
            playlistBuilder.order = template.order;
            playlistBuilder.repeat = template.repeatMode;
            playlistBuilder.state = Playlist.Builder.State.RUNNING;
            // Published only once the builder is set up, so onDestroy can cancel it; the finally
            // block clears it again.
            builder = playlistBuilder;
            try {
                Resources resources = getResources();
                String[] files = resources.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
                String[] titles = resources.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
                String[] descriptions = resources.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
                String[] types = resources.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
                // Example: 5 files, 5 titles, 5 descriptions and 4 types skip this block. expanded
                // then stays null and ERROR is broadcast.
                if (files.length == titles.length && files.length == descriptions.length
                        && files.length == types.length) {
                    playlistBuilder.items = new ArrayList<AudioItem>(files.length);
                    // Cancellation is checked before each item, so a cancelled run stops early
                    // with the items built so far.
                    for (int i = 0; i < files.length && playlistBuilder.state != Playlist.Builder.State.CANCELLED; i++) {
                        AudioItem.Builder itemBuilder = new AudioItem.Builder();
                        itemBuilder.uri = files[i];
                        itemBuilder.title = titles[i];
                        itemBuilder.description = descriptions[i];
                        // valueOf needs the exact constant name and throws
                        // IllegalArgumentException for anything else, which the catch turns into a
                        // failed expansion.
                        itemBuilder.type = AudioItem.Type.valueOf(types[i]);
                        playlistBuilder.items.add(itemBuilder.build());
                    }
                    playlistBuilder.timestamp = System.currentTimeMillis();
                    // A cancelled builder keeps its CANCELLED state when build is called.
                    if (playlistBuilder.state != Playlist.Builder.State.CANCELLED) {
                        playlistBuilder.state = Playlist.Builder.State.COMPLETE;
                    }
                    expanded = playlistBuilder.build();
                }
            } catch (Resources.NotFoundException | IllegalArgumentException e) {
                expanded = null;
            } finally {
                builder = null;
            }
        }
        if (expanded == null) {
            status = PlaylistStatus.ERROR_EXPANDING;
            broadcast(BROADCAST_ERROR, PlaylistStatus.ERROR_EXPANDING);
            return;
        }
        // pending is replaced before the optional save and the broadcast, so both work on the
        // expanded playlist.
        pending = expanded;
        status = PlaylistStatus.EXPANDED;
        // The save sends its own SAVED or ERROR broadcast before EXPANDED goes out. It also leaves
        // status at SAVED or ERROR_SAVING instead of EXPANDED.
        if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
            save(expanded, filename);
        }
        broadcast(BROADCAST_PLAYLIST_EXPANDED, null);
    }

    /**
     * Reads the whole file into a buffer sized from its length. It loops because read may return
     * fewer bytes than asked, and if the file ends early only the bytes actually read are decoded
     * as UTF-8.
     */
    private static String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(bytes, 0, read, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private void broadcast(String action, PlaylistStatus errorStatus) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only ERROR broadcasts carry STATUS; every other caller passes null.
        if (errorStatus != null) {
            intent.putExtra(EXTRA_STATUS, errorStatus.name());
        }
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
