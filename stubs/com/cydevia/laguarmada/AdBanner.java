// Stand-in for the outside ad banner service, written for this project.
package com.cydevia.laguarmada;

import android.app.Activity;
import android.widget.LinearLayout;

/** Shows no ads: the banner layout is left empty. */
public class AdBanner {

    private AdBanner() {
    }

    public static void show(Activity activity, LinearLayout layout) {
    }

    public static void reset() {
    }
}
