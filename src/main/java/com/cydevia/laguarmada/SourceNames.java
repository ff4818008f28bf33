package com.cydevia.laguarmada;

import android.content.Context;

/**
 * Names the source of what is played, for texts such as "listening to ...".
 */
public final class SourceNames {
    /**
     * The app itself, the only source this app knows.
     */
    public static final int SOURCE_APP = 0;

    private SourceNames() {
    }

    /**
     * Every caller gets SOURCE_APP.
     */
    public static int getDefaultSourceId(Context context) {
        return SOURCE_APP;
    }

    /**
     * The name of the source with the given id: the app's name by default.
     */
    public static String getSourceName(Context context, int id) {
        // The id is not used: every id gives the app's label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
