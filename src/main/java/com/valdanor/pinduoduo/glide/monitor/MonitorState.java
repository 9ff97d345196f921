/*
 * Keeps a process-wide monitoring flag, starting false, which isEnabled reads atomically.
 */
package com.valdanor.pinduoduo.glide.monitor;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MonitorState {

    private static final AtomicBoolean enabled = new AtomicBoolean(false);
    private static final AtomicInteger counter = new AtomicInteger(0);

    public static boolean isEnabled() {
        return enabled.get();
    }

}
