/*
 * Declares what a main-thread lag detector reports: whether detection and trace capture are on,
 * its threshold in ms, and a shared default that shows a captured stack trace with its cost as
 * debug info.
 */
package com.valdanor.pinduoduo.apm.caton;

import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.common.utils.ThreadUtils2;

import java.util.LinkedHashMap;

interface CatonDetector {
    boolean isDetectEnabled();
    boolean isTraceEnabled();
    int getThresholdMs();
    default boolean notifyCatonDetected(String trace, long costMs) {
        try {
            ApmLogger.debug("Papm.Caton.Detector", "main thread stack trace is: \n" + trace);

            // A null or empty trace returns false and shows nothing; an exception while showing
            // also returns false, so true means the info reached showDebugInfo.
            if (TextUtils.isEmpty(trace)) {
                ApmLogger.debug("Papm.Caton.Detector", "notifyCatonDetected trace is emtpy, return.");
                return false;
            }

            LinkedHashMap linkedHashMap = new LinkedHashMap();
            linkedHashMap.put("trace：", trace);
            linkedHashMap.put("cost time：", costMs + "ms");

            ThreadUtils2.showDebugInfo("danger!!! find long time cost method", linkedHashMap, "lag");
        } catch (Exception e) {
            ApmLogger.warn("Papm.Caton.Detector", "notifyCatonDetected error!", e);
            return false;
        }
        return true;
    }
}
