package com.calbelix.band.pharis;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook and, when
 * the screen asks for it, the layout's Toolbar as the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The subclass's layout must be set before the toolbar lookup below, which searches that
        // layout.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);

            // A layout without an R.id.toolbar view is left with whatever action bar the theme
            // gives.
            if (toolbar != null) {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The Up arrow shows only when there is a parent screen to go back to.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Called with the colours of the toolbar's header image. No screen here has a header image, so
     * nothing calls it yet.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** The app's activity class names, without the package prefix. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called when an ad may be loaded again. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();

        // Without an action bar, the window title takes the text instead.
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * Finishes the screen's options menu. The base adds no items of its own and returns true, so
     * the menu shows.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    /** Tells whether a screen has a parent screen to navigate up to. */
    public static class ParentNavigation {
        /**
         * A parent is reachable when the activity class list names an activity other than the
         * given one.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // Only an AndromoActivity has a class list to look through.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }

            // Compares full names, e.g. package "com.calbelix.band.pharis" and list entry "Player"
            // give "com.calbelix.band.pharis.Player".
            String ownName = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";

            // Any entry other than the activity's own name counts, so an empty list, or one naming
            // only this activity, gives false.
            for (String className : ((AndromoActivity)activity).getParentClassNamesArray()) {
                if (!ownName.equals(prefix + className)) {
                    return true;
                }
            }
            return false;
        }
    }
}
