// Stand-in for the Android support library class ContextCompat, written for this project.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

/** Hands each call on to the framework Context. */
public class ContextCompat {

    private ContextCompat() {
    }

    /** @return PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // The library calls startService below API 26. This stub never does.
        context.startForegroundService(intent);
    }
}
