/*
 * Tests the podcast screen's playlist from launch, using the file Podcast13122_playlist.json that
 * the manager saves and loads. Each test may write that file first, then launches the screen.
 * deliver hands intents to the audio service until it reaches one for the playlist manager, and
 * handle runs that intent as the IntentService would. Results are read from the visible rows,
 * where "* " marks the activated row, from the manager's status and from the saved JSON.
 */
package com.mivorio.dev476632.app481810;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The podcast screen's playlist from the app's start: listed from the resource arrays, refreshed,
 * saved, loaded, rebuilt when stale or damaged, and moved by prev / next. The manager's intents
 * are the ones the screen starts, handled as the IntentService would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's intent extras, such as MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.mivorio.dev476632.app481810.PlaylistManager.extra.";
    /** The rows of the resource arrays' episodes, the first one current. */
    private static final List<String> EPISODES = Arrays.asList(
            "* Episode 1: Welcome", "Episode 2: The Interview", "Episode 3: Questions");
    private final Application app = RuntimeEnvironment.getApplication();
    private File file;

    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        // Screens of earlier tests stay registered with the static instance
        AppHost.resetBroadcasts();
        // Tests that need a saved playlist write this file before launching.
        file = new File(app.getFilesDir(), "Podcast13122_playlist.json");
        // The pending value is static, so it is cleared to keep one test's leftover from reaching
        // the next.
        Podcast13122_PlaylistManager.setPending(null);
        audio = AppHost.bind();
    }

    @Test
    public void listsTheEpisodesOfTheResourceArrays() {
        Podcast13122 activity = AppHost.launch().get();
        // With no saved file, no manager intent is started; the rows come straight from the
        // resource arrays.
        assertNull(deliver());
        assertEquals(EPISODES, rows(activity));
    }

    @Test
    public void laterStartLoadsTheSavedFile() throws Exception {
        write(savedJson(System.currentTimeMillis(), "Saved A", "Saved B"));
        Podcast13122 activity = AppHost.launch().get();
        Intent load = deliver();
        // 86400000 ms is 24 hours, which is why the stale test uses a 25-hour-old timestamp.
        assertEquals(86400000L, load.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
        handle(load);
        assertEquals(Arrays.asList("* Saved A", "Saved B"), rows(activity));
    }

    @Test
    public void refreshExpandsSavesAndStopsTheProgress() throws Exception {
        write(savedJson(System.currentTimeMillis(), "Saved A"));
        Podcast13122 activity = AppHost.launch().get();
        handle(deliver());
        handle(deliver());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        AppHost.idle();
        // The refresh shows a progress action view until the expansion that refreshes the list is
        // handled.
        assertTrue(refreshActionView(activity).isShown()); // on the toolbar, not in the overflow
        handle(deliver());
        assertEquals(EPISODES, rows(activity));
        assertNull(refreshActionView(activity));
        assertEquals(PlaylistStatus.SAVED, Podcast13122_PlaylistManager.getStatus(activity));
        // The refreshed playlist of three episodes replaced the one saved item on disk.
        assertEquals(3, readSaved().size());
    }

    @Test
    public void failedExpansionStopsTheProgress() throws Exception {
        write(savedJson(System.currentTimeMillis(), "Saved A"));
        Podcast13122 activity = AppHost.launch().get();
        handle(deliver());
        handle(deliver());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Intent expand = deliver();
        // Titles no longer parallel to the files
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.activity_000_classes);
        // Titles and files no longer line up, so the expansion fails and the list keeps the one
        // loaded row.
        handle(expand);
        assertNull(refreshActionView(activity));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast13122_PlaylistManager.getStatus(activity));
        assertEquals(Arrays.asList("* Saved A"), rows(activity));
    }

    @Test
    public void staleFileIsRebuilt() throws Exception {
        // 25 hours back exceeds the 24-hour maximum age.
        rebuildsFrom(savedJson(System.currentTimeMillis() - 25 * 3600 * 1000L, "Old A"));
    }

    @Test
    public void damagedFileIsRebuilt() throws Exception {
        // The JSON is cut off after the array opens, so it cannot be parsed.
        rebuildsFrom("{\"id\": \"Podcast13122/podcast_playlist_0\", \"items\": [");
    }

    private void rebuildsFrom(String content) throws Exception {
        write(content);
        Podcast13122 activity = AppHost.launch().get();
        handle(deliver());
        // After the failed load, the next manager intent must be an EXPAND that rebuilds the list
        // from the resources.
        Intent expand = deliver();
        assertEquals("com.mivorio.dev476632.app481810.Podcast13122.PlaylistManager.action.EXPAND", expand.getAction());
        handle(expand);
        assertEquals(EPISODES, rows(activity));
        Playlist saved = readSaved();
        assertEquals(3, saved.size());
        // The rebuilt file must carry a fresh timestamp, within one minute of now.
        assertEquals(System.currentTimeMillis(), saved.timestamp, 60000);
    }

    @Test
    public void stopSavesTheFileAndRestartLoadsIt() throws Exception {
        write(savedJson(System.currentTimeMillis(), "Saved A", "Saved B"));
        ActivityController<Podcast13122> controller = AppHost.launch();
        handle(deliver());
        handle(deliver());
        controller.get().findViewById(R.id.next).performClick();
        // Moving to the next episode starts no manager intent; the save comes only with the stop.
        assertNull(deliver());
        controller.pause().stop();
        handle(deliver());
        // Index 1 is "Saved B", where the click moved the current row.
        assertEquals(1, readSaved().getCurrentIndex());
        controller.restart();
        Intent load = deliver();
        assertEquals("com.mivorio.dev476632.app481810.Podcast13122.PlaylistManager.action.LOAD", load.getAction());
        controller.resume();
        // The LOAD started by restart is handled after resume, and the current row from the saved
        // file is restored.
        handle(load);
        assertEquals(Arrays.asList("Saved A", "* Saved B"), rows(controller.get()));
    }

    @Test
    public void prevAndNextMoveTheCurrentEpisodeWhenNothingPlays() {
        Podcast13122 activity = AppHost.launch().get();
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        assertNull(deliver());
        // Two clicks on next from the first row make the third row current.
        assertEquals("* Episode 3: Questions", rows(activity).get(2));
        activity.findViewById(R.id.prev).performClick();
        assertNull(deliver());
        assertEquals("* Episode 2: The Interview", rows(activity).get(1));
        assertEquals("Episode 3: Questions", rows(activity).get(2));
    }

    private String savedJson(long timestamp, String... titles) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Podcast13122/podcast_playlist_0";
        builder.episodeClassName = "com.mivorio.dev476632.app481810.Podcast13122_Episode";
        builder.timestamp = timestamp;
        builder.items = new ArrayList<AudioItem>();
        for (String title : titles) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = "http://127.0.0.1:8765/" + title.replace(' ', '_') + ".mp3";
            item.title = title;
            builder.items.add(item.build());
        }
        return builder.build().toJson().toString();
    }

    private void write(String content) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Playlist readSaved() throws Exception {
        return Playlist.fromJson(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    }

    /**
     * Hands the started intents to the audio service, as the system would, up to the next one
     * for the playlist manager, which it returns (null: none).
     */
    private Intent deliver() {
        // Returns null when no manager intent is started, which several tests assert.
        return AppHost.deliver(Podcast13122_PlaylistManager.class, audio);
    }

    private static void handle(Intent intent) {
        AppHost.handle(Podcast13122_PlaylistManager.class, intent);
    }

    private static View refreshActionView(Podcast13122 activity) {
        // The action view is present only while a refresh is running, and null once it has
        // finished.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView();
    }

    /** The row titles, the current one marked "* " (it shows in bold). */
    private static List<String> rows(Podcast13122 activity) {
        RecyclerView list = AppHost.list(activity);
        List<String> rows = new ArrayList<String>();
        // Only attached children are read, so the list covers the laid-out rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.row_title);
            rows.add((list.getChildAt(i).isActivated() ? "* " : "") + title.getText());
        }
        return rows;
    }
}
