package com.cydevia.laguarmada;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the user's podcast and streaming preferences.
 */
public final class PodcastPreferences {
    private static final String PREFERENCES_NAME = "com.cydevia.laguarmada.PodcastPreferences";
    private static final String KEY_STREAMING_MODE = "STREAMING_MODE";

    private PodcastPreferences() {
    }

    /**
     * The saved streaming mode, STREAM when none is saved or the saved name is unknown.
     */
    public static StreamingMode getStreamingMode(Context context) {
        // Private to this app, under its own file name.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        try {
            // The mode is saved by its enum name, so renaming a constant turns a saved choice back
            // into STREAM.
            return StreamingMode.valueOf(prefs.getString(KEY_STREAMING_MODE, StreamingMode.STREAM.name()));
        } catch (IllegalArgumentException ex) {
            return StreamingMode.STREAM;
        }
    }
}
