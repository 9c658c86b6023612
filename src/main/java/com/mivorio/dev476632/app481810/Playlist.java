/*
 * Keeps the episode list and a cursor into it. next and previous move the cursor through
 * positionOf and indexAt, which map between an item's index and its place in play order, using the
 * lazily made shuffleOrder under SHUFFLE. toJson and fromJson round-trip every field except the
 * playback state, and Builder makes new playlists with the cursor on the first item. Because the
 * fields are public, callers can change items without the cursor or shuffle order following; the
 * methods allow for this by checking isValidIndex and rebuilding the shuffle order when its size
 * no longer matches.
 */
package com.mivorio.dev476632.app481810;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of episodes with a current index, a play order (sequential or shuffled) and a
 * repeat mode. Playlists are made by Playlist.Builder or read from their JSON form, which
 * Podcast13122_PlaylistManager keeps in a file.
 */
public class Playlist {
    /**
     * The file the podcast screen keeps its playlist in, under the app's files directory.
     */
    public static final String SAVED_FILENAME = "Podcast13122_playlist.json";

    /**
     * Where a playlist or an item comes from. A playlist put together by the app is MANUAL; an
     * item's source follows from its type, and only a live stream's source is live.
     */
    public enum Source {
        MANUAL, REMOTE, LOCAL, ASSET, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * A null type is treated as a remote file, as is any type not listed.
         */
        static Source of(AudioItem.Type type) {
            if (type == null) {
                return REMOTE;
            }
            switch (type) {
                case LOCAL_FILE:
                    return LOCAL;
                case ASSET:
                    return ASSET;
                case LIVE_STREAM:
                    return LIVE;
                case REMOTE_FILE:
                default:
                    return REMOTE;
            }
        }
    }

    public enum Repeat {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum Order {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * Why the playlist moves on: MANUAL is the user's next button, AUTOMATIC the end of a track.
     * Only an automatic advance repeats a single track.
     */
    public enum Advance {
        MANUAL, AUTOMATIC
    }

    /**
     * Compared by isSameAs; two playlists with a null id never count as the same.
     */
    public String id;
    public String title;
    public String episodeClassName;
    public Source source = Source.MANUAL;
    /**
     * Asset paths of the items are relative to this folder when it is set.
     */
    public String folder;
    public Order order = Order.SEQUENTIAL;
    /**
     * The play order under SHUFFLE, a permutation of the item indexes. Made when first needed and
     * again when the item count no longer matches.
     */
    public List<Integer> shuffleOrder;
    public Repeat repeatMode = Repeat.OFF;
    /**
     * When the items were put together, in milliseconds since the epoch; 0 when unknown.
     */
    public long timestamp;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Runtime state only: toJson leaves it out, so a playlist read back starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Not checked against the items when set, so it can point past the end; getCurrentItem then
     * gives null.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so outside the package playlists come only from Builder or fromJson.
     */
    Playlist() {
    }

    /**
     * Called before playlists are compared field by field. Playlists need no setting up, so this
     * does nothing.
     */
    public static void prepare() {
    }

    /**
     * True when the podcast screen's playlist file exists.
     */
    public static boolean hasSaved(Context context) {
        return new File(context.getFilesDir(), SAVED_FILENAME).exists();
    }

    /**
     * The same playlist, perhaps in another state: both have the same non-null id.
     */
    public boolean isSameAs(Playlist other) {
        // Only the ids are compared, so two playlists with the same id but different items or
        // positions still count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    public int size() {
        // A null item list counts as empty, so every index check below treats it as size 0.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * The item at index, or null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The index of the first item with this uri, or -1.
     */
    public int indexOf(String uri) {
        for (int i = 0, s = size(); i < s; i++) {
            AudioItem item = items.get(i);
            // Null items are skipped. A null uri argument matches the first item whose uri is
            // null.
            if (item != null && ObjectUtils.equal(uri, item.uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * -1 when there is no current item.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // Checking -1 first keeps an index of -1 from matching when there is no current item.
        return index != -1 && index == currentIndex;
    }

    /**
     * Moves to the next item in play order and returns its index. An automatic advance under
     * ONE_TRACK stays on the current item. Past the last item the playlist wraps only under
     * ALL_TRACKS; otherwise the current index stays and -1 is returned. Without a current item the
     * first item in play order becomes current.
     */
    public int next(Advance advance) {
        int size = size();
        if (size == 0) {
            return -1;
        }
        // Applies only when there is a valid current item; without one, an automatic advance under
        // ONE_TRACK moves on like any other.
        if (advance == Advance.AUTOMATIC && repeatMode == Repeat.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // positionOf gives -1 when there is no current item, so adding 1 starts at position 0.
        // Example: with 3 items, SEQUENTIAL and current 2, position 3 is past the end, so OFF
        // returns -1 with current still 2, while ALL_TRACKS wraps to 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= size) {
            if (repeatMode != Repeat.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        // Under SHUFFLE with order [2, 0, 1] and current 0, positionOf gives 1, position becomes
        // 2, and index 1 becomes current.
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous item in play order and returns its index. Before the first item the
     * playlist wraps to the last only under ALL_TRACKS; otherwise the current index stays and -1
     * is returned. Without a current item the first item in play order becomes current.
     */
    public int previous() {
        int size = size();
        if (size == 0) {
            return -1;
        }
        // Unlike next, a missing current item does not step: position -1 becomes 0, the first item
        // in play order.
        int position = positionOf(currentIndex);
        if (position == -1) {
            position = 0;
        } else if (--position < 0) {
            if (repeatMode != Repeat.ALL_TRACKS) {
                return -1;
            }
            // Example: with 3 items and the current item at position 0, ALL_TRACKS makes position
            // 2, the last in play order, current.
            position = size - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * The place of item index in play order, or -1 for an invalid index.
     */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (order == Order.SHUFFLE) {
            // May build a new shuffle order first, which puts the current item at position 0.
            return getShuffleOrder().indexOf(index);
        }
        return index;
    }

    private int indexAt(int position) {
        // The position must be in 0..size-1; next and previous pass only positions they have
        // already brought into that range.
        return order == Order.SHUFFLE ? getShuffleOrder().get(position) : position;
    }

    /**
     * A new shuffle order starts at the current item, so the ones after it are all still to come.
     */
    private List<Integer> getShuffleOrder() {
        int size = size();
        // Rebuilt when missing or when the item count has changed, which includes a shuffleOrder
        // read back by fromJson that no longer fits the items.
        if (shuffleOrder == null || shuffleOrder.size() != size) {
            List<Integer> shuffled = new ArrayList<Integer>(size);
            for (int i = 0; i < size; i++) {
                shuffled.add(i);
            }
            Collections.shuffle(shuffled);
            if (isValidIndex(currentIndex)) {
                // Integer.valueOf makes this remove the element equal to currentIndex, not the
                // element at that position. Example: with 4 items and current 2, [3, 1, 2, 0]
                // becomes [3, 1, 0] and then [2, 3, 1, 0], so next plays 3, 1 and 0 before
                // wrapping.
                shuffled.remove(Integer.valueOf(currentIndex));
                shuffled.add(0, currentIndex);
            }
            shuffleOrder = shuffled;
        }
        return shuffleOrder;
    }

    /**
     * The saved form. The playback state is not saved; item sources follow from their types.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // put with a null value leaves the key out, so fromJson's defaults apply to missing
        // strings and to null enums.
        json.put("id", id);
        json.put("title", title);
        json.put("episodeClassName", episodeClassName);
        json.put("source", source != null ? source.name() : null);
        json.put("folder", folder);
        json.put("order", order != null ? order.name() : null);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        json.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
        json.put("timestamp", timestamp);
        // The cursor is saved as it is, even -1 or out of range, and fromJson reads it back
        // without checking.
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (int i = 0, s = size(); i < s; i++) {
            AudioItem item = items.get(i);
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("uri", item.uri);
            jsonItem.put("title", item.title);
            jsonItem.put("description", item.description);
            jsonItem.put("album", item.album);
            jsonItem.put("artist", item.artist);
            jsonItem.put("year", item.year);
            jsonItem.put("type", item.type != null ? item.type.name() : null);
            array.put(jsonItem);
        }
        json.put("items", array);
        return json;
    }

    /**
     * Reads the saved form. Throws JSONException for a damaged form and IllegalArgumentException
     * for an enum name that does not exist.
     */
    public static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.episodeClassName = json.optString("episodeClassName", null);
        // Missing enum names fall back to the field defaults, so a form written with nulls reads
        // back as MANUAL, SEQUENTIAL and OFF.
        playlist.source = Source.valueOf(json.optString("source", Source.MANUAL.name()));
        playlist.folder = json.optString("folder", null);
        playlist.order = Order.valueOf(json.optString("order", Order.SEQUENTIAL.name()));
        JSONArray shuffled = json.optJSONArray("shuffleOrder");
        if (shuffled != null) {
            playlist.shuffleOrder = new ArrayList<Integer>(shuffled.length());
            for (int i = 0; i < shuffled.length(); i++) {
                playlist.shuffleOrder.add(shuffled.getInt(i));
            }
        }
        playlist.repeatMode = Repeat.valueOf(json.optString("repeatMode", Repeat.OFF.name()));
        // timestamp, items and each item's uri are required: getLong, getJSONArray and getString
        // throw JSONException when they are absent.
        playlist.timestamp = json.getLong("timestamp");
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonItem = array.getJSONObject(i);
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = jsonItem.getString("uri");
            builder.title = jsonItem.optString("title", null);
            builder.description = jsonItem.optString("description", null);
            builder.album = jsonItem.optString("album", null);
            builder.artist = jsonItem.optString("artist", null);
            builder.year = jsonItem.optString("year", null);
            builder.type = AudioItem.Type.valueOf(jsonItem.optString("type", AudioItem.Type.REMOTE_FILE.name()));
            playlist.items.add(builder.build());
        }
        // Defaults to -1, so a form without it has no current item.
        playlist.currentIndex = json.optInt("currentIndex", -1);
        return playlist;
    }

    /**
     * Puts a playlist together. Whoever fills in the items may mark the builder RUNNING, then
     * COMPLETE, or CANCELLED to give up: a cancelled builder builds nothing.
     */
    public static class Builder {
        public enum State {
            NEW, RUNNING, CANCELLED, COMPLETE
        }

        public String id;
        /**
         * Null means the app's label.
         */
        public String title;
        public String episodeClassName;
        public Source source = Source.MANUAL;
        public String folder;
        public Order order = Order.SEQUENTIAL;
        public Repeat repeat = Repeat.OFF;
        public List<AudioItem> items;
        public long timestamp;
        /**
         * volatile, so a cancel written by another thread is seen by build() without locking.
         */
        public volatile State state = State.NEW;

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The playlist, with the first item current; null when the builder was cancelled.
         */
        public Playlist build() {
            // Only CANCELLED stops the build; NEW and RUNNING builders build just like COMPLETE
            // ones.
            if (state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title != null ? title : AppName.getString(context, 0);
            playlist.episodeClassName = episodeClassName;
            playlist.source = source;
            playlist.folder = folder;
            playlist.order = order;
            playlist.repeatMode = repeat;
            playlist.timestamp = timestamp;
            if (items != null) {
                // The items are copied into the playlist's own list, so later changes to the
                // builder's list do not show in it. The AudioItem objects themselves are shared.
                playlist.items.addAll(items);
            }
            // The cursor starts on item 0 even under SHUFFLE, and the first shuffle order then
            // begins with it.
            playlist.currentIndex = playlist.size() > 0 ? 0 : -1;
            return playlist;
        }
    }
}
