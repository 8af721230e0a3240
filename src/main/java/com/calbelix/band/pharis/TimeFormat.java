package com.calbelix.band.pharis;

import java.util.Locale;

/**
 * Formats a playback time given in whole seconds: "m:ss", and "h:mm:ss" from an hour on. For
 * example, 65 gives "1:05" and 3725 gives "1:02:05".
 */
public final class TimeFormat {
    public static String format(int seconds) {
        int hours = seconds / 3600;
        // Once hours are shown, minutes wrap at 60: 3725 / 60 = 62, and 62 % 60 = 2.
        int minutes = seconds / 60 % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
