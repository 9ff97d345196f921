package com.valdanor.pinduoduo.apm.leak;

import android.os.SystemClock;

import com.valdanor.pinduoduo.apm.common.ApmLogger;

import java.lang.ref.WeakReference;

/**
 * Watches one object through a weak reference. The object counts as leaked once it has outlived
 * the watch delay and a garbage collection has run since it was watched.
 */
final class RefWatcher {
    /**
     * Uptime at which a collection was last seen, i.e. a watched object was found reclaimed.
     */
    static volatile long sGcTime;

    private final WeakReference<Object> target;
    private final String targetName;
    private final long watchTime;
    private boolean leakLogged;

    RefWatcher(Object object) {
        target = new WeakReference<>(object);
        targetName = object.getClass().getName();
        watchTime = SystemClock.uptimeMillis();
    }

    WeakReference<Object> getTarget() {
        return target;
    }

    String getTargetName() {
        return targetName;
    }

    void refreshGcTime() {
        if (isTargetReclaimed()) {
            sGcTime = Math.max(sGcTime, SystemClock.uptimeMillis());
        }
    }

    boolean isTargetReclaimed() {
        return target.get() == null;
    }

    boolean isTargetLeak() {
        return !isTargetReclaimed()
                && SystemClock.uptimeMillis() - watchTime >= LeakDetector.getInstance().watchDelayMs
                && sGcTime > watchTime;
    }

    void logFindLeakOnlyFirst() {
        if (!leakLogged) {
            leakLogged = true;
            ApmLogger.info("Papm.Leak.RefWatcher", "find leak: " + targetName + ", watched for "
                    + (SystemClock.uptimeMillis() - watchTime) + "ms");
        }
    }
}
