/*
 * Supplies the leak monitor's switches, limits and callbacks as interface defaults, so an
 * implementer overrides only the settings that differ. Callback methods have empty bodies. The
 * object-valued settings (trace config, heap-dump config, extra params, stats listener) return
 * null unless overridden, so code reading them has to expect null.
 */
package com.valdanor.pinduoduo.apm.leak.config;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.valdanor.pinduoduo.apm.leak.report.HeapDumpConfig;
import com.valdanor.pinduoduo.apm.leak.report.LeakReporter;
import com.valdanor.pinduoduo.apm.leak.report.LeakTraceConfig;

import java.util.HashSet;
import java.util.Map;

public interface LeakMonitorConfig {

    /**
     * Builds a new empty set on every call, so elements added to the returned set are not seen by
     * the next caller; ignoring any class requires overriding this method.
     */
    default HashSet<String> getIgnoredClasses() {
        return new HashSet<>();
    }

    default long getLeakTimeout() {
        return 90000L;
    }

    /**
     * Follows isTrackEnabled(), the switch the release strategy checks, unless overridden, unlike
     * the other switches, which are fixed constants.
     */
    default boolean isLeakEnabled() {
        return isTrackEnabled();
    }

    /**
     * Returns null by default, so no bitmap is produced for any drawable unless this is
     * overridden.
     */
    default Bitmap drawableToBitmap(Drawable drawable) {
        return null;
    }

    default void onViewLeaked(View view) {
    }

    default void onRecordCallback(LeakReporter.Callback2 callback) {
    }

    default void onMessage(String message) {
    }

    default void onLeakFound(String trackKey, long retainedSize) {
    }

    default void onLeakFoundWithCallback(String trackKey, long retainedSize, LeakReporter.Callback2 callback) {
    }

    default void logPaths(String... paths) {
    }

    default boolean isTraceEnabled() {
        return false;
    }

    default boolean isTrackEnabled() {
        return true;
    }

    default boolean isMonitorEnabled() {
        return true;
    }

    /**
     * Whether dumps are uploaded.
     */
    default boolean isReportEnabled() {
        return true;
    }

    /**
     * Watch destroyed objects through weak references only, even while queued.
     */
    default boolean isWeakRefEnabled() {
        return true;
    }

    /**
     * View and ViewModel watching are off by default, while monitoring, heap dumps, stacks and
     * weak-reference watching default to on.
     */
    default boolean isViewWatchEnabled() {
        return false;
    }

    default boolean isViewModelWatchEnabled() {
        return false;
    }

    /**
     * Highest SDK level the fork dumpers run on.
     */
    default int getMaxOsVersion() {
        return 33;
    }

    default boolean isHeapDumpEnabled() {
        return true;
    }

    default boolean isStackEnabled() {
        return true;
    }

    default boolean isForceGc() {
        return false;
    }

    default boolean isIgnoreNativeLeak() {
        return false;
    }

    default boolean isIgnoreLowMemory() {
        return false;
    }

    default boolean isDebugMode() {
        return false;
    }

    default boolean isUploadOnlyWifi() {
        return false;
    }

    default boolean isExtraFlagEnabled() {
        return false;
    }

    default int getMaxLeakCount() {
        return 33;
    }

    default LeakTraceConfig getLeakTraceConfig() {
        return null;
    }

    default Map<String, String> getExtraParams() {
        return null;
    }

    default long getMaxHeapSize() {
        // The default of 52428800 equals 50 × 1024 × 1024.
        return 52428800L;
    }

    default HeapDumpConfig getHeapDumpConfig() {
        return null;
    }

    default LeakStatsListener getStatsListener() {
        return null;
    }



}
