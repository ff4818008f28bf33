package com.cydevia.laguarmada;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes for PendingIntents.
 */
public final class RequestCodes {
    /**
     * Atomic, so concurrent callers never get the same code. Past Integer.MAX_VALUE it wraps to
     * negative codes.
     */
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
