/*
 * Sends an error report through two independent channels, each enabled by its own A/B flag or by a
 * debuggable build. The first sends a tracking event with a fixed module and error code, carrying
 * the message and a payload map that gets the exception's stack-frame text. The second logs the
 * exception message and passes the exception to the crash reporter.
 */
package com.valdanor.pinduoduo.app_base_ui.widget.nest_recycler;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.crash.core.CrashReporter;
import com.valdanor.pinduoduo.basekit.common.NewAppConfig;

import java.util.HashMap;
import java.util.Map;

public class ErrorReporter2 {
    public ErrorReporter2() {
    }

    public static void report(String message, Map<String, String> map, Exception e) {
        if (AbTestManager.getAbTest().isFlowControl("ab_enable_report_tracker_5310", false)
                || NewAppConfig.debuggable()) {
            // A null map is replaced so the tracker always receives a payload, even when no stack
            // frames are added.
            if (map == null) {
                map = new HashMap<>();
            }
            if (e != null) {
                StackTraceElement[] stackTrace = e.getStackTrace();
                for (StackTraceElement traceElement : stackTrace) {
                    SafeCollections.put(map, "ParentProductListView:", traceElement.toString());
                }
            }

            EventTracker.instance().module(30003).errorCode(200910).errorMsg(message)
                    .payload(map).track();
        }

        if (AbTestManager.getAbTest().isFlowControl("ab_enable_tracker_rhino_610", false)
                || NewAppConfig.debuggable()) {
            // The message is logged only for a non-null exception, but the crash report below is
            // sent either way.
            if (e != null) {
                Logger2.e("ParentProductListView", SafeCollections.getMessage(e));
            }

            CrashReporter.getInstance().report(e);
        }

    }
}
