package com.valdanor.basiccomponent.cdn.util;

/**
 * Wall-clock milliseconds for the CDN timings and reports.
 */
public class TimeUtil {

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Duration between two stamps; 0 when the start was never set or lies after the end.
     */
    public static long elapsed(long end, long start) {
        if (start <= 0 || end < start) {
            return 0;
        }
        return end - start;
    }

    public static long elapsedSince(long start) {
        return elapsed(now(), start);
    }

    /**
     * Turns a start stamp into the time passed since it, as the fail reports print it.
     */
    public static long normalize(long timestamp) {
        return elapsedSince(timestamp);
    }
}
