/*
 * Builds shared-library load reports and hands them to registered observers, queuing any report
 * made while no observer exists. Every report method except reportLoadResult fills a ReportEvent
 * and sends it through dispatch, which only calls onSoLoadInfo. reportLoadResult keeps its own
 * queue and goes through notifyListener, which adds a callback picked by result type. LOCK orders
 * registration against the empty checks. Queued events go out, oldest first and ahead of the new
 * event, only on the next report of the same kind after an observer has been added.
 */
package com.valdanor.pinduoduo.so_loader;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melvetor.android.common.build.ProcessState;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.so_loader.report.ReportEvent;
import com.valdanor.pinduoduo.so_loader.so.SoLoadInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReportManager {

    /**
     * A copy-on-write list, so observers can be added on another thread while a report loop walks
     * the list without it throwing.
     */
    private final CopyOnWriteArrayList<PddSoLoader.SoLoadObserver> listeners = new CopyOnWriteArrayList<>();
    /**
     * Holds reportLoadResult events made before any observer is registered; draining them runs
     * notifyListener, so they also get the type-specific callback.
     */
    private final List<ReportEvent> pendingDynamicReports = new CopyOnWriteArrayList<>();
    /**
     * Holds dispatch events made before any observer is registered; draining them only calls
     * onSoLoadInfo.
     */
    private final List<ReportEvent> pendingReports = new CopyOnWriteArrayList<>();
    /**
     * Shared monitor that orders listener registration against the "no observers yet" checks, so
     * an event is either queued or delivered, not lost in between.
     */
    public static final Object LOCK = new Object();

    private ReportManager() {
    }

    /**
     * The holder class is initialised on the first getInstance call, and class initialisation
     * makes that single creation thread-safe without explicit locking.
     */
    private static class SingletonHolder {
        private static final ReportManager INSTANCE = new ReportManager();
    }

    public static ReportManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Registering does not flush queued events; they wait for the next report. The same observer
     * added twice is notified twice per event.
     */
    public void addListener(PddSoLoader.SoLoadObserver listener) {
        synchronized (LOCK) {
            listeners.add(listener);
        }
    }

    public void reportProcessStart(String soName, String blockVersion) {
        // from_process_start_ts is the gap between now and ProcessState.appStartMillis, e.g. 12000
        // - 9500 = 2500. A null blockVersion is sent as "" so the key is always present.
        ReportEvent reportEvent = new ReportEvent(soName, 4)
                .putString("so_name", soName)
                .putString("block_version", blockVersion == null ? "" : blockVersion)
                .putLong("from_process_start_ts", SystemClock.elapsedRealtime() - ProcessState.appStartMillis);
        dispatch(reportEvent);
    }

    public void reportSoLoad(SoLoadInfo soLoadInfo) {
        // 结果类型为 0 时不上报
        if (soLoadInfo.getResultType() == 0) {
            return;
        }

        // The event's own result type is 6, while the SoLoadInfo's result type travels as the
        // string value of result_type. Ints and booleans are stored as strings via String.valueOf.
        ReportEvent reportEvent = new ReportEvent(soLoadInfo.getSoName(), 6)
                .putString("so_name", soLoadInfo.getSoName())
                .putString("result_type", String.valueOf(soLoadInfo.getResultType()))
                .putString("process_name", ProcessState.processName)
                .putString("main_thread", String.valueOf(soLoadInfo.isMainThread()))
                .putString("rule", soLoadInfo.getRule())
                .putString("scene", String.valueOf(soLoadInfo.getScene()))
                .putString("has_native_md5", String.valueOf(soLoadInfo.getHasNativeMd5()))
                .putString("retry_result", String.valueOf(soLoadInfo.getRetryResult()))
                .putLong("spend_time", soLoadInfo.getSpendTime());
        // Each error field is added only when non-empty, so with no errors the event's errorParams
        // stays null.
        if (!TextUtils.isEmpty(soLoadInfo.getLoadErr())) {
            reportEvent.putError("load_err", soLoadInfo.getLoadErr());
        }
        if (!TextUtils.isEmpty(soLoadInfo.getFixMsg())) {
            reportEvent.putError("fix_msg", soLoadInfo.getFixMsg());
        }
        if (!TextUtils.isEmpty(soLoadInfo.getRetryErr())) {
            reportEvent.putError("retry_err", soLoadInfo.getRetryErr());
        }

        dispatch(reportEvent);
    }

    public void reportMemSoLoad(String soName, String status, long spendTime, String errMsg) {
        ReportEvent reportEvent = new ReportEvent(soName, 5)
                .putString("type", "mem_so_load")
                .putString("so_name", soName)
                .putString("status", status);
        // A spendTime of zero or below leaves spend_time out of the event.
        if (spendTime > 0) {
            reportEvent.putLong("spend_time", spendTime);
        }
        if (!TextUtils.isEmpty(errMsg)) {
            reportEvent.putError("err_msg", errMsg);
        }
        dispatch(reportEvent);
    }

    /**
     * Delivers on the caller's thread, in this order: queue and return if there are no observers,
     * else drain the queue, then deliver the new event. Queued events therefore reach observers
     * before the event that triggered the flush.
     */
    public void dispatch(ReportEvent reportEvent) {
        synchronized (LOCK) {
            if (listeners.isEmpty()) {
                pendingReports.add(reportEvent);
                return;
            }
        }
        if (!pendingReports.isEmpty()) {
            synchronized (LOCK) {
                Iterator iterator = SafeCollections.iterator(pendingReports);
                while (iterator.hasNext()) {
                    ReportEvent event = (ReportEvent) iterator.next();
                    for (PddSoLoader.SoLoadObserver listener : listeners) {
                        listener.onSoLoadInfo(event);
                    }
                    // ReportEvent does not override equals, so remove drops this exact instance
                    // only after every observer has seen it.
                    pendingReports.remove(event);
                }
            }

        }
        for (PddSoLoader.SoLoadObserver listener : listeners) {
            listener.onSoLoadInfo(reportEvent);
        }
    }

    /**
     * The caller's resultType becomes the event's result type and picks the callback in
     * notifyListener. errorParams is copied into a new HashMap, so later changes by the caller do
     * not reach the event. A null map leaves errorParams null.
     */
    public void reportLoadResult(String soName, boolean isDynamic, int resultType, Map<String, String> errorParams) {
        ReportEvent reportEvent = new ReportEvent(soName, resultType)
                .putString("so_name", soName)
                .putString("result_type", String.valueOf(resultType))
                .putString("is_dynamic", String.valueOf(isDynamic))
                .setElapsedTime(SystemClock.elapsedRealtime())
                .setErrorParams(errorParams == null ? null : new HashMap<>(errorParams))
                .setDynamic(isDynamic);


        synchronized (LOCK) {
            if (listeners.isEmpty()) {
                Logger2.info("Pdd.SoReportMgr", "IOnLoadCallBack not ready. save soName: %s, isDynamic: %s, resultType: %s", soName, isDynamic, resultType);
                pendingDynamicReports.add(reportEvent);
                return;
            }
        }

        // Drains events queued before the first observer existed. Each one goes to every observer
        // and is then removed, before the current event is delivered.
        if (!pendingDynamicReports.isEmpty()) {
            synchronized (this) {
                Iterator iterator = SafeCollections.iterator(pendingDynamicReports);
                while (iterator.hasNext()) {
                    ReportEvent event = (ReportEvent) iterator.next();
                    for (PddSoLoader.SoLoadObserver listener : listeners) {
                        notifyListener(listener, event);
                    }
                    pendingDynamicReports.remove(event);
                }
            }

        }

        for (PddSoLoader.SoLoadObserver listener : listeners) {
            notifyListener(listener, reportEvent);
        }

    }


    /**
     * onSoLoadInfo is always called first. Result type 1, 2 or 3 then adds onSoLoadResult,
     * onSoLoadStatus or onSoLoadReport. For 3 the error map is passed on and may be null. Any
     * other value only logs an error after onSoLoadInfo has run.
     */
    private void notifyListener(PddSoLoader.SoLoadObserver listener, ReportEvent reportEvent) {
        int resultType = reportEvent.getResultType();
        listener.onSoLoadInfo(reportEvent);
        if (resultType == 1) {
            listener.onSoLoadResult(reportEvent.getSoName(), reportEvent.isDynamic());
        } else if (resultType == 2) {
            listener.onSoLoadStatus(reportEvent.getSoName(), reportEvent.isDynamic());
        } else if (resultType == 3) {
            listener.onSoLoadReport(reportEvent.getSoName(), reportEvent.isDynamic(), reportEvent.getErrorParams());
        } else {
            Logger2.error("Pdd.SoReportMgr", "soName: %s, unknown resultType: %s", reportEvent.getSoName(), resultType);
        }
    }


}
