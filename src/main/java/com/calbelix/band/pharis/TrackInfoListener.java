package com.calbelix.band.pharis;

/** Receives the tags read from a track. */
interface TrackInfoListener {
    /**
     * info may be null; TrackInfoCallback then shows blank artist, album and year.
     */
    void onTrackInfo(TrackInfo info);
}
