/*
 * Collects cold-start marks, as elapsed-realtime milliseconds keyed by phase name, plus string
 * extras into concurrent maps owned by a lazily created singleton, and hands them to
 * AppStartReporter once. Every recording method is gated by isMonitorEnabled, which rejects input
 * when an A/B switch forbids stats, when monitoring was not enabled, or after reporting has ended.
 * reportColdStart ends the statistics, then passes the live maps along with itself as the
 * ReportListener. onReportFinish then clears the start times and extras, so a second report would
 * find nothing to send.
 */
package com.valdanor.foundation.basekit.startmonitor;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.foundation.uikit.KvStore;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description: 冷启监控
 */
public class AppStartMonitor implements ReportListener {
    private static final String TAG = "AppStartKibanaMonitor";
    /**
     * Double-checked locking; volatile makes a fully built instance visible to threads that skip
     * the lock.
     */
    private static volatile AppStartMonitor instance = null;
    private static volatile boolean enabled = false;
    /**
     * Static and one-way within this class: once true, every mark and extra is dropped for the
     * rest of the process.
     */
    private static volatile boolean statEnded = false; //统计是否已结束
    /**
     * Stays 0 until onProcessStart runs; ColdStartReporter refuses to report with a start time <=
     * 0 unless adjustStartTime replaces it on API 24+.
     */
    private long processStartTime;

    /**
     * Phase name to absolute elapsed-realtime timestamp; ColdStartReporter turns these into
     * offsets from process start.
     */
    private final Map<String, Long> startTimes = new ConcurrentHashMap<>();
    private final Map<String, Long> costTimes = new ConcurrentHashMap<>();
    private final Map<String, String> extras = new ConcurrentHashMap<>();
    private final AppStartReporter reporter = new AppStartReporter();

    public static AppStartMonitor getInstance() {
        if (instance == null) {
            synchronized (AppStartMonitor.class) {
                if (instance == null) {
                    instance = new AppStartMonitor();
                }
            }
        }
        return instance;
    }

    public void setEnabled(Context context, boolean enabled) {
        // Writes the static flag, so it applies process-wide to every caller of the singleton.
        AppStartMonitor.enabled = enabled;
    }

    public void markStart(String key) {
        // Uses elapsedRealtime, the same clock as Process.getStartElapsedRealtime, so the offsets
        // computed later are consistent.
        putStartTime(key, SystemClock.elapsedRealtime());
    }

    /**
     * putStartTime：  存储细分阶段起始时间
     *
     * @param key
     * @param time
     */
    public void putStartTime(String key, long time) {
        if (!isMonitorEnabled()) {
            return;
        }
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // The first mark wins: a phase that runs again keeps its earliest timestamp, e.g. a second
        // putStartTime("splash_create", 900) after one at 500 leaves 500.
        if (startTimes.containsKey(key)) {
            return;
        }
        SafeCollections.put(startTimes, key, time);
    }

    /**
     * Unlike putStartTime, a repeated key overwrites the earlier value; an empty key or value is
     * ignored.
     */
    public void putExtra(String key, String value) {
        if (!isMonitorEnabled()) return;
        if (TextUtils.isEmpty(key)) return;
        if (TextUtils.isEmpty(value)) return;
        SafeCollections.put(extras, key, value);
    }

    /**
     * 存储进程启动时间
     *
     * @param onCreateTime
     */
    public void onProcessStart(long onCreateTime) {
        if (!isMonitorEnabled()) {
            return;
        }
        putStartTime("app_process_start", onCreateTime);
        // The base for every offset in the report; on API 24+ AppStartReporter replaces it with
        // the OS-reported start time.
        processStartTime = onCreateTime;
    }

    public long getProcessStartTime() {
        return processStartTime;
    }

    private boolean isMonitorEnabled() {
        // Checked first, so the server switch overrides a local setEnabled(true); it logs on every
        // rejected call.
        if (AbTestManager.getBoolean("ab_forbid_cold_start_stat_12500", false)) {
            PLog.d(TAG, "--monitor--, ab forbid");
            return false;
        }
        if (!enabled) {
            return false;
        }
        if (statEnded) {
            PLog.d(TAG, "--monitor--, isStatEnd");
            return false;
        }
        return true;
    }

    /**
     * reportColdStart：  上报冷启动
     *
     * @param context
     */
    public void reportColdStart(Context context) {
        //进行各种校验
        if (!isMonitorEnabled() || context == null) {
            // A disabled monitor or a null context ends statistics for good, so later marks are
            // dropped rather than queued.
            statEnded = true;
            return;
        }

        // When KvStore reports a first launch, this returns without setting statEnded, so marks
        // keep accumulating and a later call can still report.
        boolean mHasShowSplash = KvStore.isFirstLaunch(context);
        if (mHasShowSplash) {
            PLog.e(TAG, "privacy dialog not handle, abandon reportColdStart");
            return;
        }

        // Set before the asynchronous report starts, so marks arriving while it runs are rejected
        // instead of mutating the maps being read.
        statEnded = true;

        // The live maps are passed, not copies; they are read on a pool thread, and the monitor
        // doubles as the listener that clears them afterwards.
        reporter.reportAppStart(this, startTimes, costTimes, extras, this, context);
    }

    @Override
    public void onReportBegin() {
        PLog.i(TAG, "onStartReportBegin");
    }

    @Override
    public void onReportFinish() {
        PLog.i(TAG, "onStartReportFinish");
        // costTimes is not cleared here.
        startTimes.clear();
        extras.clear();
    }
}
