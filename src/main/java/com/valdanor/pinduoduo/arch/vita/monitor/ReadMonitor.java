/*
 * Sends one read-result event per call while a flow-control switch is on. The tags carry the
 * component id and whether a response path came back, and the data carries both raw paths.
 */
package com.valdanor.pinduoduo.arch.vita.monitor;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.util.EmptyCheck;

import java.util.HashMap;
import java.util.Map;

public class ReadMonitor {
    private static final String TAG = "Vita.ReadMonitor";

    public static void reportReadResult(String componentKey, String reqPath, String respPath) {
        boolean control = VitaContext.getConfigCenter().isFlowControl("ab_vita_report_read_6220", true);
        if (!control) {
            return;
        }
        Logger2.verbose(TAG, "onReadResult, compId: %s, reqPath: %s, respPath: %s", componentKey, reqPath, respPath);
        Map<String,String> stringTags = new HashMap<>();
        SafeCollections.put((Map)stringTags, "compId", CompIdUtils.getCompId(componentKey));
        // Sent as text: an empty or null respPath gives "false", any other value "true".
        SafeCollections.put((Map)stringTags, "respFileNonEmpty", String.valueOf(!EmptyCheck.isEmpty(respPath)));
        Map<String, String> stringData = new HashMap<>();
        SafeCollections.put((Map)stringData, "reqPath", reqPath);
        SafeCollections.put((Map)stringData, "respPath", respPath);
        VitaContext.getVitaReporter().onReport(91127L, stringTags, stringData, null, null);
    }
}
