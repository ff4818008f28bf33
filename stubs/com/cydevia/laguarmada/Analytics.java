// Stand-in for the outside analytics service, written for this project.
package com.cydevia.laguarmada;

import android.util.Log;

/** Writes events to the log instead of sending them anywhere. */
public class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
