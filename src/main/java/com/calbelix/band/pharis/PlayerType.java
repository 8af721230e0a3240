package com.calbelix.band.pharis;

/** How the audio screen plays its tracks. */
public enum PlayerType {
    /**
     * The only value, so every track is played as STREAM.
     */
    STREAM
}
