/*
 * Names threads prefix-fdpool-P-T, where P counts factories across the process and T counts
 * threads per factory from 1. For example, the first factory made with "io" yields
 * "io-fdpool-1-1", then "io-fdpool-1-2". Every thread it makes is non-daemon.
 */
package com.valdanor.pinduoduo.arch.foundation.internal.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory capturing configuration and state.
 */
public class FoundationThreadFactory implements ThreadFactory {
    private static final AtomicInteger poolNumber
            = new AtomicInteger(1);
    private final String namePrefix;
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public FoundationThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix + "-fdpool-" + poolNumber.getAndIncrement() + "-";
    }

    @Override
    public Thread newThread(Runnable r) {
        return new FoundationThread(r, namePrefix + threadNumber.getAndIncrement());
    }

    static class FoundationThread extends Thread {

        FoundationThread(Runnable r, String name) {
            // A null group places the thread in the default group, and a stack size of 0 leaves
            // the platform default.
            super(null, r, name, 0);
            setDaemon(false);
        }
    }
}
