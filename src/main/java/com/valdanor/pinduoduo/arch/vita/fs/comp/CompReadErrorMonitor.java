/*
 * Reports comp read errors to the Vita reporter under one shared report id and logs each one as an
 * error. Each method builds a dimensions map holding the compId from CompIdUtils.getCompId and an
 * errorType that names the kind of error. Some methods add an attributes map, then call onReport
 * and log. Main-thread reads are reported only behind a config switch or in debug. Finalize
 * without release also raises a crash on an io thread in debug, but its report is sent in every
 * case.
 */
package com.valdanor.pinduoduo.arch.vita.fs.comp;

import android.util.Log;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;

public class CompReadErrorMonitor {

    private static final String logTag = "Vita.CompReadErrorMonitor";

    /**
     * All four error kinds share this id, and only the errorType dimension tells them apart in the
     * reports.
     */
    private static final long reportId = 91162;

    public static void reportReadInMainThread(final String compId) {
        // Reported only when this config switch allows it or when isDebug is set. Otherwise the
        // call does nothing.
        if (VitaContext.getConfigCenter().isFlowControl("ab_vita_report_read_in_main_thread_6180", true) || VitaContext.isDebug()) {
            final HashMap<String, String> dimensions = new HashMap<>();
            SafeCollections.put(dimensions, "compId", CompIdUtils.getCompId(compId));
            SafeCollections.put(dimensions, "errorType", "onReadInMainThread");
            VitaContext.getVitaReporter().onReport(reportId, dimensions, null, null, null);
            // A fresh Throwable is logged so the entry carries the stack of the caller that read
            // on the main thread.
            Logger.error(logTag, SafeFormatUtils.safeFormat("onReadInMainThread, compId: %s", compId), new Throwable());
        }
    }

    public static void reportReadValidateFail(final String compId,
                                              final String errorMsg) {
        final HashMap<String, String> dimensions = new HashMap<>();
        SafeCollections.put(dimensions, "compId", CompIdUtils.getCompId(compId));
        SafeCollections.put(dimensions, "errorType", "onReadValidateFail");
        final HashMap<String, String> attributes = new HashMap<>();
        // The message goes into attributes rather than dimensions, so the free text is kept apart
        // from the compId and errorType keys.
        SafeCollections.put(attributes, "errorMsg", errorMsg);
        VitaContext.getVitaReporter().onReport(reportId, dimensions, attributes, null, null);
        Logger.errorFormat(logTag, "onReadError, compId: %s, errorMsg: %s", compId, errorMsg);
    }

    public static void reportReadUnreleaseTimeout(final String compId, final Throwable throwable) {
        final HashMap<String, String> dimensions = new HashMap<>();
        SafeCollections.put(dimensions, "compId", CompIdUtils.getCompId(compId));
        SafeCollections.put(dimensions, "errorType", "onReadUnReleaseTimeout");
        final HashMap<String, String> attributes = new HashMap<>();
        // The throwable is stored as its full stack trace string, and the same throwable is logged
        // below.
        SafeCollections.put(attributes, "throwable", Log.getStackTraceString(throwable));
        VitaContext.getVitaReporter().onReport(reportId, dimensions, attributes, null, null);
        Logger.error(logTag, SafeFormatUtils.safeFormat("onReadUnReleaseTimeout, compId: %s", compId), throwable);
    }

    /**
     * Runs when a comp reaches finalization without release. With isDebug set, an exception is
     * thrown on an io thread so the problem shows up as a crash.
     */
    public static void reportReadUnreleaseOnFinalize(final String compId) {
        if (VitaContext.isDebug()) {
            // The throwing task is only queued, and this method goes on to report and log below;
            // the crash happens later on the io thread.
            ThreadPool.getInstance().ioTask(ThreadBiz.BS, "CompReadErrorMonitor#onReadUnReleaseWhenFinalize", () -> {
                // surface the missing release as a crash on a worker thread
                throw new RuntimeException(SafeFormatUtils.safeFormat("detect VitaComp of: %s did not release", compId));
            });
        }
        final HashMap<String, String> dimensions = new HashMap<>();
        SafeCollections.put(dimensions, "compId", CompIdUtils.getCompId(compId));
        SafeCollections.put(dimensions, "errorType", "onReadUnReleaseWhenFinalize");
        VitaContext.getVitaReporter().onReport(reportId, dimensions, null, null, null);
        Logger.errorFormat(logTag, "onReadUnReleaseWhenFinalize, compId: %s", compId);
    }
}
