/*
 * Takes throttled snapshots of heap and runtime memory on a worker handler and keeps the newest
 * ones in a bounded in-memory list. The singleton must be given a PrinterSource through init
 * before start. init arms it only in the main process on API 23 (M) or later, and falls back to a
 * default config when the source gives none. start posts the same snapshot task twice. Each run
 * rechecks the enabled state and the config, then records under a lock on the list.
 */
package com.valdanor.pinduoduo.apm.gctrace;

import android.os.Build;

import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.common.thread.ApmThreadManager;
import com.valdanor.pinduoduo.apm.common.utils.HeapUtil;
import com.valdanor.pinduoduo.apm.common.utils.MemoryUtil;
import com.valdanor.pinduoduo.apm.looper.PrinterSource;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.util.LinkedList;

public class GcTraceHelper {

    private final String tag = "Papm.GcTraceHelper";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile GcTraceHelper instance = null;

    public static GcTraceHelper getInstance() {
        if (instance == null) {
            synchronized (GcTraceHelper.class) {
                if (instance == null) {
                    instance = new GcTraceHelper();
                }
            }
        }

        return instance;
    }

    private volatile boolean enabled = false;
    private GcTraceConfig config;
    private LinkedList<GcRecord> records = new LinkedList<>();
    /**
     * Wall-clock millis of the last stored record; starting at 0 lets the first run pass the
     * interval check.
     */
    private long lastRecordTime = 0;

    private GcTraceHelper() {
    }

    public void init(PrinterSource source) {
        if (!ApmContext.getInstance().isMainProcess()) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ApmLogger.warn(tag, "os version not support!");
            return;
        }
        if (source == null) {
            ApmLogger.warn(tag, "init but callback is null!");
            return;
        }
        config = source.getGcTraceConfig();
        if (config == null) {
            config = new GcTraceConfig();
            ApmLogger.warn(tag, "not get config, use default config.");
        }

        enabled = true;
    }

    public void start() {
        if (!enabled || config == null) {
            ApmLogger.warn(tag, "please init GcTraceHelper.");
            return;
        }
        if (!config.enabled) {
            ApmLogger.warn(tag, "not enable GcTraceHelper.");
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                recordGcInfo();
            }
        };
        PddHandler workHandler = ApmThreadManager.getInstance().getWorkHandler();
        // Record once now and once more after the configured delay.
        workHandler.post("Papm#recordGcTrace", task);
        // The immediate post above is already queued, so a non-positive delay still yields one
        // record and only the second run is skipped.
        if (config.delayRecordMs <= 0) {
            ApmLogger.warn(tag, "delay record time config error!");
            return;
        }
        workHandler.postDelayed("Papm#recordGcTrace", task, config.delayRecordMs);
    }

    private void recordGcInfo() {
        try {
            if (!enabled || config == null) {
                ApmLogger.warn(tag, "please init GcTraceHelper!");
                return;
            }
            if (!config.enabled) {
                ApmLogger.warn(tag, "not enable GcTraceHelper.");
                return;
            }

            synchronized (records) {
                long currentTime = System.currentTimeMillis();
                // The delayed run can end here: with minRecordIntervalMs 10000 and delayRecordMs
                // 5000, the second run sees 5000 < 10000 and returns without recording.
                if ((currentTime - lastRecordTime) < config.minRecordIntervalMs) {
                    ApmLogger.debug(tag, "record gc info too frequent.");
                    return;
                }

                GcRecord record = new GcRecord(currentTime);
                if (config.recordHeapInfo) {
                    record.setHeapInfo(HeapUtil.getHeapInfo());
                }
                if (config.recordMemoryInfo) {
                    record.setMemoryInfo(MemoryUtil.getRuntimeMemoryInfo());
                }

                records.add(record);
                // Keep only the newest records.
                if (records.size() > config.maxRecordCount) {
                    // Each add drops at most one oldest entry, so the list stays within
                    // maxRecordCount while that value stays fixed.
                    records.removeFirst();
                }
                lastRecordTime = currentTime;
            }
        } catch (Exception e) {
            // Failures from the heap or memory probes are logged here, so the exception does not
            // escape to the worker handler.
            ApmLogger.warn(tag, "recordCurrentGcInfo error!", e);
        }
    }
}
