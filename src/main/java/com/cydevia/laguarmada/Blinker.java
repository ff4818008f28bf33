/*
 * Repeats a runnable on the main thread. The task runs it and then reposts itself after
 * intervalMillis, but only while running is true.
 */
package com.cydevia.laguarmada;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable again and again, every intervalMillis, while running.
 */
public class Blinker {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    long intervalMillis = 500L;
    final Runnable task;

    public Blinker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    public void stop() {
        // After stop, any run of the task that still starts finds running false, so it neither
        // calls the runnable nor reposts.
        handler.removeCallbacks(task);
        running = false;
    }
}
