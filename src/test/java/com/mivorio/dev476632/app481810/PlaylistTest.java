/*
 * Checks the Playlist and AudioItem rules under Robolectric, using the test Application as the
 * Context. It covers identity by id, index bounds, navigation by repeat mode and by shuffle order,
 * the JSON round trip, the cancelled builder, the saved-file check, and AudioItem sameness and
 * parcelling. Two helpers build the fixtures: item makes one AudioItem whose title comes from its
 * uri, and playlist makes count remote-file items numbered from 0. Each test builds its own
 * playlists, so the only state the tests share is the application and its files directory.
 */
package com.mivorio.dev476632.app481810;

import android.app.Application;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules of Playlist and AudioItem the podcast screen and the audio service rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application: Playlist.Builder takes it as its Context, and hasSaved looks in
     * its files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The title is derived from the uri, so every item in a playlist has a different title and the
     * JSON test can tell items apart.
     */
    private static AudioItem item(String uri, AudioItem.Type type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = "Title of " + uri;
        builder.type = type;
        return builder.build();
    }

    /**
     * Item i gets a uri ending in i.mp3, so a test can ask indexOf for the uri of a known index; a
     * count of 0 gives an empty list.
     */
    private Playlist playlist(String id, int count) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = id;
        builder.items = new ArrayList<AudioItem>();
        for (int i = 0; i < count; i++) {
            builder.items.add(item("http://127.0.0.1:8765/" + i + ".mp3", AudioItem.Type.REMOTE_FILE));
        }
        return builder.build();
    }

    @Test
    public void sameAsGoesByIdAndIndexesByRange() {
        Playlist a = playlist("p", 3);
        // isSameAs compares only ids: a one-item playlist with id p matches a three-item one.
        assertTrue(a.isSameAs(playlist("p", 1)));
        assertFalse(a.isSameAs(playlist("q", 3)));
        assertFalse(a.isSameAs(null));
        // Two null ids do not match, so a playlist without an id never counts as the same as
        // another.
        assertFalse(playlist(null, 3).isSameAs(playlist(null, 3)));

        // A new playlist starts at index 0, or at -1 when it has no items.
        assertEquals(0, a.getCurrentIndex());
        assertEquals(-1, playlist("p", 0).getCurrentIndex());
        assertTrue(a.isValidIndex(2));
        assertFalse(a.isValidIndex(3));
        assertFalse(a.isValidIndex(-1));
        // Out-of-range indexes give null from the getters rather than throwing.
        assertNull(a.getItem(3));
        assertNull(a.getUri(-1));
        assertEquals(2, a.indexOf("http://127.0.0.1:8765/2.mp3"));
        assertEquals(-1, a.indexOf("http://127.0.0.1:8765/9.mp3"));
        // With the current index set to -1 there is no current item, and -1 itself does not count
        // as current.
        a.setCurrentIndex(-1);
        assertFalse(a.isCurrent(-1));
        assertNull(a.getCurrentItem());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("p", 3);
        // With the default repeat mode, previous at index 0 gives -1. next then walks from 0 to 1
        // to 2, whether manual or automatic, and gives -1 past the end while the current index
        // stays at 2.
        assertEquals(-1, p.previous());
        assertEquals(1, p.next(Playlist.Advance.MANUAL));
        assertEquals(2, p.next(Playlist.Advance.AUTOMATIC));
        assertEquals(-1, p.next(Playlist.Advance.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // With ONE_TRACK, an automatic advance stays on the same track, but manual steps still
        // move back and forward.
        p.repeatMode = Playlist.Repeat.ONE_TRACK;
        assertEquals(2, p.next(Playlist.Advance.AUTOMATIC));
        assertEquals(1, p.previous());
        assertEquals(2, p.next(Playlist.Advance.MANUAL));

        // With ALL_TRACKS the list wraps: next from 2 gives 0, and previous from 0 gives 2.
        p.repeatMode = Playlist.Repeat.ALL_TRACKS;
        assertEquals(0, p.next(Playlist.Advance.AUTOMATIC));
        assertEquals(2, p.previous());

        // When no item is current, next begins at index 0.
        p.setCurrentIndex(-1);
        assertEquals(0, p.next(Playlist.Advance.MANUAL));
    }

    @Test
    public void shuffleVisitsEveryItemOnceFromTheCurrentOne() {
        // Shuffle starts from current index 4. Each next must return an index not seen before
        // until it returns -1, so six distinct indexes prove every item is visited exactly once.
        Playlist p = playlist("p", 6);
        p.setCurrentIndex(4);
        p.order = Playlist.Order.SHUFFLE;
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(4);
        int index;
        while ((index = p.next(Playlist.Advance.MANUAL)) != -1) {
            assertTrue(seen.add(index));
        }
        assertEquals(6, seen.size());
        // The first entry of shuffleOrder is the item that was current when shuffle was turned on.
        assertEquals(4, (int) p.shuffleOrder.get(0));
        // After the walk the current item is the last shuffle entry, at position 5. previous steps
        // back to position 4 in shuffle order, not in list order, and next returns to the last
        // item.
        int last = p.getCurrentIndex();
        int before = p.previous();
        assertEquals(before, (int) p.shuffleOrder.get(4));
        assertEquals(last, p.next(Playlist.Advance.MANUAL));
    }

    @Test
    public void jsonFormRoundTrips() throws JSONException {
        // Sets every builder field the JSON carries, changes a year after build and moves the
        // current index to 1. The test then compares the original with a copy parsed from its own
        // JSON text.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Podcast13122/podcast_playlist_0";
        builder.folder = "audio";
        builder.order = Playlist.Order.SHUFFLE;
        builder.repeat = Playlist.Repeat.ALL_TRACKS;
        builder.timestamp = 1234567L;
        builder.items = new ArrayList<AudioItem>();
        builder.items.add(item("http://127.0.0.1:8765/live", AudioItem.Type.LIVE_STREAM));
        builder.items.add(item("ep2.mp3", AudioItem.Type.ASSET));
        Playlist p = builder.build();
        p.items.get(1).year = "2020-01-02";
        p.next(Playlist.Advance.MANUAL);

        Playlist copy = Playlist.fromJson(new JSONObject(p.toJson().toString()));
        // Equal JSON text shows the copy writes back the same fields, including the year changed
        // after build.
        assertEquals(p.toJson().toString(), copy.toJson().toString());
        assertEquals(p.getCurrentIndex(), copy.getCurrentIndex());
        // Each item's type comes back through its source: only the LIVE_STREAM item reports live.
        assertTrue(copy.getItem(0).source.isLive());
        assertFalse(copy.getItem(1).source.isLive());

        // The item title is part of the JSON, so renaming it in the copy makes the two texts
        // differ.
        copy.items.get(1).title = "Renamed";
        assertNotEquals(p.toJson().toString(), copy.toJson().toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void jsonWithAnUnknownTypeIsRejected() throws JSONException {
        // A type name outside AudioItem.Type makes fromJson throw IllegalArgumentException rather
        // than skip the item.
        Playlist.fromJson(new JSONObject("{\"timestamp\": 1, \"items\": [{\"uri\": \"x\", \"type\": \"VINYL\"}]}"));
    }

    @Test
    public void cancelledBuilderBuildsNothingAndHasSavedSeesTheFile() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        // A builder in the CANCELLED state gives null from build.
        builder.state = Playlist.Builder.State.CANCELLED;
        assertNull(builder.build());

        // hasSaved turns true as soon as this file exists in the files directory, even when the
        // file is empty.
        File file = new File(app.getFilesDir(), "Podcast13122_playlist.json");
        assertFalse(Playlist.hasSaved(app));
        assertTrue(file.createNewFile());
        assertTrue(Playlist.hasSaved(app));
    }

    @Test
    public void audioItemsAreSameByUriAndTypeAndParcel() {
        // isSameAs compares uri and type and ignores the title, while equals also takes the title
        // into account.
        AudioItem a = item("http://127.0.0.1:8765/1.mp3", AudioItem.Type.REMOTE_FILE);
        AudioItem renamed = item(a.uri, AudioItem.Type.REMOTE_FILE);
        renamed.title = "Other";
        assertTrue(a.isSameAs(renamed));
        assertNotEquals(a, renamed);
        assertFalse(a.isSameAs(item(a.uri, AudioItem.Type.LIVE_STREAM)));
        // areSame treats two nulls as the same, but null and an item as different.
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(null, a));
        assertFalse(a.isSameAs(AudioItem.empty()));

        // A remote file is streamable and not local; an asset is local, an asset, and not
        // streamable.
        assertTrue(a.isStreamable() && !a.isLocal());
        AudioItem asset = item("ep.mp3", AudioItem.Type.ASSET);
        assertTrue(asset.isLocal() && asset.isAsset() && !asset.isStreamable());

        // The artist is set after build, so the parcel must carry fields the builder did not set.
        // setDataPosition(0) rewinds the parcel before it is read back.
        a.artist = "Host";
        Parcel parcel = Parcel.obtain();
        a.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(a, AudioItem.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }
}
