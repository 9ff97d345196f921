package com.bumptech.glide.util;

import android.os.SystemClock;

/**
 * Millisecond timings for load records and logs, on the monotonic clock.
 */
public final class Clock {

    private Clock() {
    }

    public static long now() {
        return SystemClock.elapsedRealtime();
    }

    public static long elapsedSince(long start) {
        return now() - start;
    }

    public static long between(long end, long start) {
        return end - start;
    }
}
