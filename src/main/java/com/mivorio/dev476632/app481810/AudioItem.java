/*
 * Carries one episode between components as a Parcelable and through comparisons. Items are made
 * with Builder, which derives source from type, or read back from a Parcel in the order
 * writeToParcel wrote them. isSameAs and areSame compare identity by uri and type only, while
 * equals also compares every text and the source. The type predicates group the four types into
 * network and on-device items.
 */
package com.mivorio.dev476632.app481810;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist: where it is (uri and type), what it is called and its tags. The
 * source follows from the type, so a live stream's source reports isLive().
 */
public class AudioItem implements Parcelable {
    /**
     * The type decides the source, identity and the isStreamable and isLocal groupings.
     */
    public enum Type {
        REMOTE_FILE, LOCAL_FILE, ASSET, LIVE_STREAM
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;
    /**
     * Set by Builder.build from the type, or read from a Parcel; the no-argument constructor
     * leaves it null.
     */
    public Playlist.Source source;

    public AudioItem() {
    }

    /**
     * Fields are read in the exact order writeToParcel writes them; changing one order without the
     * other shifts every field.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // Enums travel as their names, with null for a missing value; an unknown name makes
        // valueOf throw IllegalArgumentException.
        type = typeName != null ? Type.valueOf(typeName) : null;
        String sourceName = in.readString();
        source = sourceName != null ? Playlist.Source.valueOf(sourceName) : null;
    }

    /**
     * An item with no uri or texts, for comparisons where there is no current item.
     */
    public static AudioItem empty() {
        AudioItem.Builder builder = new AudioItem.Builder();
        // With uri "" and type REMOTE_FILE, two empty items are the same by isSameAs, and neither
        // is the same as a null item.
        builder.uri = "";
        builder.title = "";
        builder.type = Type.REMOTE_FILE;
        return builder.build();
    }

    /**
     * True for items fetched over the network: remote files and live streams.
     */
    public boolean isStreamable() {
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
    }

    /**
     * True for items on the device: local files and assets.
     */
    public boolean isLocal() {
        return type == Type.LOCAL_FILE || type == Type.ASSET;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * The same episode: same uri and type, whatever the texts say.
     */
    public boolean isSameAs(AudioItem other) {
        // Titles, tags and source are ignored; a null uri matches only another null uri.
        return other != null && ObjectUtils.equal(uri, other.uri) && type == other.type;
    }

    /**
     * isSameAs for two items either of which may be null; two nulls are the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls and the same object; a null and a non-null item are never the
        // same.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year)
                && type == other.type
                && source == other.source;
    }

    @Override
    public int hashCode() {
        // Only uri, title and type are hashed, a subset of the fields equals compares, so equal
        // items always share a hash.
        int hash = uri != null ? uri.hashCode() : 0;
        hash = 31 * hash + (title != null ? title.hashCode() : 0);
        hash = 31 * hash + (type != null ? type.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // With no title the uri is shown, or "null" when it is null too.
        return title != null && title.length() > 0 ? title : String.valueOf(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // Null enums are written as null strings, which the Parcel constructor reads back as null.
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(source != null ? source.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String album;
        public String artist;
        public String year;
        /**
         * Defaults to REMOTE_FILE, so a builder whose type is never set yields a remote file.
         */
        public Type type = Type.REMOTE_FILE;

        /**
         * The source is derived from the type.
         */
        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.album = album;
            item.artist = artist;
            item.year = year;
            item.type = type;
            // The source always comes from Playlist.Source.of(type), so it cannot disagree with
            // the type.
            item.source = Playlist.Source.of(type);
            return item;
        }
    }
}
