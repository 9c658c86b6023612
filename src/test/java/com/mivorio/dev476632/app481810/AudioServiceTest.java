/*
 * Drives playback through the podcast screen as a user would, with both services bound before
 * launch and every started-service intent handed over by deliver. ShadowMediaPlayer gives each
 * episode a 60000 ms length and a 100 ms preparation, so tests advance the looper clock to let
 * playback happen. It takes 100 ms to start, and after that the position grows with the clock. The
 * captured player shadow shows which data source was set, and the cache service holds the saved
 * positions.
 */
package com.mivorio.dev476632.app481810;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

import static com.mivorio.dev476632.app481810.AppHost.advance;
import static com.mivorio.dev476632.app481810.AppHost.create;
import static com.mivorio.dev476632.app481810.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback from the app's start: the podcast screen bound to the real AudioService and
 * AudioCacheService, its started-service intents handed to them, MediaPlayer shadowed with
 * one-minute episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String[] uris;
    private AudioCacheService cache;
    private AudioService audio;
    private ActivityController<Podcast13122> controller;
    private Podcast13122 screen;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        // The cache registry is static: a position saved by an earlier test must not carry over.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // These are the episode URIs in the list's row order, so row n plays uris[n].
        uris = app.getResources().getStringArray(R.array.Podcast13122_track_files);
        for (String uri : uris) {
            // Each episode lasts 60000 ms and takes 100 ms to prepare.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 100));
        }
        // Keeps the shadow of the most recently created MediaPlayer, so after a track change it
        // refers to the new player.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        // The services are bound before the screen starts, so its bindService calls find them.
        cache = AppHost.bind(create(AudioCacheService.class));
        audio = AppHost.bind(create(AudioService.class));
        controller = AppHost.launch();
        screen = controller.get();
        // Lets the screen's start-up work run before a test begins.
        idle();
    }

    /**
     * The local broadcast manager outlives the test: the screen and the services unregister.
     */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        audio.onDestroy();
        cache.onDestroy();
        idle();
    }

    /**
     * Hands the intents the app started to the services, as the system would.
     */
    private void deliver() {
        // Idling first lets the screen's posted work start its intents. Each intent then goes to
        // the audio service or, for the playlist manager, to a fresh IntentService.
        idle();
        AppHost.deliver(null, audio, Podcast13122_PlaylistManager.class);
    }

    private void contextMenu(int row, int label) throws Exception {
        AppHost.contextMenu(screen, row, label);
        deliver();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void streamPlaysTheEpisodeUri() throws Exception {
        contextMenu(0, R.string.audio_context_menu_stream);
        // Right after the stream entry the player is only preparing; the 100 ms preparation has to
        // pass before it plays.
        assertEquals(AudioService.PlaybackState.Preparing, audio.getPlaybackState());
        advance(100);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isStreaming());
        // Streaming hands the episode's URI itself to the player.
        assertEquals(DataSource.toDataSource(uris[0]), player.getDataSource());
        assertEquals(uris[0], audio.getCurrentItem().uri);
    }

    @Test
    public void playPlaysTheCachedFile() throws Exception {
        // The file stays empty because the shadow player plays the media info registered for its
        // path.
        File file = new File(app.getFilesDir(), "episode2.mp3");
        assertTrue(file.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 100));
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        // Marking the URI as downloaded at this path makes play use the file rather than the
        // stream.
        map.setFilePath(uris[1], file.getAbsolutePath());
        map.setDownloaded(uris[1], true);
        contextMenu(1, R.string.audio_context_menu_play);
        advance(100);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), player.getDataSource());
    }

    @Test
    public void pauseRewindAndStopFromTheContextMenu() throws Exception {
        contextMenu(0, R.string.audio_context_menu_stream);
        // 5100 ms is 100 ms of preparation plus 5000 ms of playback, hence a position of 5000
        // within 100.
        advance(5100);
        contextMenu(0, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
        // Pausing writes the position to the cache.
        assertEquals(5000, cache.getProgress(uris[0]), 100);
        assertEquals(audio.getPosition(), cache.getProgress(uris[0]));
        contextMenu(0, R.string.audio_context_menu_rewind);
        // Rewind sets the position, the time view and the saved progress to zero together.
        assertEquals(0, audio.getPosition());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, cache.getProgress(uris[0]));
        contextMenu(0, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    @Test
    public void pausedPositionIsResumed() throws Exception {
        contextMenu(0, R.string.audio_context_menu_stream);
        advance(7100);
        contextMenu(0, R.string.audio_context_menu_pause);
        // Switching to episode 2 leaves episode 1's paused position of about 7000 ms saved.
        contextMenu(1, R.string.audio_context_menu_stream);
        advance(100);
        int saved = cache.getProgress(uris[0]);
        assertEquals(7000, saved, 100);
        // Streaming episode 1 again resumes at the saved position, which TimeFormatter shows as
        // "0:07".
        contextMenu(0, R.string.audio_context_menu_stream);
        advance(100);
        assertTrue(audio.isPlaying());
        assertEquals(uris[0], audio.getCurrentItem().uri);
        assertEquals(saved, audio.getPosition(), 100);
        assertEquals("0:07", text(R.id.time_current));
    }

    @Test
    public void playerButtonsPlayPauseSkipAndStop() {
        // With nothing chosen yet, play starts the first episode.
        click(R.id.play);
        advance(100);
        assertEquals(uris[0], audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        advance(100);
        assertEquals(uris[1], audio.getCurrentItem().uri);
        click(R.id.prev);
        // prev goes back to the first episode; 2100 ms is its 100 ms preparation plus 2000 ms
        // played.
        advance(2100);
        assertEquals(uris[0], audio.getCurrentItem().uri);
        click(R.id.pause);
        assertTrue(audio.isPaused());
        int paused = audio.getPosition();
        assertEquals(2000, paused, 100);
        // Play after pause resumes without preparing again, so the position holds.
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(paused, audio.getPosition(), 100);
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    @Test
    public void menuStopStops() throws Exception {
        contextMenu(0, R.string.audio_context_menu_stream);
        advance(100);
        // The options menu's stop goes through the started-service path, which is why deliver
        // follows.
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    @Test
    public void elapsedTimeShowsInTimeCurrent() throws Exception {
        contextMenu(0, R.string.audio_context_menu_stream);
        // 3100 ms is 100 ms of preparation plus 3000 ms played, shown as "0:03".
        advance(3100);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void failingSourceShowsTheErrorInTrackTitle() throws Exception {
        // Setting this source now throws an IOException; the screen reports it in the track title,
        // and playback ends stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uris[2]), new IOException("unreachable"));
        contextMenu(2, R.string.audio_context_menu_stream);
        assertEquals("Unable to play Episode 3: Questions", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() throws Exception {
        contextMenu(2, R.string.audio_context_menu_stream);
        // 60200 ms covers preparation, the full 60000 ms and a margin. Row 2 is the last of the
        // three episodes, and in the starting mode playback stops there.
        advance(60200);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        // Single repeat starts the same episode again when it ends.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        contextMenu(2, R.string.audio_context_menu_stream);
        advance(60200);
        assertTrue(audio.isPlaying());
        assertEquals(uris[2], audio.getCurrentItem().uri);
        // All-tracks repeat goes from the last episode back to the first when the repeated episode
        // ends within the next 60000 ms.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        advance(60000);
        assertTrue(audio.isPlaying());
        assertEquals(uris[0], audio.getCurrentItem().uri);
    }

    @Test
    public void pendingIntentPlaysTheTrackItNames() throws Exception {
        // The pending intent carries the playlist, index 2 and a title. Sending it queues a start
        // that deliver hands to the service, and the title becomes the now-playing title.
        Podcast13122.playPendingIntent(screen, audio.getPlaylist(), 2, "Questions", IdGenerator.next()).send();
        deliver();
        advance(100);
        assertTrue(audio.isPlaying());
        assertEquals(uris[2], audio.getCurrentItem().uri);
        assertEquals("Questions", audio.getNowPlayingTitle());
    }

    @Test
    public void pendingIntentLoadsAMissingPlaylist() throws Exception {
        Playlist playlist = audio.getPlaylist();
        // The playlist manager saves the pending playlist to its file first, so that a new service
        // can read it there.
        Podcast13122_PlaylistManager.setPending(playlist);
        AppHost.handle(Podcast13122_PlaylistManager.class,
                Podcast13122_PlaylistManager.getIntent(app, "Podcast13122_playlist.json").setAction(Podcast13122_PlaylistManager.ACTION_SAVE));
        // A service the system started anew has no playlist.
        audio = create(AudioService.class);
        // With a null title and a service holding no playlist, the intent still plays index 1, and
        // the service ends up with the saved playlist.
        Podcast13122.playPendingIntent(screen, playlist, 1, null, IdGenerator.next()).send();
        deliver();
        advance(100);
        assertTrue(audio.getPlaylist().isSameAs(playlist));
        assertTrue(audio.isPlaying());
        assertEquals(uris[1], audio.getCurrentItem().uri);
    }

    @Test
    public void shareWhilePlayingUsesTheNowPlayingTitleAndUri() throws Exception {
        contextMenu(1, R.string.audio_context_menu_stream);
        advance(100);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        // The share text is "Listening to", then the now-playing title, then the episode URI.
        assertEquals("Listening to Episode 2: The Interview " + uris[1], share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void timeFormatterAddsHoursFromOneHour() {
        // 3599999 ms truncates to 3599 s, which is 59 min 59 s with no hour part; 3665000 ms is 1
        // h 1 min 5 s.
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:01:05", TimeFormatter.format(3665000));
    }
}
