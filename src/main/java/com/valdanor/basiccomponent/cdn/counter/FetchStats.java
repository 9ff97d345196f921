/*
 * Holds thread-safe per-key counters for total requests and failed requests, plus an enabled flag
 * that starts true. Each value sits in its own atomic field, so threads can bump or reset one
 * without locking and without touching the others. The setters overwrite a value outright, so
 * setCount(0) resets the total.
 */
package com.valdanor.basiccomponent.cdn.counter;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 计数器封装
 * 1.请求数量计数
 * 2.请求失败计数
 */
public class FetchStats {

    private final String key;

    private final AtomicInteger count = new AtomicInteger(0);

    private final AtomicInteger errorCount = new AtomicInteger(0);

    private final AtomicBoolean enabled = new AtomicBoolean(true);

    public FetchStats(String key) {
        this.key = key;
    }

    //请求总数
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

    public void setErrorCount(int i) {
        errorCount.set(i);
    }

    //记录失败次数
    public void incrementErrorCount() {
        errorCount.incrementAndGet();
    }

    //获取失败次数
    public int getErrorCount() {
        return errorCount.get();
    }

    public boolean isEnabled() {
        return enabled.get();
    }

}
