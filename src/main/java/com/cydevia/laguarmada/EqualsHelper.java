/*
 * Two nulls match, a null never matches a non-null, and otherwise a.equals(b) decides.
 */
package com.cydevia.laguarmada;

/**
 * Null-safe equality.
 */
public final class EqualsHelper {
    private EqualsHelper() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
