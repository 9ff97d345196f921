/*
 * Keeps a sliding list of (uptime millis, byte length) samples to measure recent download speed.
 * addSample takes the timestamp on the caller's thread and then appends the sample on the
 * SharedHandler worker thread. Appending and pruning happen under one lock that guards the list
 * and windowStart. When a new sample falls more than 1000 ms after windowStart, the window
 * restarts at that sample and older samples are pruned.
 */
package com.valdanor.basiccomponent.iris;

import am_okdownload.core.d_2;

import android.os.SystemClock;
import android.util.Pair;

import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SpeedMonitor {
    private static volatile SpeedMonitor instance;
    private final List<Pair<Long, Long>> samples = new ArrayList<>();
    private final Object lock = new Object();
    /**
     * This marks the start of the current window. It is reset when the list is empty and whenever
     * the window passes 1000 ms.
     */
    private long windowStart = 0L;

    private SpeedMonitor() {
    }

    public static SpeedMonitor getInstance() {
        if (instance == null) {
            synchronized (SpeedMonitor.class) {
                if (instance == null) {
                    instance = new SpeedMonitor();
                }
            }
        }
        return instance;
    }

    public void addSample(final long _length) {
        // The time is captured before posting, so each sample records when it was reported rather
        // than when the worker processed it.
        final long now = SystemClock.uptimeMillis();




        SharedHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                int len;
                synchronized (lock) {
                    if (samples.isEmpty()) {
                        windowStart = now;
                    }

                    samples.add(new Pair<>(now, _length));
                    // Example: with samples at 0 and 400 and a new one at 1200, 1200 - 0 > 1000,
                    // so windowStart becomes 1200 and the sample at 0 is pruned, while the samples
                    // at 400 and 1200 remain.
                    if (now - windowStart > 1000L) {
                        windowStart = now;
                        clearExpired();
                    }
                    len = SafeUtils.size((List) samples);
                }
                d_2.b("Iris.SpeedMonitor", "data length:" + len);
            }
        });
    }

    /**
     * The caller must hold lock. Age is measured against the uptime at the moment of pruning, not
     * the sample's own time. The scan stops at the first sample no older than 1000 ms, which
     * assumes the samples are kept oldest first.
     */
    private void clearExpired() {
        d_2.b("Iris.SpeedMonitor", "clear data");
        long currentTime = SystemClock.uptimeMillis();

        List<Pair<Long, Long>> expired = new ArrayList<>();

        Iterator<Pair<Long, Long>> iterator = SafeUtils.iterator(samples);
        while (iterator.hasNext()) {
            Pair<Long, Long> record = iterator.next();
            if (currentTime - NullUnboxGuard.unboxLong(record.first) > 1000L) {
                expired.add(record);
            } else {
                break;
            }
        }

        // Expired entries are collected first and removed afterwards, so the list is never changed
        // while the iterator is walking it.
        samples.removeAll(expired);

        d_2.b("Iris.SpeedMonitor", "clear data end, remove " + SafeUtils.size(expired) + " data");
    }
}
