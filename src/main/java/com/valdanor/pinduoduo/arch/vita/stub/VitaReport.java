/*
 * Sends vita error events to EventTracker under a fixed report id, tagged with the error type, the
 * literal biz "vita" and the current process name. reportError adds a stack trace of its caller
 * under "stack" and then calls report.
 */
package com.valdanor.pinduoduo.arch.vita.stub;

import android.app.PddActivityThread;
import android.util.Log;

import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;

public class VitaReport {

    private static final long REPORT_BIZ_ID = 91319;

    public static void reportError(String error) {
        Map<String, String> param = new HashMap<>();
        // The new Throwable is never thrown; it only records the current call stack, whose top
        // frame is reportError itself.
        SafeCollections.put(param, "stack", Log.getStackTraceString(new Throwable()));
        report(error, param);
    }

    public static void report(String error, Map<String, String> param) {
        Map<String, String> tagMap = new HashMap<>();
        SafeCollections.put(tagMap, "type", error);
        SafeCollections.put(tagMap, "biz", "vita");
        SafeCollections.put(tagMap, "process", PddActivityThread.currentProcessName());
        CustomReportParams p = new CustomReportParams.Builder()
                .id(REPORT_BIZ_ID).tags(tagMap).stringData(param).build();
        EventTracker.instance().report(p);
    }
}
