package com.calbelix.band.pharis;

/** A track's tags. */
class TrackInfo {
    /**
     * A plain holder; the callback copies these three values unchanged.
     */
    String artist;
    String album;
    String year;
}
