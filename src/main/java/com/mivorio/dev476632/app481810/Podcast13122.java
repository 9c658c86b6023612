/*
 * Shows a podcast playlist in a RecyclerView, plays it through a bound AudioService and downloads
 * episodes through a bound AudioCacheService. onCreate either asks Podcast13122_PlaylistManager to
 * load the saved playlist file or builds a playlist from four parallel resource arrays. onStart
 * binds both services and registers four local broadcast receivers, and onStop undoes all of it.
 * The service connections, the receivers and the background CacheSyncTask all read and replace the
 * shared playlist, audioService and audioCacheService fields, and CacheSyncTask matches each
 * item's cache state to the files on external storage and to what the service is playing.
 * Context-menu groups map to play, pause, stop, rewind, download, delete, share and ringtone
 * actions; ringtone actions pass a write-settings check and then a storage-permission check before
 * SetRingtoneService is started.
 */
package com.mivorio.dev476632.app481810;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Activity for one podcast list; it passes itself to PlaylistAdapter three times, as click
 * listener, item listener and context-menu listener, so row taps and long presses come back
 * through onClick, openEpisode and populateContextMenu.
 */
public class Podcast13122 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener
{
    /**
     * Static, so it is shared by every instance of this activity; when false, populateContextMenu
     * leaves out both download entries (groups 11 and 12).
     */
    private static boolean downloadEnabled = true;

    /**
     * Shared helper used only by isParentReachable, which asks it with the key "material".
     */
    private static MivorioActivity.ParentHelper activityHelper = new MivorioActivity.ParentHelper();

    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy; binding is asynchronous,
     * so almost every method checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound is true once cacheConnection has connected; cacheBindRequested is true from the
     * moment onStart calls bindService, so a second onStart does not bind twice while the first
     * bind is pending. onStop clears both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Filled by cacheConnection and set to null in onStop after unbinding; the adapter, context
     * menu and CacheSyncTask all read it.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the most recent task started by startCacheSync; onStop cancels whichever task this
     * field holds.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its text views
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Keys in the activity's own getPreferences file, written by saveState; STATE_LIST_INDEX is
     * also read back by restoreScrollPosition.
     */
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static final String STATE_LIST_INDEX = "listIndex";

    /**
     * Ids for the managed dialogs; showDialog creates each one once through onCreateDialog and
     * refreshes it through onPrepareDialog on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys that carry the track-info dialog's contents and scroll offset across activity
     * recreation; onSaveInstanceState writes them and onCreate reads them.
     */
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Current contents of the track-info dialog, filled by showTrackInfo and restored in onCreate;
     * onPrepareDialog hides every section whose text is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched; set by context group 6, consumed by onPrepareDialog,
     * and saved as a Parcelable so the fetch starts again after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running info task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo when the result arrives.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Volatile, so a write from a background thread is seen by the main thread; hasNewStatus
     * compares stream URIs against it and the bundle keeps it across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when a saved playlist file exists; gates the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once the service and playlist are both ready; onCreate sets
     * it false and each auto-play path resets it.
     */
    private boolean startOnReady;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause; onCreate declares a
     * local of the same name, so this field is not what onCreate reads.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view becomes a ProgressBar while the playlist is expanding;
     * null when the menu has not been built or the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh spinner requested before the menu existed; onCreateOptionsMenu starts
     * the spinner when this is true, and the bundle keeps it.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh item stays in the options menu; true when a saved playlist
     * exists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is meant to be visible; its OK button and cancel clear it,
     * and onCreate restores it from the bundle.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list; it can be replaced by the service's own instance when both
     * describe the same list, or by a playlist the manager has just loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Only cleared here, when the cache service disconnects.
     */
    private StateAwareCache cacheSource;

    /**
     * Views looked up lazily with findViewById and set back to null in onStop, so each start looks
     * them up in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private int toolbarColor;
    private String statusText;

    /**
     * Resource id of the app's name, filled in onCreate while still -1; share falls back to a
     * "listening to" text built from this name when no track text is available.
     */
    int defaultLabel = -1;

    /**
     * Ringtone kind (PERMISSION_RINGTONE, _NOTIFICATION or _ALARM) and playlist index remembered
     * across the permission dialogs and the system settings screen; -1 in both means nothing is
     * pending.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    /**
     * Read from PodcastPreferences in onStart; the intents and service hand-offs in this class
     * pass the literal player type 2 rather than this value.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by setRepeatMode, so rapid repeat-mode taps replace the text of the showing
     * toast instead of queueing new ones.
     */
    private Toast toast = null;

    private int statusFlags = -536870913;
    private int statusMask = -536870913;

    /**
     * Same pattern as the cache flags: bound after onServiceConnected, requested from the
     * bindService call on; onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Gate context-menu groups 1 to 3 (ringtone, notification, alarm); each starts false, and
     * while false the matching group is accepted but does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled gates the share entry (group 4) in the context menu and its handler;
     * showShareAction decides whether the toolbar share item is shown or removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Flipped by each blinkTimer tick; starting false means the first tick hides the current-time
     * view.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler created with the activity, so posted runnables run on the thread that constructed
     * it; showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent; it is played
     * once, by refreshPlaylistAdapter or audioConnection, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Used both as permission request codes and as pendingPermissionGroup values;
     * onRequestPermissionsResult maps each back to a RingtoneManager type.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult recognizes the return by
     * it.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Bundle keys for UI state; STATE_START_PROGRESS_WHEN_READY stores refreshAnimating and
     * STATE_GETTING_TRACK_INFO stores pendingTrack.
     */
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";

    /**
     * Once bound, adopts the service's playlist when it describes the same list, hands our
     * playlist to the service when the service has none, and then plays a pending auto-play track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The service is reached through the binder's service.get(); the playlist block below
            // still checks audioService for null before use.
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.service.get();

            serviceBound = true;

            refreshPlayerViews();

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service that already has a non-empty playlist keeps it; only when that
                // playlist isSameAs ours does the activity switch to the service's instance, so
                // both share one current index and playback state.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        // refreshCacheViews returns true, so this asks for a reload.
                        audioService.requestReload(refreshCacheViews());
                        refreshCacheViews();

                        // The adapter must show the service's instance too, or the rows would show
                        // the old object's current item and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.requestReload(refreshCacheViews());
                }

                refreshCacheViews();
                // The cache sync needs both playlist and cache service; starting it here covers
                // the case where the cache connected first.
                startCacheSync();

                // An explicit auto-play index wins over startOnReady; both are reset so the track
                // starts only once even if the service reconnects.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startOnReady = false;
                } else if (startOnReady) {
                    playTrack(0);
                    startOnReady = false;
                }
            }

            // The menu is rebuilt because the goto-current-track item depends on audioService and
            // its playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference, and serviceBindRequested
            // stays set, so onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Once bound, selects the cache files, refreshes the reload state of a service playing this
     * playlist, and gives the adapter the cache so rows can show download state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioCacheService = (AudioCacheService) binder.service.get();

            cacheBound = true;

            // Sets the shared cache file as current and preloads this podcast's own file; onStart
            // repeats these two calls when the cache is already bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast13122_cache.dat");

            refreshCacheViews();

            // Only when the service is playing this same playlist is it asked to reload.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.requestReload(true);
            }

            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setCache(audioCacheService);
            }

            // Starts a sync now that the cache exists; the task does nothing while either playlist
            // or cache is null.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // audioCacheService itself is not cleared here; onStop clears it after unbinding.
            cacheBound = false;
            cacheSource = null;
            refreshCacheViews();
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setCache(null);
            }
        }
    };

    /**
     * Blink tick: shows or hides the current-time view according to blinkVisible and then flips
     * it, so successive ticks alternate hidden and shown.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed-time text from the service's position and reposts itself
     * every 1000 ms only while the service is playing, so the loop ends on its own at pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the seek bar still gets -1,
                    // which a SeekBar clamps to its minimum, and the time reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar nothing is updated here and the runnable is not reposted.
                refreshPlayerViews();
            }
        }
    };

    /**
     * Wraps buildPlayIntent in a service PendingIntent; the caller passes a fresh id as request
     * code, so each call gets its own PendingIntent instead of matching an existing one with
     * different extras.
     */
    static PendingIntent playPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int id) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, id, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the
     * playlist's episode class as playlist id, the manager prefix and an optional title, plus a
     * nested PendingIntent that starts the playlist manager on this podcast's playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev476632.app481810.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev476632.app481810.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev476632.app481810.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev476632.app481810.extra.PLAYLIST_ID", playlist.episodeClassName);
        }
        intent.putExtra("com.mivorio.dev476632.app481810.extra.PLAYLIST_MANAGER_PREFIX", Podcast13122_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev476632.app481810.extra.TITLE", title);
        }
        Intent loadIntent = Podcast13122_PlaylistManager.getIntent(context, "Podcast13122_playlist.json");
        // The nested intent gets its own request code from IdGenerator, so it does not collide
        // with the outer PendingIntent.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev476632.app481810.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Builds the share text: the title, then album, artist and a formatted date in brackets when
     * present, then the URI, all wrapped in the listening_to string. Example: title "Intro", album
     * "Show", artist "Host", no year gives "Intro (Show, Host) " followed by the URI. With no
     * title only the URI is used; with neither, the string resource gets an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String uri = item.uri;
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                title = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The year field is parsed into a Date and shown as an abbreviated
                            // date, not a bare year.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title += ")";
                }
                // item.title is non-empty on this branch, so a space always separates the text
                // from the URI.
                if (title.length() > 0) {
                    title += " ";
                }
                title += uri;
            } else {
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Second step of setting a sound: needs external-storage write permission. It remembers group
     * and item, then either explains and asks, asks directly, or, when already granted, calls
     * setAsRingtone at once. The answer to a request arrives in onRequestPermissionsResult, which
     * reads the remembered item.
     */
    private void saveWithPermission(int group, int id) {
        pendingPermissionGroup = group;
        pendingPermissionItem = id;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it
                DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The group doubles as request code so onRequestPermissionsResult
                                // can pick the ringtone type from it.
                                ActivityCompat.requestPermissions(Podcast13122.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Any answer other than OK, including the negative button, drops the
                            // pending request.
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), selectListener, cancelListener);
            } else {
                // Without a rationale to show, the system dialog is requested directly with the
                // group as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        } else {
            // OK to save (already have permission)
            switch (group) {
                case PERMISSION_RINGTONE:
                    setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setAsRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request finished synchronously, so nothing stays pending.
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this podcast's playlist file, passing maxAge
     * through unchanged; the outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev476632.app481810.Podcast13122.PlaylistManager.action.LOAD", null, this, Podcast13122_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app481810.PlaylistManager.extra.FILENAME", "Podcast13122_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app481810.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields from an item and optional stream data and shows the info dialog.
     * It clears the task and pending track first so onSaveInstanceState no longer saves the fetch,
     * then posts the dialog work to the handler so it runs on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        this.pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds it again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText = "";
                    // StreamInfo.empty() is compared by identity; the empty instance means no
                    // stream data, so only the item title is shown.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: title "Live" with description "Talk" gives "Live", a blank
                        // line, then "Talk", using the platform line separator.
                        trackInfoTitle = (info.getDescription().length() > 0) ? (item.title + newline + newline + info.getDescription()) : item.title;
                        // Five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        shoutcastText = ((info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Blank artist, album and year make onPrepareDialog hide those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top; only recreation restores a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and to the local playlist, stores its enum name under
     * REPEAT_MODE in a named private preferences file with a synchronous commit, and shows message
     * as a toast when it is non-empty.
     */
    private void setRepeatMode(Playlist.Repeat repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev476632.app481810.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // Created once with empty text and reused; setText replaces the text of the toast
            // currently shown.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns false and changes no view.
     */
    private static boolean refreshPlayerViews() {
        return false;
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URI passes. onPrepareDialog uses it to choose a remote fetch or empty stream data.
     */
    private boolean hasNewStatus(String description) {
        return description != null
                && !description.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound: explains, then opens the system write-settings screen for
     * this package with request code 50; onActivityResult re-checks the permission and continues
     * into saveWithPermission.
     */
    private void requestWriteSettingsPermission(int group, int id) {
        pendingPermissionGroup = group;
        pendingPermissionItem = id;
        DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev476632.app481810"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), selectListener, cancelListener);
    }

    /**
     * Hands a loaded playlist to the service while keeping the service's place. If the service has
     * a playlist that differs from the activity's and describes another list, nothing changes. If
     * it describes the same list, the service's current item is located in the loaded copy and
     * made current there. The service's playback state is copied over before the loaded playlist
     * replaces the service's.
     */
    private void mergeLoadedPlaylist(Playlist loaded) {
        if (audioService == null || loaded == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            Playlist current = playlist;
            boolean unchanged = true;
            // The same instance counts as unchanged; otherwise ten fields are compared with
            // null-aware equality, and a null current playlist counts as changed.
            if (current != servicePlaylist) {
                unchanged = current != null
                        && ObjectUtils.equal(servicePlaylist.title, current.title)
                        && ObjectUtils.equal(servicePlaylist.episodeClassName, current.episodeClassName)
                        && ObjectUtils.equal(servicePlaylist.source, current.source)
                        && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                        && ObjectUtils.equal(servicePlaylist.order, current.order)
                        && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)
                        && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                        && ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                        && ObjectUtils.equal(servicePlaylist.items, current.items)
                        && ObjectUtils.equal(servicePlaylist.id, current.id);
            }
            if (!unchanged) {
                // A changed playlist that is not the same list as the service's is left out
                // entirely, including the setPlaylist below.
                if (!servicePlaylist.isSameAs(loaded)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                // The service's own index is kept when it points at the item being played;
                // otherwise that item is searched for in the loaded copy. Example: service index
                // -1 but playing item X, which sits at position 5 of the loaded list, gives index
                // 5.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // Find the item the service is playing in the loaded playlist
                        index = -1;
                        if (loaded.items != null) {
                            for (int i = 0, size = loaded.items.size(); i < size; i++) {
                                if (currentItem.equals(loaded.items.get(i))) {
                                    index = i;
                                    break;
                                }
                            }
                        }
                        // If no item is equal, a match by URI is tried.
                        if (index == -1) {
                            index = loaded.indexOf(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index of -1 or one outside the loaded list leaves its current index
                // unchanged.
                if (loaded.isValidIndex(index)) {
                    loaded.setCurrentIndex(index);
                }
            }
            loaded.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(loaded);
        audioService.playerType = 2;
    }

    /**
     * Shows a status or error message in the track-title view and keeps it in statusText so
     * onSaveInstanceState can restore it.
     */
    private void showStatusText(String status) {
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Returns false and changes no view.
     */
    private static boolean refreshNowPlaying() {
        return false;
    }

    /**
     * Makes track id current and, when both the adapter's item and the service exist, hands the
     * playlist to the service and starts PLAY with the track index plus a SEEK_TO of the cached
     * progress when it is at least 0. Without the service only the playlist's current index moves.
     */
    private void playTrack(int id) {
        if (playlist != null) {
            playlist.setCurrentIndex(id);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(id);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.requestReload(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev476632.app481810.extra.TRACK_INDEX", id);
            if (audioCacheService != null) {
                int position = audioCacheService.getProgress(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev476632.app481810.extra.SEEK_TO", position);
                }
            }
            startService(intent);

            // Cleared so the next status text looks the title view up again.
            trackTitleView = null;

            // Binding with the same intent lets the activity follow the service it just started
            // when it was not bound yet.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and a valid index exist,
     * that the item is not a live stream and that a phone-type ringtone is possible, and shows a
     * toast for each failure; otherwise it starts SetRingtoneService with the item, folder and
     * type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev476632.app481810.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev476632.app481810.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev476632.app481810.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true and changes no view; callers pass its result to requestReload, so those calls
     * ask for a reload.
     */
    private static boolean refreshCacheViews() {
        return true;
    }

    /**
     * PlaylistManagerReceiver applies this to each loaded or expanded playlist, so such a playlist
     * starts with repeat OFF whatever REPEAT_MODE holds.
     */
    private static Playlist.Repeat getRepeatMode() {
        return Playlist.Repeat.OFF;
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private static boolean refreshPlaylistViews() {
        return false;
    }

    private static String getEventName() {
        // Lower-cases the word, so the result is "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources: it stores an empty pending playlist with this
     * podcast's id, order, repeat OFF and episode class, then asks the manager to EXPAND it from
     * the four resource arrays and save it afterwards. The result arrives as PLAYLIST_EXPANDED,
     * which stops the spinner started here.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app481810.Podcast13122.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast13122_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Podcast13122/podcast_playlist_0";
        builder.source = Playlist.Source.MANUAL;
        builder.order = getPlaybackOrder();
        builder.repeat = Playlist.Repeat.OFF;
        builder.episodeClassName = "com.mivorio.dev476632.app481810.Podcast13122_Episode";
        // The pending playlist is set before startService, so the manager finds it when it handles
        // the intent.
        Podcast13122_PlaylistManager.setPending(builder.build());
        intent.putExtra("com.mivorio.dev476632.app481810.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast13122_track_files);
        intent.putExtra("com.mivorio.dev476632.app481810.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast13122_track_titles);
        intent.putExtra("com.mivorio.dev476632.app481810.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast13122_track_descriptions);
        intent.putExtra("com.mivorio.dev476632.app481810.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast13122_track_types);
        intent.putExtra("com.mivorio.dev476632.app481810.PlaylistManager.extra.FILENAME", "Podcast13122_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app481810.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the playlist and, when bound,
     * the cache; then restores the saved scroll position and handles any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        // Without both playlist and service the auto-play request stays pending for
        // audioConnection to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The track starts only when the service is buffering, or is paused on a different
                // playlist; a service paused on this playlist keeps its place and the request is
                // dropped.
                if (audioService.isBuffering() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!startOnReady) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isBuffering() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            startOnReady = false;
        }
    }

    /**
     * Returns the order used for new and loaded playlists; with order starting at SEQUENTIAL, that
     * is the value returned.
     */
    private Playlist.Order getPlaybackOrder() {
        Playlist.Order order = Playlist.Order.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            } else {
                order = Playlist.Order.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Scrolls to the index saved by saveState, or to the top when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row, falling back to 0 when no row is fully visible, and
     * when a playlist exists its playback state name and current index; commit writes
     * synchronously. Called from onPause and before a refresh.
     */
    private void saveState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(STATE_LIST_INDEX, listIndex);
                if (playlist != null) {
                    editor.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service exists and holds a playlist that isSameAs the activity's;
     * receivers and the transport buttons use it to decide whether service actions apply.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below API 23 (M) the write-settings permission is granted at install, so only M and later
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * An AsyncTask can execute only once, so each sync creates a new task; any earlier task is not
     * cancelled here.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * A missing TelephonyManager is treated as having phone hardware; only PHONE_TYPE_NONE counts
     * as no phone.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            return (type != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    /**
     * Only the writable MEDIA_MOUNTED state counts, unlike CacheSyncTask, which also accepts
     * read-only storage because it only checks that files exist.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, its action view becomes a ProgressBar and refreshAnimating is
     * cleared; without it, refreshAnimating is set so onCreateOptionsMenu starts the spinner once
     * the menu exists.
     */
    private void startRefreshAnimation() {
        boolean startRefresh = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            startRefresh = false;
        }
        refreshAnimating = startRefresh;
    }

    /**
     * Removing the action view brings back the plain refresh icon.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Stores the current playlist as pending and asks the manager to write it to this podcast's
     * playlist file; the resulting PLAYLIST_SAVED broadcast is received but changes nothing.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev476632.app481810.Podcast13122.PlaylistManager.action.SAVE", null, this, Podcast13122_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app481810.PlaylistManager.extra.FILENAME", "Podcast13122_playlist.json");
        Podcast13122_PlaylistManager.setPending(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for a row; negative positions are ignored. CLEAR_TOP brings an
     * existing episode activity forward, the playlist travels through the manager's static pending
     * slot, and the start itself is handed to AdManager.show as a StartActivityAction.
     */
    @Override
    public final void openEpisode(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast13122_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast13122_PlaylistManager.setPending(playlist);

        AdManager.show(this, new StartActivityAction(this, intent));
    }

    /**
     * Builds a row's context menu with the playlist index as item id and the action as group: 11
     * download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop,
     * 18 rewind, 19 delete, 4 share. An index the playlist rejects gives an empty menu.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int id) {
        if (playlist == null || !playlist.isValidIndex(id)) {
            return;
        }

        AudioItem item = playlist.getItem(id);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Every entry except share needs the cache service.
        if (audioCacheService != null) {
            // The row is playing only when the service holds this playlist and this row is its
            // current item.
            boolean playing = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id));

            // Remote streamable items not yet in the cache get download-oriented entries; local or
            // cached items get the play-oriented entries below.
            if (item != null && item.isStreamable() && !item.isLocal() && !audioCacheService.isAvailable(item.uri)) {
                if (downloadEnabled) {
                    CacheItem.Status state;
                    // Downloads are offered only when the item is not queued, downloading,
                    // downloaded or playing; download-and-play is also hidden while the item is
                    // streaming.
                    if (audioCacheService != null && (state = audioCacheService.getState(item.uri)) != CacheItem.Status.QUEUED
                            && state != CacheItem.Status.DOWNLOADING && state != CacheItem.Status.DOWNLOADED
                            && state != CacheItem.Status.PLAYING) {
                        if (audioCacheService.getState(item.uri) != CacheItem.Status.STREAMING) {
                            menu.add(11, id, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, id, 0, R.string.audio_context_menu_download);
                    }
                }
                if (audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, id, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.Status streamState;
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                if (audioCacheService != null && (streamState = audioCacheService.getState(item.uri)) != CacheItem.Status.STREAMING
                        && streamState != CacheItem.Status.DOWNLOADING && streamState != CacheItem.Status.DOWNLOADED
                        && streamState != CacheItem.Status.PLAYING) {
                    menu.add(14, id, 0, R.string.audio_context_menu_stream);
                }
                if (playing && audioService.isPlaying()) {
                    menu.add(16, id, 0, R.string.audio_context_menu_pause);
                }
                // Rewind appears for the playing row when the service position is past 0, and for
                // any other row when the cache holds progress past 0.
                if (playing && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, id, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // For cached or local items, pause and stop follow the playlist's stored playback
                // state rather than the service's live state.
                AudioService.PlaybackState state = playlist.playbackState;
                if (!playing || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, id, 0, R.string.audio_context_menu_play);
                }
                if (playing) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, id, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, id, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                }
                // Delete only appears when the cache reports the file as available.
                if (item != null && audioCacheService.isAvailable(item.uri)) {
                    menu.add(19, id, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(4, id, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast13122_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen: when permission is now granted and a request is
     * pending, it continues into the storage-permission step; otherwise the pending request is
     * dropped. Every result is passed on to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    saveWithPermission(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play, pause and stop go to the service and do nothing while it is
     * unbound. Previous and next go to the service only when it is playing this playlist;
     * otherwise they move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets the activity's playlist before PLAY, and the track index
                // defaults to 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev476632.app481810.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev476632.app481810.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return;
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.indicator_shuffle) {
            Playlist.Order prevOrder;
            Playlist.Order nextOrder;
            String message = null;

            prevOrder = getPlaybackOrder();
            if (prevOrder == Playlist.Order.SHUFFLE) {
                nextOrder = Playlist.Order.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            } else {
                nextOrder = Playlist.Order.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.Repeat nextRepeat;
            String message = null;

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
            // there is no playlist. Example: ONE_TRACK becomes ALL_TRACKS with the
            // repeating_all_songs toast.
            Playlist.Repeat prevRepeat = playlist != null ? playlist.repeatMode : Playlist.Repeat.OFF;
            switch (prevRepeat) {
                case OFF:
                    nextRepeat = Playlist.Repeat.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(nextRepeat, message);
                    break;
                case ONE_TRACK:
                    nextRepeat = Playlist.Repeat.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(nextRepeat, message);
                    break;
                case ALL_TRACKS:
                    nextRepeat = Playlist.Repeat.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(nextRepeat, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the action chosen in the context menu: the group from populateContextMenu picks the
     * action and the item id is the playlist index. An item id of -1 and unknown groups go to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }

        boolean handled = true;

        int group = menuItem.getGroupId();
        switch (group) {
            case 1:
                // Ringtone-type groups first need the system write-settings permission and then
                // storage permission; each step continues into the next through
                // saveWithPermission, onActivityResult or onRequestPermissionsResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(PERMISSION_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE, id);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(PERMISSION_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION, id);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(PERMISSION_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_ALARM, id);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    String playing = null;
                    int error = 0;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            playing = buildNowPlayingText(item);
                            // Falls back to a text naming the app when the built text is empty.
                            if (playing.length() == 0) {
                                playing = getString(R.string.listening_to, AppName.getString(this, defaultLabel));
                            }
                        } else {
                            error = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        error = R.string.error_no_playlist;
                    }

                    Intent intent = null;
                    if (error != 0) {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    } else if (playing != null) {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, playing);
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isStreamable() && !item.source.isLive()) {
                        int nextId = IdGenerator.next();
                        // Each download gets a fresh request code, so its play PendingIntent is
                        // not merged with another download's.
                        PendingIntent pendingPlay = playPendingIntent(this, playlist, id, item.title, nextId);
                        if (pendingPlay != null) {
                            // With the cache bound the download is requested directly; otherwise
                            // the cache service is started with a DOWNLOAD intent carrying the
                            // same URI and auto-play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFileWithOptions(item.uri, false, true, pendingPlay);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev476632.app481810.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev476632.app481810.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev476632.app481810.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev476632.app481810.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isStreamable() && !item.source.isLive()) {
                        if (audioCacheService != null) {
                            // Same as group 11 but without auto-play.
                            audioCacheService.downloadFile(item.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev476632.app481810.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app481810.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev476632.app481810.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Stream and play share one path; playTrack sends the cached progress as the seek
                // position.
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
            case 17:
                // Pause and stop act only on the row that is the service's current item in this
                // playlist.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                    audioService.playerType = 2;
                    audioService.requestReload(true);
                    if (group == 16) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    } else if (group == 17) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    // For the playing row the service seeks to 0 and the saved progress is zeroed;
                    // for any other row only the saved progress is zeroed, which needs the bound
                    // cache. Rows are redrawn whenever something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.playerType = 2;
                        audioService.requestReload(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(id);
                            audioCacheService.setProgress(uri, 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        String uri = playlist.getUri(id);
                        audioCacheService.setProgress(uri, 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev476632.app481810.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev476632.app481810.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        // Only records the item and shows the progress dialog; onPrepareDialog
                        // starts the actual fetch.
                        pendingTrack = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                handled = false;
                break;
        }

        if (handled) {
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Builds the list, restores dialog and refresh state from the bundle, reads the auto-play
     * index from the launch intent, and then either asks the manager to load the saved playlist or
     * builds one from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast13122_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultLabel == -1) {
            defaultLabel = AppName.getResourceId(this);
        }

        // Local flag, true when recreation finds the track-info dialog open or a fetch pending; it
        // makes the load below pass a max age of 0 instead of one day.
        boolean configChanging = false;

        if (savedInstanceState != null) {
            configChanging = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = configChanging;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

            pendingTrack = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                configChanging = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                showStatusText(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent customIntent = getIntent();
        if (customIntent != null) {
            autoPlayTrack = customIntent.getIntExtra("AutoPlayTrack", -1);
            customIntent.getBooleanExtra("fromNotification", false);
        }

        startOnReady = false;

        // When the manager reports it is not ready, a saved file is loaded asynchronously; without
        // one the playlist is built here from resources.
        if (!Podcast13122_PlaylistManager.isReady(this)) {
            playlistExpandable = Playlist.hasSaved(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // DAY_IN_MILLIS is 86,400,000 ms.
                loadPlaylist(!showingTrackInfo && !configChanging ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // There is no playlist file so build the playlist from the resources.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Podcast13122/podcast_playlist_0";
                builder.state = Playlist.Builder.State.RUNNING;

                Resources resources = getResources();

                String[] files = resources.getStringArray(R.array.Podcast13122_track_files);
                String[] titles = resources.getStringArray(R.array.Podcast13122_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Podcast13122_track_descriptions);
                String[] types = resources.getStringArray(R.array.Podcast13122_track_types);

                builder.items = null;
                builder.state = Playlist.Builder.State.RUNNING;

                buildItems:
                {
                    // The four arrays must all exist and have equal length; otherwise items stays
                    // null but timestamp and COMPLETE are still set. Example: three files, three
                    // titles and two descriptions give a playlist with null items.
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length
                            && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<AudioItem>(files.length);
                        for (int i = 0, s = files.length; i < s; i++) {
                            if (builder.state == Playlist.Builder.State.CANCELLED) {
                                // Leaving the labeled block skips the timestamp and COMPLETE
                                // state.
                                break buildItems;
                            }

                            String uri = files[i];
                            // Enum valueOf throws IllegalArgumentException when the resource
                            // string is not the name of an AudioItem.Type constant.
                            AudioItem.Type type = AudioItem.Type.valueOf(types[i]);

                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = uri;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;

                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }

                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.COMPLETE;
                }
                builder.source = Playlist.Source.MANUAL;
                builder.order = getPlaybackOrder();
                builder.repeat = Playlist.Repeat.OFF;
                builder.episodeClassName = "com.mivorio.dev476632.app481810.Podcast13122_Episode";
                playlist = builder.build();
                // A playlist built here is shown at once; loaded playlists are shown later by
                // PlaylistManagerReceiver.
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is ready: on a fresh start the refresh action is shown when a saved file
            // exists, and a spinner runs while the manager is still expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSaved(this);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast13122_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates each managed dialog once; onPrepareDialog refills it on each show. The info dialog's
     * OK and cancel clear showingTrackInfo; cancelling the progress dialog cancels the running
     * task and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this);
                adb.setTitle(R.string.track_info_dialog_title);
                dialog = adb.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; cancelling with no task leaves
                        // pendingTrack as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is forced into the toolbar with an icon or removed; the refresh item is kept
     * only when needRefreshAction, and a spinner deferred by startRefreshAnimation starts now that
     * refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info task and drops references; the service bindings themselves are released in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Options menu actions. The shuffle items and any unknown item go to super; repeat items need
     * a playlist; refresh saves the scroll position before re-expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                boolean started = false;
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();
                    // The episode screen opens only when the service plays this playlist and it
                    // has a current item; otherwise a toast says there is no current track.
                    if (samePlaylist && position != -1) {
                        Intent intent = new Intent(this, Podcast13122_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", position);
                        Podcast13122_PlaylistManager.setPending(playlist);
                        startActivity(intent);
                        started = true;
                    }
                }
                if (!started) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on: {
                Playlist.Order order = Playlist.Order.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.Order order = Playlist.Order.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.refresh:
                saveState();
                reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.share:
                String message = "";
                // Share prefers the service's now-playing title, unless it is the no_track string,
                // followed by the playing item's URI; otherwise the playlist's current item is
                // described. Example: title "Morning" gives the listening_to text for "Morning", a
                // space, then the URI.
                if (audioService != null && audioService.hasNowPlaying()) {
                    String title = audioService.getNowPlayingTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppName.getString(this, defaultLabel));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The list position and player state are saved each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveState();
        this.configChanging = false;
    }

    /**
     * Track info: fills five sections and hides each whose text is null or empty. Progress dialog:
     * starts the fetch for pendingTrack, which is remote for live items and local for assets and
     * other streams.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title falls back to the track_has_no_title string.
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView desc = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (desc != null) {
                        desc.setText(trackInfoDescription);
                        desc.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // scrollTo is posted so it runs after the newly set text has been laid
                            // out; an immediate scroll could be cut short by a view not yet
                            // measured.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (desc != null) {
                        desc.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem track = pendingTrack;
            if (track != null) {
                // Live items are fetched remotely only when hasNewStatus accepts the URI;
                // otherwise the dialog opens at once with empty stream data.
                if (track.source.isLive()) {
                    if (hasNewStatus(track.uri)) {
                        pendingTrack = track;
                        RemoteInfoListener listener = new RemoteInfoListener(this, track);
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { track.uri });
                    } else {
                        showTrackInfo(track, StreamInfo.empty());
                    }
                } else {
                    pendingTrack = track;
                    LocalInfoListener listener = new LocalInfoListener(this, track);
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = track.uri;
                            String folder = playlist.folder;
                            // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; a
                            // null or empty folder leaves the URI as it is.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new ErrorPostRunnable(this, track));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { track.uri });
                    }
                }
            } else {
                // Shown without a pending track, as after recreation, the dialog is cleared
                // through ClearTrackInfoRunnable.
                if (handler != null) {
                    handler.post(new ClearTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Goto-current-track is visible only when the service plays this playlist and it has a current
     * index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                visible = playlist.isSameAs(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                if (!visible || position == -1) {
                    visible = false;
                }
            }
            gotoCurrentItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone group; on grant the remembered item is set as that sound.
     * The pending request is cleared in every case, including denial and codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Only a file-backed playlist is refreshed: EXPANDED status re-expands from resources, SAVED
     * status reloads the file with a one-day max age, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (!playlistExpandable) {
            return;
        }

        AdManager.refresh();

        PlaylistStatus status = Podcast13122_PlaylistManager.getStatus(this);

        if (status == PlaylistStatus.EXPANDED) {
            reloadPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change; onPause clears
        // the mark.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch, dialog contents, refresh state and status text. The scroll offset
     * is read from the live dialog and saved only while it is showing; otherwise onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
        }

        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, refreshAnimating);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        seekBar = findViewById(R.id.seek_bar);

        // The audio service is only bound, not started, here; playTrack and the transport buttons
        // start it.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app481810.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app481810.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; when already bound, only the cache files are selected again.
            Intent intent = new Intent("com.mivorio.dev476632.app481810.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast13122_cache.dat");
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so start and stop pairs never register one twice.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app481810.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app481810.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev476632.app481810.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev476632.app481810.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev476632.app481810.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app481810.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app481810.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app481810.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev476632.app481810.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev476632.app481810.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev476632.app481810.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev476632.app481810.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app481810.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev476632.app481810.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app481810.Podcast13122.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev476632.app481810.Podcast13122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev476632.app481810.Podcast13122.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev476632.app481810.Podcast13122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev476632.app481810.Podcast13122.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves a file-backed playlist unless a save is already running, cancels the sync, unbinds
     * both services, unregisters every receiver and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast13122_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is given up too, so that onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The adapter drops its cache reference before the cache service is unbound and the field
        // nulled.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        // The cache is asked to save before its binding is released.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        // -1 means no color was produced, so the previous toolbar color is kept.
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev476632.app481810.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev476632.app481810.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the shown one,
     * NOT_LOADED falls back to rebuilding from resources, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app481810.Podcast13122.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service takes the new playlist only
                // when it has none or is holding the old one.
                boolean play = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.Repeat repeat = getRepeatMode();
                Playlist.Order order = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast13122_PlaylistManager.getPending();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.order = order;
                    // The loaded playlist first inherits the service's position, then is shown and
                    // saved back to the file.
                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    refreshPlaylistViews();
                    refreshPlayerViews();
                    refreshCacheViews();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev476632.app481810.Podcast13122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The file could not be loaded, so the playlist is expanded from resources
                // instead.
                reloadPlaylist();
            } else if ("com.mivorio.dev476632.app481810.Podcast13122.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean play = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.Repeat repeat = getRepeatMode();
                Playlist.Order order = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast13122_PlaylistManager.getPending();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.order = order;
                    // Unlike LOADED, no save follows here; reloadPlaylist asked the manager to
                    // save after expanding.
                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    refreshCacheViews();
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager has no pending playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev476632.app481810.Podcast13122.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev476632.app481810.Podcast13122.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev476632.app481810.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the rows in step with the cache: status changes redraw, a deleted file in this
     * playlist shows a toast, a reload of either cache file re-runs the sync, and error messages
     * are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCacheViews();
            String action = intent.getAction();

            if ("com.mivorio.dev476632.app481810.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app481810.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev476632.app481810.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app481810.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            } else if ("com.mivorio.dev476632.app481810.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app481810.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int index = playlist.indexOf(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast13122.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev476632.app481810.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app481810.extra.FILENAME");
                // Only the two files this activity selected trigger a new sync.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast13122_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev476632.app481810.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev476632.app481810.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev476632.app481810.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast13122.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist; then state changes
     * redraw the rows, position changes move the seek bar and time text, and errors appear in the
     * title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev476632.app481810.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev476632.app481810.extra.STATE");
                intent.getIntExtra("com.mivorio.dev476632.app481810.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev476632.app481810.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev476632.app481810.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(progress));
                    }
                } else {
                    refreshPlayerViews();
                }
            } else if ("com.mivorio.dev476632.app481810.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                refreshNowPlaying();
            } else if ("com.mivorio.dev476632.app481810.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev476632.app481810.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev476632.app481810.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatusText(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on storage
     * and with the service's current item, and returns whether any entry changed; onPostExecute
     * redraws the rows when one did.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updated = false;

            // Field values are captured once, so a playlist or cache replaced during the run does
            // not affect this pass.
            Playlist playlistSnapshot = playlist;
            AudioCacheService cache = audioCacheService;
            if (playlistSnapshot != null && cache != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage is enough, because the files are only checked for existence.
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                boolean autoDownload = CacheSettings.isAutoDownload();

                if (audioService != null) {
                    boolean samePlaylist = playlistSnapshot.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, the comparison uses
                    // AudioItem.empty(), so no item counts as current.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlistSnapshot.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlistSnapshot.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.uri;
                        boolean currentPlaying = item.isSameAs(currentItem);

                        if (cache.isInCache(itemUri)) {
                            CacheItem ci = cache.getItem(itemUri);
                            // A kept file that is missing, or cannot be checked because storage is
                            // unavailable, loses its keep flag.
                            if (ci.keepForever) {
                                boolean foundFile = false;
                                if (externalStorageAvailable) {
                                    if (cache != null && ci.path != null && ci.path.length() > 0) {
                                        File file = new File(cache.getFilePath(itemUri));
                                        foundFile = file.exists();
                                    }
                                }
                                if (!foundFile) {
                                    updated = true;
                                    cache.setKeepForever(itemUri, false);
                                }
                            } else if (ci.status == CacheItem.Status.DOWNLOADED) {
                                boolean keep = false;
                                if (externalStorageAvailable) {
                                    if (cache != null && ci.path != null && ci.path.length() > 0) {
                                        File file = new File(cache.getFilePath(itemUri));
                                        keep = file.exists();
                                    }
                                }
                                updated = true;
                                if (keep) {
                                    cache.setKeepForever(itemUri, true);
                                } else {
                                    cache.setState(itemUri, CacheItem.Status.NONE);
                                }
                            }
                            CacheItem.Status status = ci.status;
                            // With auto-download on, queued items that are streamable and not live
                            // start downloading.
                            if (autoDownload && status == CacheItem.Status.QUEUED) {
                                if (item.isStreamable() && !item.source.isLive()) {
                                    cache.downloadFile(item.uri, false);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)) {
                                if (!samePlaylist || !currentPlaying) {
                                    updated = true;
                                    cache.setState(itemUri, CacheItem.Status.STOPPED);
                                }
                            }
                        }

                        // The current item's entry mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and unchanged when stopped. This runs even
                        // for items not in the cache.
                        if (samePlaylist && currentPlaying) {
                            if (audioService.isPlaying()) {
                                updated = true;
                                if (audioService.isStreaming()) {
                                    cache.setState(itemUri, CacheItem.Status.STREAMING);
                                } else {
                                    cache.setState(itemUri, CacheItem.Status.PLAYING);
                                }
                            } else if (audioService.isPaused()) {
                                updated = true;
                                cache.setState(itemUri, CacheItem.Status.PAUSED);
                            }
                        }
                    }
                } else {
                    // Without the service, only the keep and downloaded checks run.
                    int count = playlistSnapshot.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem entry = playlistSnapshot.getItem(i);
                        if (entry == null) {
                            continue;
                        }

                        String playlistUri = entry.uri;

                        if (!cache.isInCache(playlistUri)) {
                            continue;
                        }

                        CacheItem cacheItem = cache.getItem(playlistUri);
                        if (cacheItem.keepForever) {
                            boolean foundFile = false;
                            if (externalStorageAvailable) {
                                if (cache != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                                    File file = new File(cache.getFilePath(playlistUri));
                                    foundFile = file.exists();
                                }
                            }
                            if (!foundFile) {
                                updated = true;
                                cache.setKeepForever(playlistUri, false);
                            }
                        } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                            boolean keep = false;
                            if (externalStorageAvailable) {
                                if (cache != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                                    File file = new File(cache.getFilePath(playlistUri));
                                    keep = file.exists();
                                }
                            }
                            if (keep) {
                                updated = true;
                                cache.setKeepForever(playlistUri, true);
                            } else {
                                updated = true;
                                cache.setState(playlistUri, CacheItem.Status.NONE);
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            boolean wasCancelled = isCancelled();
            if (!wasCancelled && updated) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
