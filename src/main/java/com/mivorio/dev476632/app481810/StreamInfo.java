/*
 * An immutable value that RemoteInfoTask.parse builds from one statistics line and
 * RemoteInfoListener reads to fill the track info dialog. The counts are public final fields, and
 * the title is read through getDescription.
 */
package com.mivorio.dev476632.app481810;

/**
 * The statistics a live stream's server reports (a SHOUTcast-style 7.html line): whether the
 * stream is online, its listener counts, its bitrate in kbps and the title now playing.
 */
public class StreamInfo {
    /**
     * The shared instance that empty() returns; all its counts are 0 and its description is the
     * empty string.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /** 1 while the server has a source, 0 when it is offline. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String description;

    StreamInfo(int online, int currentListeners, int uniqueListeners, int peakListeners,
               int maxListeners, int bitrate, String description) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // A null title becomes the empty string, so getDescription never returns null and callers
        // can test its length directly.
        this.description = (description != null) ? description : "";
    }

    /**
     * The stream's current title; never null, empty when the server names none.
     */
    public String getDescription() {
        return description;
    }

    /**
     * The one instance that stands for "no statistics"; callers compare it by identity.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }
}
