package com.calbelix.band.pharis;

import android.content.Context;

/**
 * Titles of the app's activities, by their index in R.array.activity_000_classes.
 */
final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The title of the activity at that index (its "<Class>_activity_title" string), or the app's
     * name for -1, an index out of range or a class without a title.
     */
    static String getActivityName(Context context, int index) {
        // The array holds class names without the package; a title string is looked up as
        // "<name>_activity_title".
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);

        if (index >= 0 && index < classNames.length) {
            // getIdentifier gives 0 when no string of that name exists, so the app's name is used.
            int titleRes = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string",
                    context.getPackageName());

            if (titleRes != 0) {
                return context.getString(titleRes);
            }
        }
        return context.getString(R.string.app_name);
    }
}
