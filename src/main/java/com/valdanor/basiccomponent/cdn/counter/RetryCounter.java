/*
 * Keeps one thread-safe retry count for a key, plus an enabled flag that starts true. Both are
 * atomic, so increments from concurrent threads are not lost. setCount overwrites the value
 * outright, so setCount(0) resets it.
 */
package com.valdanor.basiccomponent.cdn.counter;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RetryCounter {

    private final String key;

    private final AtomicInteger count = new AtomicInteger(0);

    private final AtomicBoolean enabled = new AtomicBoolean(true);

    public RetryCounter(String key) {
        this.key = key;
    }

    public void increment() {
        count.incrementAndGet();
    }

    public void setCount(int i) {
        count.set(i);
    }

    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }

    public int getCount() {
        return count.get();
    }

    public boolean isEnabled() {
        return enabled.get();
    }

}
