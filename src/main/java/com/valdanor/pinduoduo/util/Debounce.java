package com.valdanor.pinduoduo.util;

public class Debounce {
    /**
     * Shared across all callers, so one click anywhere suppresses clicks elsewhere within the
     * window.
     */
    private static long lastCallTime = 0;

    public static synchronized boolean isRapidClick() {
        return isWithinInterval(500L);
    }

    // Returns true if called again within the interval; otherwise records this call's time.
    public static synchronized boolean isWithinInterval(long interval) {
        boolean inInterval;
        long now = System.currentTimeMillis();
        long timeDiff = now - lastCallTime;
        // With last call at 1000 and interval 500, now=1300 returns true and keeps 1000. A zero or
        // negative diff counts as outside and resets.
        inInterval = 0 < timeDiff && timeDiff < interval;
        if (!inInterval) {
            lastCallTime = now;
        }
        return inInterval;
    }
}
