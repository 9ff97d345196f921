/*
 * Receives statistics from the leak monitor's stages: state changes with timestamps, stage start
 * and end ranges, per-stage reference counts (optionally with an activity name), durations with
 * item counts, and skipped amounts. LeakMonitorConfig.getStatsListener returns null by default, so
 * an implementer must supply a listener to receive any of these.
 */
package com.valdanor.pinduoduo.apm.leak.config;

/**
 * 泄漏监控各阶段的统计回调，默认空实现
 */
public interface LeakStatsListener {

    default void onStateChanged(int state, long ts) {
    }

    default void onRangeRecorded(int stage, long start, long end) {
    }

    default void onRangeRecordedWithFlag(int stage, long start, long end, boolean recycleFailed) {
    }

    default void onStatsRecorded(int stage, boolean recycleFailed, long allRefs, long activityDestroyed, long leakRefs) {
    }

    default void onStatsRecordedWithName(int stage, boolean recycleFailed, String activityName, long allRefs, long activityDestroyed, long leakRefs) {
    }

    default void onTimeRecorded(long ts) {
    }

    default void onDurationRecorded(long duration, long itemCount) {
    }

    default void onRangeEnd(int stage, long start, long end) {
    }

    default void onIntervalEnd(long allSize, long interval) {
    }

    default void onRangeSkipped(int stage, long contentSkip, long Skip) {
    }

}
