package com.calbelix.band.pharis;

/**
 * What the playlist manager is doing, or how its last job ended. The manager keeps it in its
 * preferences, so other components can read it.
 */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * Each job has a running state, then how it ended: done, error or, for loading and expanding,
     * cancelled.
     */
    LOADING,
    /** A saved playlist was loaded and is young enough. */
    FRESH,
    /** A saved playlist is older than the maximum age, so it was not loaded. */
    STALE,
    /** No playlist was saved. */
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
