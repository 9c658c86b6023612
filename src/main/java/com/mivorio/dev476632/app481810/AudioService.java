/*
 * Plays a playlist through one MediaPlayer at a time. onStartCommand sends each action to play,
 * pause, stop or skip. play may first wait for a playlist load through loadPlaylist. playItem
 * builds a fresh player, picks the source from the bound audio cache or the item's uri, and
 * prepares it asynchronously. The prepared, completion, seek and error listeners then take over.
 * Every state change goes through setState, which mirrors the state into the playlist and starts
 * or ends the once-a-second position broadcasts. saveProgress must run before releasePlayer,
 * because it reads the position from the live player.
 */
package com.mivorio.dev476632.app481810;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Screens bind to it to hand over their playlist and read the
 * player's state, and start it with the actions from get*Action() to play, pause, stop and skip.
 * Every change goes out as a local broadcast: STATE_CHANGED, POSITION_CHANGED (each second while
 * playing and after a seek), NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
 *
 * An episode the audio cache holds is played from its file, any other from its uri. A paused or
 * stopped episode's position is kept in the cache, which the screen sends back as SEEK_TO when the
 * episode is played again.
 */
public class AudioService extends Service {
    /**
     * Preparing lasts from prepareAsync until onPrepared; setState copies whichever value is set
     * into playlist.playbackState as well.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Screens get these strings from the get*Action methods, and onStartCommand matches them; an
     * intent with any other action still updates playerType but does nothing else.
     */
    private static final String ACTION_PLAY = "com.mivorio.dev476632.app481810.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev476632.app481810.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev476632.app481810.audio.action.STOP";
    private static final String ACTION_PREV = "com.mivorio.dev476632.app481810.audio.action.PREV";
    private static final String ACTION_NEXT = "com.mivorio.dev476632.app481810.audio.action.NEXT";

    /**
     * The first group is read from play requests; STATE, SEEK_POSITION and ERROR_MESSAGE are only
     * written onto outgoing broadcasts.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev476632.app481810.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev476632.app481810.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev476632.app481810.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev476632.app481810.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev476632.app481810.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev476632.app481810.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_SEEK_TO = "com.mivorio.dev476632.app481810.extra.SEEK_TO";
    private static final String EXTRA_STATE = "com.mivorio.dev476632.app481810.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev476632.app481810.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev476632.app481810.extra.ERROR_MESSAGE";

    /**
     * All of these go out through broadcast(), which adds CATEGORY_DEFAULT, so a receiver's
     * IntentFilter must list that category to match them.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev476632.app481810.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev476632.app481810.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev476632.app481810.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev476632.app481810.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev476632.app481810.broadcast.ERROR";

    /**
     * Used only as the action of the intent that binds AudioCacheService in onCreate.
     */
    private static final String CACHE_ACTION_START = "com.mivorio.dev476632.app481810.AudioCache.action.START";

    /**
     * The player type of the last request, sent back with STATE_CHANGED.
     */
    public int playerType;

    /**
     * Set by a screen through setPlaylist or by the PLAYLIST_LOADED receiver; while it is null,
     * play broadcasts an error and skip does nothing.
     */
    private Playlist playlist;
    /**
     * playItem creates a new instance for every item and releasePlayer nulls it, so null means no
     * track is loaded.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The item the player is on; it stays after a stop, so the screen still knows which it was.
     */
    private AudioItem currentItem;
    /**
     * Null when nothing is playing or paused.
     */
    private String nowPlayingTitle;
    /**
     * True only when the uri was used and the item reports itself streamable; releasePlayer resets
     * it.
     */
    private boolean streaming;
    /**
     * play reads and clears the flag on its next call, whether or not that call ends up preparing
     * the item again.
     */
    private boolean reloadRequested;
    /**
     * Where to start once the player is prepared; -1 for the beginning.
     */
    private int pendingSeek = -1;
    /**
     * Cleared by a pause during preparation, so the prepared player waits paused.
     */
    private boolean startWhenPrepared;

    /**
     * A play request waiting for the playlist manager's PLAYLIST_LOADED.
     */
    private Intent pendingPlay;
    /**
     * Registered at most once while a load is pending; the receiver unregisters itself on its
     * first broadcast, and onDestroy unregisters it if none came.
     */
    private BroadcastReceiver playlistReceiver;

    /**
     * Null until the bind completes and after a disconnect; meanwhile playItem plays from the uri
     * and saveProgress stores nothing.
     */
    private AudioCacheService audioCache;
    private LocalBroadcastManager broadcastManager;
    /**
     * Built without a Looper, so it posts to the thread that creates the service, which is where
     * positionUpdater runs.
     */
    private final Handler handler = new Handler();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the cache service returns a ServiceBinder from onBind, as this
            // service does from its own onBind.
            audioCache = (AudioCacheService) ((ServiceBinder) binder).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    /**
     * Reposts itself every 1000 ms only while the state is Playing. setState removes any pending
     * post before each change, so at most one chain runs, and the chain ends at the first other
     * state.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, 1000L);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Only a positive value seeks: both 0 and -1 start at the beginning without a seek
            // call. The reset stops a later prepare from reusing this value.
            if (pendingSeek > 0) {
                mp.seekTo(pendingSeek);
            }
            pendingSeek = -1;
            // startWhenPrepared is false only after a pause during Preparing; the player then
            // waits in Paused at the seek position without being started.
            if (startWhenPrepared) {
                mp.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Paused);
            }
        }
    };

    /**
     * At the end of a track the playlist moves on automatically: it stays on the track under
     * ONE_TRACK, wraps under ALL_TRACKS and has no next track past the last one under OFF.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The current index is read before next() so the two can be compared. Under ONE_TRACK
            // both are equal, for example 3 and 3, so the same player rewinds and plays again
            // without being rebuilt.
            int index = playlist != null ? playlist.getCurrentIndex() : -1;
            int next = playlist != null ? playlist.next(Playlist.Advance.AUTOMATIC) : -1;
            if (next != -1 && next == index) {
                mp.seekTo(0);
                mp.start();
                return;
            }
            // A finished episode starts from the beginning next time.
            saveProgress(0);
            // Must come after saveProgress, which needs the live player to be Playing for
            // hasPosition to hold.
            releasePlayer();
            // At the end of the playlist, stop clears the title and sets Stopped, but currentItem
            // keeps the finished track.
            if (next == -1) {
                stop();
            } else {
                // A null title makes playItem fall back to the item's own title.
                playItem(next, -1, null);
            }
        }
    };

    /**
     * A seek ends after seekTo returns: only then does the player give the new position.
     */
    private final MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // The value comes from getPosition, so a seek that completes outside Playing or Paused
            // reports -1.
            broadcastPosition();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener and advance the playlist.
            fail(currentItem);
            return true;
        }
    };

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Makes the next play request prepare its item anew, so a file the cache has got meanwhile is
     * used, even when that item is paused.
     */
    public void requestReload(boolean reload) {
        reloadRequested = reload;
    }

    /**
     * The position in ms, or -1 when no track is playing or paused.
     */
    public int getPosition() {
        if (hasPosition()) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Only a playing or paused track has a position.
     */
    private boolean hasPosition() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isBuffering() {
        return state == PlaybackState.Preparing;
    }

    /**
     * True while the track plays from its uri rather than from a local or cached file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Seeks a playing or paused track; a track still preparing starts there.
     */
    public void seekTo(int ms) {
        // In Stopped the seek is dropped; nothing is kept for a later play.
        if (hasPosition()) {
            player.seekTo(ms);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared applies this only when it is greater than 0.
            pendingSeek = ms;
        }
    }

    public void setRepeatMode(Playlist.Repeat repeat) {
        if (playlist != null) {
            // The mode is read when a track completes or is skipped, so the track already playing
            // is unaffected.
            playlist.repeatMode = repeat;
        }
    }

    public Playlist.Order getPlaybackOrder() {
        // Without a playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.order : Playlist.Order.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasNowPlaying() {
        return nowPlayingTitle != null;
    }

    /**
     * The playing track's title; no_track when it has none.
     */
    public String getNowPlayingTitle() {
        return nowPlayingTitle;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service; callers unwrap it the way
        // cacheConnection unwraps the cache's binder.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any onStartCommand or onBind, and every broadcast
        // goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(CACHE_ACTION_START, null, getApplicationContext(), AudioCacheService.class);
        // The bind completes asynchronously, so a play that arrives before onServiceConnected
        // plays from the uri.
        bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // stop comes first, so the position is saved while both the player and the cache binding
        // are still there.
        stop();
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Each start intent may replace playerType; without the extra the previous value is
            // kept and sent on later STATE_CHANGED broadcasts.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREV.equals(action)) {
                skip(false);
            } else if (ACTION_NEXT.equals(action)) {
                skip(true);
            }
        }
        // The service is not restarted with a null intent after being killed; the null check
        // covers any null intent that still arrives.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX (default the current track, else the first). A request naming another
     * playlist (PLAYLIST_ID, its episode class) that carries PLAYLIST_LOAD_INTENT first has the
     * playlist manager load it. The same track, paused or preparing, resumes unless a reload was
     * requested.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A load is needed only when the request names a playlist other than the current one's
        // episodeClassName and carries the load intent. The receiver removes that extra before
        // replaying the request, so the load happens only once.
        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.episodeClassName))) {
            loadPlaylist(intent, loadIntent);
            return;
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // With no TRACK_INDEX and no current track, getCurrentIndex gives -1, which becomes 0, the
        // first track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (index == -1) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // The flag is read and cleared here, so it applies to this request only.
        boolean reload = reloadRequested;
        reloadRequested = false;
        // A live player in a state other than Stopped is needed; after a stop, the same item is
        // prepared again from scratch.
        boolean sameItem = player != null && state != PlaybackState.Stopped && item.isSameAs(currentItem);
        // A track that is already Playing falls to the else branch, where setting
        // startWhenPrepared changes nothing. Only its index and any seek are applied.
        if (sameItem && !reload) {
            playlist.setCurrentIndex(index);
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                startWhenPrepared = true;
            }
            return;
        }
        // A reload of a paused item keeps its place: paused at 42000 ms with no SEEK_TO, the new
        // player starts at 42000.
        if (sameItem && seekTo < 0 && state == PlaybackState.Paused) {
            seekTo = player.getCurrentPosition();
        }
        playItem(index, seekTo, intent.getStringExtra(EXTRA_TITLE));
    }

    /**
     * Sends the playlist manager's load request and plays once PLAYLIST_LOADED brings the
     * playlist.
     */
    private void loadPlaylist(Intent playIntent, PendingIntent loadIntent) {
        // Only the latest request waits; an earlier one still pending is replaced and never
        // played.
        pendingPlay = playIntent;
        // A second load request made while the first is still waiting reuses the receiver already
        // registered.
        if (playlistReceiver == null) {
            String prefix = playIntent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            // The action is built from the prefix the request carries, so it must match what the
            // playlist manager broadcasts.
            IntentFilter filter = new IntentFilter(prefix + ".broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcastManager.unregisterReceiver(this);
                    playlistReceiver = null;
                    // The playlist comes from the manager's static getPending, not from the
                    // broadcast intent.
                    Playlist loaded = Podcast13122_PlaylistManager.getPending();
                    Intent play = pendingPlay;
                    pendingPlay = null;
                    if (loaded != null && play != null) {
                        setPlaylist(loaded);
                        // Loaded once: the request is not sent again whatever the playlist is.
                        play.removeExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                        play(play);
                    }
                }
            };
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        try {
            // If the pending intent was cancelled, the waiting request is cleared, so a later
            // PLAYLIST_LOADED plays nothing.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlay = null;
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    /**
     * Starts item index from seekTo (-1: the beginning): the cache's file when it holds one,
     * else the item's uri. The previous track's position is kept first.
     */
    private void playItem(int index, int seekTo, String title) {
        // The outgoing track's position is stored under its uri; this must happen before
        // releasePlayer drops the player it reads from.
        saveProgress(-1);
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Compared before currentItem is overwritten, so TRACK_CHANGED goes out only when the item
        // really differs.
        boolean trackChanged = !AudioItem.areSame(item, currentItem);
        currentItem = item;
        // The request's title wins, then the item's title, then the no_track string; an empty
        // string counts as missing at each step.
        nowPlayingTitle = title != null && title.length() > 0 ? title
                : item.title != null && item.title.length() > 0 ? item.title : getString(R.string.no_track);
        if (trackChanged) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));

        // The listeners are shared fields, so they act on whichever player is current.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        player.setOnSeekCompleteListener(seekCompleteListener);
        try {
            // The cache is asked by uri; its file is used only when it reports the file available.
            if (audioCache != null && audioCache.isAvailable(item.uri)) {
                player.setDataSource(audioCache.getFilePath(item.uri));
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = item.isStreamable();
            }
            // Both fields are set before prepareAsync because onPrepared reads them; a pause
            // arriving before preparation ends can still clear startWhenPrepared.
            pendingSeek = seekTo;
            startWhenPrepared = true;
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            // The position is saved on every pause, so replaying the episode later can resume from
            // it.
            saveProgress(-1);
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // Nothing can be paused yet; the player waits paused once it is prepared.
            startWhenPrepared = false;
        }
    }

    private void stop() {
        // The position is saved before release; with no player there is nothing to save.
        if (player != null) {
            saveProgress(-1);
            releasePlayer();
        }
        // NOW_PLAYING_TEXT_CHANGED goes out only when a title was set, while STATE_CHANGED is sent
        // on every stop.
        if (nowPlayingTitle != null) {
            nowPlayingTitle = null;
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }
        setState(PlaybackState.Stopped);
    }

    /**
     * Moves to the next or previous track, which then plays if a track was playing. At the ends
     * of the playlist, without ALL_TRACKS, nothing changes.
     */
    private void skip(boolean forward) {
        if (playlist == null) {
            return;
        }
        // -1 means there is no track in that direction under the current repeat mode.
        int index = forward ? playlist.next(Playlist.Advance.MANUAL) : playlist.previous();
        if (index == -1) {
            return;
        }
        // A track that is preparing counts as playing, so the new track also starts.
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            playItem(index, -1, null);
        } else {
            // Otherwise the player is stopped and only the selection moves: currentItem becomes
            // the new item and TRACK_CHANGED is sent while the state stays Stopped.
            stop();
            currentItem = playlist.getItem(index);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }
    }

    /**
     * Records the current track's position in the audio cache: the player's position for -1, else
     * the given one.
     */
    private void saveProgress(int position) {
        // Nothing is written while Preparing or Stopped, because there is no reliable position
        // then.
        if (audioCache == null || currentItem == null || !hasPosition()) {
            return;
        }
        // -1 means the player's own position; the completion listener passes 0 to reset a finished
        // episode.
        audioCache.setProgress(currentItem.uri, position == -1 ? player.getCurrentPosition() : position);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so isStreaming is false whenever nothing is loaded.
        streaming = false;
    }

    /**
     * Stops and reports a track that could not be played; the message shows in the screen's
     * track title.
     */
    private void fail(AudioItem item) {
        stop();
        // Without an item, the message is formatted with an empty string.
        broadcastError(getString(R.string.audio_error_playing, item != null ? item.toString() : ""));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        // Pending posts are removed before any new chain starts; running the updater directly
        // sends the first position at once, and then once a second.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            positionUpdater.run();
        }
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // getPosition gives -1 outside Playing and Paused, so a broadcast sent then carries -1.
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every outgoing intent carries CATEGORY_DEFAULT, which receivers must list in their
        // filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
