package com.calbelix.band.pharis;

/**
 * What a stream server reports about its stream: the song title, whether the stream is online,
 * the listener counts and the bitrate in kbps. A file track has no such report and is answered
 * with the shared empty() instance, which the activity recognises by reference.
 */
public class TrackMetadata {
    /**
     * The one shared empty instance. Callers compare with == against empty(), so a copy of it
     * would not count as empty.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    /**
     * The stream status number exactly as the server reports it.
     */
    public int online;
    public int currentListeners;
    /** The unique listeners. */
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String title;

    TrackMetadata(String title) {
        this.title = title;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The song title the server reports, or "" for none. Never null.
     */
    public String getTitle() {
        return title;
    }
}
