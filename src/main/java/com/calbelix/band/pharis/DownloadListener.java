package com.calbelix.band.pharis;

/** Listens to a track's download. */
interface DownloadListener {
    /**
     * Told of a loaded track, or of a status code with its page.
     */
    interface Callback {
        void onTrackLoaded(TrackMetadata track);

        void onStatus(String html, int status);
    }
}
