/*
 * Counts how many times in a row the same value is reported and sleeps for a growing delay taken
 * from retryDelays before the next retry.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.os.SystemClock;

/**
 * has retry logic for 5/5/15/15/30/30/60 seconds + backoffs
 *
 */

public class RetryBackoff {
    int[] retryDelays = { 0, 5, 5, 15, 15, 30, 30, 60, 120, 240, 480, 960 };

    private long lastValue;

    private int count;

    public RetryBackoff() {
        reset();
    }

    /**
     * Repeating the last value adds one retry; a new value restarts the count at zero.
     */
    public void setLast(long value) {
        if (value == lastValue) {
            count++;
        } else {
            lastValue = value;
            count = 0;
        }
    }

    public void waitBeforeRetry(long val) {
        int seconds = computeDelay(val);
        if (seconds > 0) {
            SystemClock.sleep(seconds * 1000);
        }
    }

    /**
     * Returns -1, meaning no wait, unless curTime equals the last value with at least one repeat.
     * After setLast(7) twice, count is 1 and this returns 5. Counts past the end reuse the last
     * entry, 960.
     */
    int computeDelay(long curTime) {
        if (curTime == lastValue && count > 0) {
            int index = Math.min(this.count, retryDelays.length - 1);
            return retryDelays[index];
        } else {
            return -1;
        }
    }

    public void reset() {
        lastValue = -2;
        count = 0;
    }
}
