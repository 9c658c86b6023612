/*
 * Drives the Podcast13122 screen's context menu and SetRingtoneService against local HTTP servers
 * and Robolectric's media shadows, and checks DateParser. A test may start one server through
 * serve. The server counts every request in hits and can hold a response until release is counted
 * down, and stop frees and closes it after each test. screen binds the services, launches the
 * activity and, if given items, hands in a playlist through the playlist manager. select fires a
 * menu item by group and index, and finish waits for the lookup to end and returns the newest
 * dialog, whose fields text reads.
 */
package com.mivorio.dev476632.app481810;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info (context menu group 6) for a live stream, an episode file and a bad answer; share
 * (group 4) with its date; SetRingtoneService by its intent. Servers run on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Started by serve on a free port; it stays null in tests that need no server, which stop
     * checks.
     */
    private HttpServer server;
    /**
     * Counts every request, found or not, so a test can prove that a repeated lookup never reached
     * the server.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Holds back responses whose body is wait. It is counted down once and then lets all of them
     * through.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    /** Serves body at any path but /missing* (404); a body "wait" waits for release. */
    private String serve(final byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the returned base
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            try {
                // The body itself is the signal: only the exact text wait blocks the handler.
                if ("wait".equals(new String(body))) {
                    release.await();
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the handler still answers, so the client is
                // not left hanging.
                Thread.currentThread().interrupt();
            }
            boolean found = !exchange.getRequestURI().getPath().startsWith("/missing");
            // A length of -1 sends the 404 with no body; a found body goes out with its exact
            // length.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            OutputStream out = exchange.getResponseBody();
            if (found) {
                out.write(body);
            }
            out.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Counting down first frees any handler still waiting before stop(0) closes the server
        // without delay.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The description is derived from the title, so the dialogs can show which item's own text
     * they used.
     */
    private static AudioItem item(AudioItem.Type type, String uri, String title) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.type = type;
        builder.uri = uri;
        builder.title = title;
        builder.description = "About " + title;
        return builder.build();
    }

    /** The screen bound to its services, with the given items as its playlist if any. */
    private static Podcast13122 screen(AudioItem... items) {
        // Binding before launch lets the screen's binds connect to the services, as in Start.
        AppHost.bind();
        Podcast13122 activity = AppHost.launch().get();
        if (items.length > 0) {
            Playlist.Builder builder = new Playlist.Builder(activity);
            builder.id = "test";
            builder.items = Arrays.asList(items);
            // The playlist is left with setPending, and the PLAYLIST_EXPANDED broadcast tells the
            // screen to pick it up.
            Podcast13122_PlaylistManager.setPending(builder.build());
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                    "com.mivorio.dev476632.app481810.Podcast13122.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        }
        // Runs both the work of the launch and the broadcast, so the playlist is in place before
        // any menu item is chosen.
        AppHost.idle();
        return activity;
    }

    private static void select(Podcast13122 activity, int group, int index) {
        // The index goes in as the item id and the group id chooses the action;
        // onContextItemSelected must report the item as handled.
        RoboMenuItem menuItem = new RoboMenuItem(index);
        menuItem.setGroupId(group);
        assertTrue(activity.onContextItemSelected(menuItem));
    }

    /** Runs the lookup to its end and returns the dialog on screen. */
    private static Dialog finish(Podcast13122 activity) throws InterruptedException {
        // trackInfoTask becomes null when a lookup ends, with or without data; idle then lets the
        // result dialog show.
        AppHost.await(() -> activity.trackInfoTask == null);
        AppHost.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, so a test can tell a field left out from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsItsServersStatistics() throws Exception {
        // Traced through the assertions below: the first field is the listeners, the third the
        // peak, the fourth the max, the fifth the unique count and the sixth the bitrate.
        // Everything from the seventh field on, commas included, is the song.
        String base = serve("<html><body>12,1,30,100,9,128,Band - Song, Live</body></html>".getBytes());
        Podcast13122 activity = screen(item(AudioItem.Type.LIVE_STREAM, base + "/;stream.mp3", "Radio"));

        select(activity, 6, 0);
        Dialog dialog = finish(activity);

        // The dialog joins its lines with the platform line separator.
        String nl = System.getProperty("line.separator");
        // The title field holds the item title, a blank line, then the song from the server.
        assertEquals("Radio" + nl + nl + "Band - Song, Live", text(dialog, R.id.title_text));
        assertEquals("Online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("About Radio", text(dialog, R.id.description_text));
        // A good answer leaves lastBadHtml null.
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void malformedStatisticsAreRememberedAndNotAskedAgain() throws Exception {
        // thirty is not a number, so the statistics are rejected and their field stays hidden.
        String uri = serve("<html><body>12,1,thirty</body></html>".getBytes()) + "/live";
        Podcast13122 activity = screen(item(AudioItem.Type.LIVE_STREAM, uri, "Radio"));

        select(activity, 6, 0);
        Dialog dialog = finish(activity);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // The uri that gave the bad answer is remembered in lastBadHtml.
        assertEquals(uri, activity.lastBadHtml);

        dialog.dismiss();
        // A second lookup of the same uri shows the dialog without asking again: hits stays at 1.
        select(activity, 6, 0);
        assertTrue(finish(activity).isShowing());
        assertEquals(1, hits.get());

        // lastBadHtml is kept in the saved state, so it survives the activity being recreated.
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        assertEquals(uri, state.getString("LastBad7Html"));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        // The server body is wait, so the request hangs and the lookup is still running when the
        // progress dialog is cancelled.
        Podcast13122 activity = screen(item(AudioItem.Type.LIVE_STREAM, serve("wait".getBytes()), "Radio"));

        select(activity, 6, 0);
        TrackInfoLoader task = activity.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Freeing the server lets the background request return, so the task can reach FINISHED,
        // marked as cancelled.
        release.countDown();
        AppHost.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertTrue(task.isCancelled());
        // Cancelling clears trackInfoTask and showingTrackInfo and leaves the progress dialog
        // closed.
        assertNull(activity.trackInfoTask);
        assertFalse(progress.isShowing());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void episodeFileShowsItsTagsOrItsOwnTextsWhenUnreadable() throws Exception {
        // No items are passed, so the screen uses its own episode list; the metadata below is
        // registered for the uri its first episode must have.
        Podcast13122 activity = screen();
        String uri = "http://127.0.0.1:8765/episode1.mp3";
        // The retriever shadow keys metadata by data source, built here from the uri with empty
        // headers.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Welcome!");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Show");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        select(activity, 6, 0);
        Dialog dialog = finish(activity);
        assertEquals("Welcome!", text(dialog, R.id.title_text));
        assertEquals("Host", text(dialog, R.id.artist_text));
        assertEquals("Show", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        // The description is still the episode's own; tags from the file do not replace it.
        assertEquals("What this podcast is about.", text(dialog, R.id.description_text));

        // A new screen: Robolectric prepares a managed dialog only when it creates it.
        activity = screen();
        // A retriever that throws for the second episode makes the dialog fall back to the
        // episode's own title and description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:8765/episode2.mp3",
                new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
        select(activity, 6, 1);
        dialog = finish(activity);
        assertEquals("Episode 2: The Interview", text(dialog, R.id.title_text));
        assertEquals("A talk with our first guest.", text(dialog, R.id.description_text));
    }

    @Test
    public void shareNamesAlbumArtistAndDate() {
        AudioItem item = item(AudioItem.Type.REMOTE_FILE, "http://127.0.0.1:8765/ep.mp3", "Ep 1");
        item.album = "Show";
        item.artist = "Host";
        // A feed-style date; share prints it as a short month, day and year.
        item.year = "Tue, 05 Mar 2019 10:00:00 GMT";
        Podcast13122 activity = screen(item);

        select(activity, 4, 0);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The shared text is Listening to, the title, then album, artist and date in parentheses,
        // then the uri.
        assertEquals("Listening to Ep 1 (Show, Host, Mar 5, 2019) http://127.0.0.1:8765/ep.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void dateParserReadsFeedAndIsoDates() {
        long march5 = 1551780000000L; // 2019-03-05T10:00:00Z
        // Still the same instant, so the day name is not checked against the date.
        assertEquals(march5, DateParser.parse("Mon, 5 Mar 2019 10:00:00 +0000").getTime()); // wrong day name
        // The offset is applied: 11:00 at +01:00 is the same instant as 10:00 at Z.
        assertEquals(march5, DateParser.parse("2019-03-05T11:00:00+01:00").getTime());
        assertEquals(march5, DateParser.parse("2019-03-05T10:00:00Z").getTime());
        // A year alone parses, and getYear counts from 1900.
        assertEquals(2019 - 1900, DateParser.parse("2019").getYear());
        // Text that cannot be parsed gives time 0, not null.
        assertEquals(0L, DateParser.parse("next week").getTime());
    }

    @Test
    public void setRingtoneServiceCopiesAndRegistersTheEpisodeOrReportsError() throws Exception {
        // Any bytes do, since the service copies the body without checking that it is audio.
        byte[] audio = "ID3 not really audio".getBytes();
        String base = serve(audio);
        final List<String> actions = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // Records each action in order, so the test can check that success came first and then the
        // error.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);

        // The first path is served. /missing gets a 404, which must end in BROADCAST_ERROR.
        for (String path : new String[] { "/tone.mp3", "/missing.mp3" }) {
            Intent intent = new Intent(context, SetRingtoneService.class);
            intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item(AudioItem.Type.REMOTE_FILE, base + path, "Tone"));
            intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
            // handleIntent runs the service's work on this thread, so each request has finished
            // before the loop goes on.
            Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        }

        // The alarm setting holds a uri to the copied file, and reading it back must give the
        // served body.
        Uri alarm = Uri.parse(Settings.System.getString(context.getContentResolver(), Settings.System.ALARM_ALERT));
        InputStream in = context.getContentResolver().openInputStream(alarm);
        // The buffer is larger than the body, so one read is expected to take it whole.
        byte[] copy = new byte[100];
        assertEquals(new String(audio), new String(copy, 0, in.read(copy)));
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR), actions);
    }
}
