/*
 * Runs the app's download and audio-cache flow end to end under Robolectric. A local HttpServer
 * answers every episode path with the same 3000-byte body. The podcast screen's context menu asks
 * for downloads, and deliver hands the intents the app started to the bound AudioCacheService,
 * AudioService and any running FileDownloader. A local receiver records each status and downloader
 * broadcast into events, which the tests compare. start and restart rebuild the services and
 * screen as a fresh process would, and the hold latch lets a test stop a response partway through
 * its body.
 */
package com.mivorio.dev476632.app481810;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static com.mivorio.dev476632.app481810.AppHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads and the audio cache from the app's start: the podcast screen bound to the real
 * AudioCacheService and AudioService, its context menu, the services' started intents handled as
 * the system would, the episodes served on 127.0.0.1:8765, the port the res arrays name.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * The trailing dot lets action names be built as PKG plus a suffix; the receiver strips all of
     * PKG from actions, and drops only the dot when it builds the extra's name.
     */
    private static final String PKG = "com.mivorio.dev476632.app481810.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setUp fills this with i * 7 cut to a byte, so a stored file can be checked byte for byte;
     * index 40 holds 280 & 0xFF = 24.
     */
    private final byte[] audioBytes = new byte[3000];
    /** Code and content type by path (else 200, audio/mpeg); the body is always audioBytes. */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    /**
     * Each entry is either the STATUS extra or the action tail, such as "FileDownloader.PROGRESS".
     * Repeats are kept, so tests use distinct() or Collections.frequency rather than the raw list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile because the server's handler thread reads it; while it is null the body is sent
     * without a pause.
     */
    private volatile CountDownLatch hold;
    private HttpServer server;
    private String[] uris;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private AudioService audio;
    private ActivityController<Podcast13122> controller;
    private Podcast13122 screen;
    /**
     * Set only by cancelStopsTheRunningDownload and passed to deliver, so the cancel intent can
     * reach that instance; it is null in every other test.
     */
    private FileDownloader running;

    @Before
    public void setUp() throws Exception {
        AppHost.resetBroadcasts();
        for (int i = 0; i < audioBytes.length; i++) {
            audioBytes[i] = (byte) (i * 7);
        }
        // Mounted state is needed before episode files can be written under the public podcasts
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The resource URIs point at this fixed address, so tearDown must stop the server or the
        // next test's create would fail on the busy port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            // A path with no entry in answers gets 200 and audio/mpeg.
            Object[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new Object[] {200, "audio/mpeg"});
            exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
            // The full 3000-byte length is declared even for a 404. The body then goes out in two
            // parts: 1000 bytes are flushed, the handler optionally waits on hold, and the
            // remaining 2000 follow.
            exchange.sendResponseHeaders((Integer) answer[0], audioBytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audioBytes, 0, 1000);
                out.flush();
                if (hold != null) {
                    // The timed-out result is ignored, so after 10 s the rest of the body is sent
                    // anyway.
                    hold.await(10, TimeUnit.SECONDS);
                }
                out.write(audioBytes, 1000, audioBytes.length - 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        // The array is indexed by row, so uris[0] is the first row's episode.
        uris = app.getResources().getStringArray(R.array.Podcast13122_track_files);
        IntentFilter filter = new IntentFilter(PKG + "AudioCache.broadcast.STATUS_CHANGE");
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(PKG + "FileDownloader.broadcast." + action);
        }
        // An intent that carries a category matches only a filter that lists that category, so
        // this lets broadcasts sent with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The STATUS extra is named from PKG without its dot. Without that extra,
                // "…FileDownloader.broadcast.DOWNLOADED" is recorded as
                // "FileDownloader.DOWNLOADED".
                String status = intent.getStringExtra(PKG.substring(0, PKG.length() - 1) + ".extra.STATUS");
                events.add(status != null ? status : intent.getAction().substring(PKG.length()).replace(".broadcast", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // A zero delay frees the port at once for the next test.
        server.stop(0);
        AppHost.resetBroadcasts();
    }

    /** The app's start in a fresh process: no cache maps registered yet. */
    private void start() throws Exception {
        // Each cache name the tests touch is registered with null, so no map from an earlier test
        // or run carries into this one.
        for (String name : new String[] {"audio_cache.dat", "Podcast13122_cache.dat", "other_cache.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        // The cache service is kept as a controller so restart can destroy it. deliver runs last
        // so the intents started by the launch reach the bound services.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = AppHost.bind(cacheController.get());
        audio = AppHost.bind(AppHost.create(AudioService.class));
        controller = AppHost.launch();
        screen = controller.get();
        deliver();
    }

    private void restart() throws Exception {
        // The screen is torn down before the cache service, and what both sent on the way down is
        // delivered before the next start reads the saved files.
        controller.pause().stop().destroy();
        cacheController.destroy();
        deliver();
        start();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", AppHost.await(condition));
    }

    /** Hands the intents the app started to the services, as the system would. */
    private void deliver() {
        // Idling first lets posted work start its services before those intents are handed on.
        idle();
        AppHost.deliver(null, cache, audio, running,
                FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);
    }

    private void contextMenu(int row, int label) throws Exception {
        AppHost.contextMenu(screen, row, label);
        idle();
    }

    private void assertRow(int row, int status) {
        idle();
        // Idling lets pending broadcasts update the row. A row that is not laid out gives null
        // from findViewByPosition and fails the test.
        assertEquals(app.getString(status), ((TextView) AppHost.list(screen).getLayoutManager().findViewByPosition(row).findViewById(R.id.row_status)).getText().toString());
    }

    private File episodeFile(int row) {
        // Rows count from 0 and files from 1, so row 0 maps to episode1.mp3.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), "episode" + (row + 1) + ".mp3");
    }

    private void download(int... rows) throws Exception {
        start();
        for (int row : rows) {
            contextMenu(row, R.string.audio_context_menu_download);
            deliver();
            // Each row is delivered before the next one is asked for, so the downloads run one
            // after another.
            assertTrue(cache.isAvailable(uris[row]));
        }
    }

    private boolean downloadRunning() {
        // A download counts as running while the service has a foreground notification that was
        // not stopped.
        return shadowOf(cache).getLastForegroundNotification() != null && !shadowOf(cache).isForegroundStopped();
    }

    @Test
    public void downloadShowsItsStatesAndStoresTheFile() throws Exception {
        start();
        contextMenu(0, R.string.audio_context_menu_download);
        // The row shows queued and the service is in the foreground before deliver hands the
        // download intent on.
        assertRow(0, R.string.playlist_status_queued);
        assertTrue(downloadRunning());
        deliver();
        // The downloader's broadcasts, then the states the service set on them.
        assertEquals(Arrays.asList("QUEUED", "FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS",
                "FileDownloader.DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), events.stream().distinct().collect(Collectors.toList()));
        assertRow(0, R.string.playlist_status_downloaded);
        assertArrayEquals(audioBytes, Files.readAllBytes(episodeFile(0).toPath()));
        assertFalse(downloadRunning());
        // The screen's DOWNLOAD intent (sent while unbound) for the downloaded episode leaves no notification up.
        cache.onStartCommand(new Intent(PKG + "AudioCache.action.DOWNLOAD").putExtra(PKG + "extra.FROM_URI", uris[0]), 0, 1);
        // A later download for row 1 also ends with the foreground notification stopped, after the
        // repeated DOWNLOAD for the stored row 0.
        contextMenu(1, R.string.audio_context_menu_download);
        deliver();
        assertFalse(downloadRunning());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        // Registers the downloaded file's path with ShadowMediaPlayer: 60000 ms long, with a 10 ms
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episodeFile(1).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 10));
        start();
        contextMenu(1, R.string.audio_context_menu_download_and_play);
        deliver();
        // 100 ms covers the 10 ms preparation, so playback has begun.
        AppHost.advance(100);
        assertTrue(audio.isPlaying());
        // Not streaming shows the local file was played rather than the URL.
        assertFalse(audio.isStreaming());
        assertEquals(uris[1], audio.getCurrentItem().uri);
    }

    @Test
    public void notFoundAndHtmlAnswersFail() throws Exception {
        // Row 1 gets a 404 and row 2 an HTML page. Both still receive the full body, so the
        // failure must come from the status and the content type.
        answers.put("/episode2.mp3", new Object[] {404, "audio/mpeg"});
        answers.put("/episode3.mp3", new Object[] {200, "text/html; charset=utf-8"});
        start();
        contextMenu(1, R.string.audio_context_menu_download);
        contextMenu(2, R.string.audio_context_menu_download);
        deliver();
        for (int row = 1; row <= 2; row++) {
            assertEquals(CacheItem.Status.ERROR, cache.getState(uris[row]));
            assertRow(row, R.string.playlist_status_error);
            assertFalse(episodeFile(row).exists());
        }
        // The count is exact: one downloader error per failed row.
        assertEquals(2, Collections.frequency(events, "FileDownloader.ERROR"));
        assertFalse(downloadRunning());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // Set before start so the first response pauses after 1000 bytes.
        hold = new CountDownLatch(1);
        start();
        contextMenu(0, R.string.audio_context_menu_download);
        Intent download = shadowOf(app).getNextStartedService();
        // The downloader is built by hand instead of through deliver, so the test holds the
        // instance that runs while the body is paused.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        running = downloader.get();
        running.onStartCommand(download, 0, 1);
        // Polled, because the download runs off the test thread.
        await(() -> cache.getState(uris[0]) == CacheItem.Status.DOWNLOADING);
        assertRow(0, R.string.status_downloading);
        contextMenu(0, R.string.audio_context_menu_cancel_download);
        deliver();
        downloader.destroy();
        // Releasing the handler only after destroy means the rest of the body arrives for a
        // download that was already cancelled.
        hold.countDown();
        await(() -> Collections.frequency(events, "FileDownloader.CANCELLED") == 2);
        assertEquals(CacheItem.Status.CANCELLED, cache.getState(uris[0]));
        assertRow(0, R.string.playlist_status_cancelled);
        assertFalse(episodeFile(0).exists());
        assertFalse(downloadRunning());
        // A cancel with no extras at all stops whatever runs.
        downloader = Robolectric.buildService(FileDownloader.class).create();
        // A downloader created without a running transfer, given a bare cancel, still raises the
        // cumulative count from 2 to 3.
        downloader.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);
        downloader.destroy();
        await(() -> Collections.frequency(events, "FileDownloader.CANCELLED") == 3);
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        download(0);
        contextMenu(0, R.string.audio_context_menu_delete);
        // Deletion finishes asynchronously, so the test polls for both the missing file and the
        // READY state.
        await(() -> !episodeFile(0).exists() && cache.getState(uris[0]) == CacheItem.Status.READY);
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(cache.isAvailable(uris[0]));
    }

    @Test
    public void savedCacheIsLoadedOnTheNextStart() throws Exception {
        // A change that comes after the save is written, before the service reads its answer.
        IntentFilter saved = new IntentFilter(AudioCacheSaver.BROADCAST_SAVED);
        // The receiver unregisters itself first, so only the first save triggers the late change
        // to uris[1].
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                cache.setState(uris[1], CacheItem.Status.CANCELLED);
            }
        }, saved);
        download(0);
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        restart();
        // The change made after the save is written must still be in the file that the restart
        // reads.
        assertEquals(CacheItem.Status.CANCELLED, cache.getState(uris[1]));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getState(uris[0]));
        assertEquals(episodeFile(0).getAbsolutePath(), cache.getFilePath(uris[0]));
        assertRow(0, R.string.playlist_status_downloaded);
    }

    @Test
    public void downloadAskedForBeforeTheFirstCacheFileIsKept() throws Exception {
        AudioCacheService.registerCache("audio_cache.dat", null);
        // The service is created without a screen binding it, and no current file is chosen yet.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The screen's DOWNLOAD intent reaches the service before the screen binds it.
        cache.onStartCommand(new Intent(PKG + "AudioCache.action.DOWNLOAD").putExtra(PKG + "extra.FROM_URI", uris[2]), 0, 1);
        // Choosing the file after the DOWNLOAD arrived must keep the QUEUED state that request
        // set.
        cache.setCurrentFile("audio_cache.dat");
        assertEquals(CacheItem.Status.QUEUED, cache.getState(uris[2]));
    }

    @Test
    public void preloadedCacheIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        File episode = episodeFile(1);
        episode.getParentFile().mkdirs();
        Files.write(episode.toPath(), audioBytes);
        // The entry is written under the screen's own cache name, with a file that really exists,
        // so start has a preloaded map to merge.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFilePath(uris[1], episode.getAbsolutePath());
        old.setDownloaded(uris[1], true);
        old.setState(uris[1], CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.writeFile(app, "Podcast13122_cache.dat", old);
        start();
        assertTrue(cache.isAvailable(uris[1]));
        // The old file is removed in the background, so the test polls for it.
        await(() -> !app.getFileStreamPath("Podcast13122_cache.dat").exists());
        // A restart proves the merged entry now lives in the current cache file, not only in
        // memory.
        restart();
        assertTrue(cache.isAvailable(uris[1]));
        assertRow(1, R.string.playlist_status_downloaded);
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        start();
        contextMenu(0, R.string.audio_context_menu_download);
        // Another screen switches the service to its own cache file while the download waits.
        cache.setCurrentFile("other_cache.dat");
        // Once the service's current file changes, the finished download no longer shows in the
        // current map. It is written to audio_cache.dat, which the test reads directly from disk.
        deliver();
        assertFalse(cache.isInCache(uris[0]));
        CacheItem item = AudioCacheLoader.readFile(app, "audio_cache.dat").getItem(uris[0]);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.keepForever);
        assertEquals(episodeFile(0).getAbsolutePath(), item.path);
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isAvailable(uris[0]));
        assertFalse(downloadRunning());
    }

    @Test
    public void cacheSyncFollowsTheFilesOnStorage() throws Exception {
        download(0, 1);
        // A kept download whose file went away, and a finished one whose flag was lost.
        cache.setKeepForever(uris[1], false);
        // The file for row 0 is deleted, and row 1's keep flag was cleared just before.
        assertTrue(episodeFile(0).delete());
        // Stopping and starting the screen makes the cache check itself against storage. Row 1
        // becomes available again and row 0 does not.
        controller.stop();
        deliver();
        controller.start();
        deliver();
        await(() -> cache.isAvailable(uris[1]) && !cache.isAvailable(uris[0]));
    }

    @Test
    public void downloaderSavesIntoADirectoryUnderTheUrlFileName() throws Exception {
        File directory = app.getDir("downloads", Context.MODE_PRIVATE);
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, uris[2]);
        // TO_PATH names a directory, so the file takes the URL's last segment: uris[2] is saved as
        // episode3.mp3.
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, directory.getAbsolutePath());
        AppHost.handle(FileDownloader.class, intent);
        idle();
        assertArrayEquals(audioBytes, Files.readAllBytes(new File(directory, "episode3.mp3").toPath()));
        // Exact equality with no distinct() shows one PROGRESS broadcast for this 3000-byte body.
        assertEquals(Arrays.asList("FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS",
                "FileDownloader.DOWNLOADED"), events);
    }
}
