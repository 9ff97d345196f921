/*
 * Times one built-in component decompression and reports its start, success or failure as
 * "builtin_comp" events through the vita reporter. reportStart records wall and thread CPU start
 * times and schedules a not-finished report 10 s later on a shared handler; reportSuccess and
 * reportFail cancel that report and, on success, send the elapsed times. reportStart must come
 * first, because the durations are measured from the fields it sets.
 */
package com.valdanor.pinduoduo.arch.vita.backup;

import android.os.SystemClock;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.Map;

public class VitaBackupMonitorImpl implements BackupCallback {

    private static final String TAG = "Vita.VitaBackupMonitor";
    private static final String KEY_EVENT = "event";
    private static final String KEY_COMP_ID = "compId";
    private static final String KEY_PERCEIVE_TYPE = "perceiveType";
    private static final String KEY_ERR_MSG = "errMsg";
    private static final String KEY_COST_TIME = "costTime";
    private static final String KEY_COST_CPU_TIME = "costCpuTime";

    /**
     * Delay before the not-finished event; if neither outcome arrives within it, reportNotFinish
     * runs, and a later outcome is still reported as well.
     */
    private static final long TIMEOUT_MS = 10000;

    /**
     * Set by reportStart and zero until then, so a success reported without a start would measure
     * from device boot.
     */
    private long startTime;
    /**
     * Thread CPU time, so its cost only makes sense when success is reported on the same thread
     * that called reportStart.
     */
    private long startCpuTime;
    private final String compId;
    private final String perceiveType;
    private final PddHandler handler;

    public VitaBackupMonitorImpl(String compId, String perceiveType) {
        this.compId = compId;
        this.perceiveType = perceiveType;
        this.handler = HandlerBuilder.shareHandler(ThreadBiz.BS);
    }

    @Override
    public void reportStart() {
        startTime = SystemClock.elapsedRealtime();
        startCpuTime = SystemClock.currentThreadTimeMillis();
        // The token this ties the post to this monitor, so removeCallbacksAndMessages(this) in the
        // outcome methods cancels only its own pending timeout.
        handler.postAtTime("Vita#reportBackup", this::reportNotFinish, VitaBackupMonitorImpl.this, SystemClock.uptimeMillis() + TIMEOUT_MS);
        Map<String, String> tagMap = ConcurrentMapBuilder.of(KEY_EVENT, "decompressStart").put(KEY_COMP_ID, CompIdUtils.getCompId(compId)).put(KEY_PERCEIVE_TYPE, perceiveType).build();
        Logger2.info(TAG, "reportStart tagMap: %s", tagMap);
        VitaContext.getVitaReporter().onReport("builtin_comp", tagMap, null, null, null);
    }

    @Override
    public void reportSuccess() {
        handler.removeCallbacksAndMessages(this);
        Map<String, String> tagMap = ConcurrentMapBuilder.of(KEY_EVENT, "decompressSucc").put(KEY_COMP_ID, CompIdUtils.getCompId(compId)).put(KEY_PERCEIVE_TYPE, perceiveType).build();
        // Example: start at elapsed 5000 ms and success at 7300 ms give costTime 2300.
        Map<String, Long> longMap = ConcurrentMapBuilder.of(KEY_COST_TIME, SystemClock.elapsedRealtime() - startTime).put(KEY_COST_CPU_TIME, SystemClock.currentThreadTimeMillis() - startCpuTime).build();
        Logger2.info(TAG, "reportSucc tagMap: %s, longMap: %s", tagMap, longMap);
        VitaContext.getVitaReporter().onReport("builtin_comp", tagMap, null, null, longMap);
    }

    @Override
    public void reportFail(String errMsg) {
        handler.removeCallbacksAndMessages(this);
        Map<String, String> tagMap = ConcurrentMapBuilder.of(KEY_EVENT, "decompressFail").put(KEY_COMP_ID, CompIdUtils.getCompId(compId)).put(KEY_PERCEIVE_TYPE, perceiveType).build();
        // The error message goes into the string data slot, while success puts its durations into
        // the long data slot.
        Map<String, String> extraMap = ConcurrentMapBuilder.of(KEY_ERR_MSG, errMsg).build();
        Logger2.info(TAG, "reportFail tagMap: %s, extraMap: %s", tagMap, extraMap);
        VitaContext.getVitaReporter().onReport("builtin_comp", tagMap, extraMap, null, null);
    }

    /**
     * Only sends an event from the handler's thread; it does not stop or affect the decompression
     * itself.
     */
    private void reportNotFinish() {
        Map<String, String> tagMap = ConcurrentMapBuilder.of(KEY_EVENT, "notFinish").put(KEY_COMP_ID, CompIdUtils.getCompId(compId)).put(KEY_PERCEIVE_TYPE, perceiveType).build();
        Logger2.info(TAG, "reportNotFinish tagMap: %s", tagMap);
        VitaContext.getVitaReporter().onReport("builtin_comp", tagMap, null, null, null);
    }
}
