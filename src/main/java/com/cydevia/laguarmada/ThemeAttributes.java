package com.cydevia.laguarmada;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme and from styles.
 */
public final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /**
     * The colour a theme attribute holds, 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are resolved, so value holds the final colour or resource.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A colour literal is held in data itself.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // A reference to a colour resource is read through it; anything else gives 0.
        return value.resourceId != 0 ? context.getColor(value.resourceId) : 0;
    }

    /**
     * The resource id a theme attribute refers to, 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The text colour of a style: its android:textColor, else its android:textColorPrimary.
     */
    public static int getTextColor(Context context, int styleRes) {
        TypedArray a = context.obtainStyledAttributes(styleRes,
                new int[]{android.R.attr.textColor, android.R.attr.textColorPrimary});
        try {
            // textColorPrimary is used only when the style has no textColor; with neither, the
            // result is black.
            return a.hasValue(0) ? a.getColor(0, Color.BLACK) : a.getColor(1, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    public static int primaryTextColor(int textColor) {
        return textColor;
    }

    /**
     * The same colour, dimmed to half of the primary colour's opacity.
     */
    public static int secondaryTextColor(int textColor, int primaryColor) {
        // Keeps the colour's RGB and takes half the primary colour's alpha. E.g. 0xFF202020 with
        // an opaque primary gives 0x7F202020.
        return (textColor & 0x00ffffff) | ((Color.alpha(primaryColor) / 2) << 24);
    }
}
