package com.cydevia.laguarmada;

import android.app.Application;

/**
 * The app's process: sets up what services and activities share before any of them starts.
 */
public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before any activity or service is created, so they can all use
        // ConnectivityChecker.
        ConnectivityChecker.init(this);
    }
}
