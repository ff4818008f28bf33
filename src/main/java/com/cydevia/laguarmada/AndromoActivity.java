package com.cydevia.laguarmada;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * The base of the app's screens: lays out the screen, sets its toolbar as the action bar, offers
 * Up to a parent screen of this app, and logs the screen.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Tells whether a screen has a parent screen in this app.
     */
    public static class ParentChecker {
        /**
         * True when one of the screen's parent class names names an activity of this app.
         */
        public boolean isReachable(Activity activity, String theme) {
            // The theme is not consulted; reachability rests only on whether findParent resolves a
            // parent.
            return findParent(activity) != null;
        }

        /**
         * Returns the first name, in array order, that the package manager resolves to an activity
         * of this app, or null when none does or the array is null. The cast throws for any
         * activity that is not an AndromoActivity.
         */
        static ComponentName findParent(Activity activity) {
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    ComponentName component = new ComponentName(activity, name);
                    try {
                        // This is only a lookup. A name that is not a declared activity throws,
                        // and the loop tries the next one.
                        activity.getPackageManager().getActivityInfo(component, 0);
                        return component;
                    } catch (PackageManager.NameNotFoundException ex) {
                        // Not an activity of this app.
                    }
                }
            }
            return null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    /**
     * ParentChecker tries these names in order; null means the screen has no parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                // Up is offered only when the action bar exists and the subclass reports a
                // reachable parent.
                if (getActionBar() != null && isParentReachable()) {
                    getActionBar().setDisplayHomeAsUpEnabled(true);
                }
                // -1 for both colours, since no swatch is chosen here.
                onToolbarSwatchReady(-1, -1);
            }
        }
        // Runs on every create, so a screen recreated after a configuration change is logged
        // again.
        Analytics.logEvent(getActivityTypeForAnalytics(), "Screen", getActivityTitleForAnalytics());
    }

    /**
     * Called once the toolbar is set, with the text colours of the swatch chosen for it, -1 for none.
     */
    protected void onToolbarSwatchReady(int chosenSwatchBodyTextColor, int chosenSwatchTitleTextColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        // The title reaches the toolbar through the action bar it was set as.
        setTitle(titleResId);
    }

    /**
     * Finishes creating the options menu that the subclass inflated; shown when showMenu is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = ParentChecker.findParent(this);
            if (parent != null) {
                // CLEAR_TOP removes the screens above a parent already in the task instead of
                // stacking a new one; finish then drops this screen.
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // When no parent resolves, Up falls back to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Final, so subclasses hand over retained state through onRetainCustomNonConfigurationInstance
     * instead.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
