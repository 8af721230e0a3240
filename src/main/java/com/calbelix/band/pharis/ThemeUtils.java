/*
 * Resolves attributes against the theme a context carries. Resource ids come from
 * Theme.resolveAttribute and colours from a one-entry TypedArray. getThemedContext puts another
 * theme over an existing context, so these readers can then be used on the result.
 */
package com.calbelix.band.pharis;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values from a context's theme. An attribute the theme lacks gives 0.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();

        // resolveRefs true follows attribute references to the final value. A value given inline
        // rather than as a resource still leaves resourceId at 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, 0);
    }

    private static int getAttrColor(Context context, int attr, int fallback) {
        // The array is styled from the context's current theme. Index 0 is the one attribute
        // requested.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, fallback);

        // Recycling returns the array to a shared pool, so it has to come after getColor has read
        // from it.
        array.recycle();
        return color;
    }

    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's colorPrimary. */
    static int getPrimaryColor(Context context) {
        return getAttrColor(context, R.attr.colorPrimary);
    }

    /** The theme's secondary text colour, else the fallback. */
    static int getSecondaryColor(Context context, int fallback) {
        return getAttrColor(context, android.R.attr.textColorSecondary, fallback);
    }
}
