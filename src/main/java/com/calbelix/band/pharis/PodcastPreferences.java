package com.calbelix.band.pharis;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings kept in the app's preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        // MODE_PRIVATE keeps the file to this app.
        SharedPreferences preferences =
                context.getSharedPreferences("com.calbelix.band.pharis.PodcastPreferences", Context.MODE_PRIVATE);

        // A stored name that matches no PlayerType makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(preferences.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
