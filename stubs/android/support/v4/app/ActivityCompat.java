// Stand-in for the Android support library class ActivityCompat, written for this project.
package android.support.v4.app;

import android.app.Activity;

/** Hands each call on to the framework Activity. */
public class ActivityCompat {

    private ActivityCompat() {
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        // The library answers false below API 23. This stub calls straight through.
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
