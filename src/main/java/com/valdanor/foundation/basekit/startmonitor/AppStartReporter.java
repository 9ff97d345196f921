/*
 * Runs a cold-start report off the calling thread on the Startup pool. The task signals
 * onReportBegin, resolves the process start time, and builds a ColdStartReporter over the shared
 * maps with the same listener. Any exception is logged and swallowed; in that case onReportFinish
 * is never called, so the monitor's maps are not cleared.
 */
package com.valdanor.foundation.basekit.startmonitor;

import android.content.Context;
import android.os.Build;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Map;

public class AppStartReporter {
    public void reportAppStart(final AppStartMonitor monitor, final Map<String, Long> startTimes,
                               final Map<String, Long> costTimes, final Map<String, String> extras,
                               final ReportListener listener, final Context context) {
        ThreadPool.getInstance().computeTask(ThreadBiz.Startup, "AppStartKibanaReport#reportAppStartTime", new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onReportBegin();
                    long startProcessTime = monitor.getProcessStartTime();
                    // Runs on the worker thread, so the extra "aps_from_android_os" entry is
                    // written into the shared startTimes map concurrently with any other readers.
                    startProcessTime = adjustStartTime(startProcessTime, startTimes);
                    ColdStartReporter reporter = new ColdStartReporter(startTimes, costTimes, extras, startProcessTime, context);
                    reporter.setListener(listener);
                    reporter.report();
                } catch (Exception e) {
                    PLog.i("AppStartKibanaReport", e);
                }
            }
        });

    }

    /**
     * On Android N and later, it takes the OS process start time and also stores it as
     * "aps_from_android_os", which therefore reports an offset of 0. Older versions keep the value
     * from onProcessStart.
     */
    public static long adjustStartTime(long startProcessTime, Map<String, Long> startTimes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            startProcessTime = android.os.Process.getStartElapsedRealtime();
            SafeCollections.put(startTimes, "aps_from_android_os", startProcessTime);
        }
        return startProcessTime;
    }
}
