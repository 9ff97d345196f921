/*
 * Sends Vita telemetry events through the reporter held by VitaContext. The thin wrappers forward
 * fixed event names. reportBackgroundUpdateComp sends one event per component id, and
 * reportManualRequestData builds a comma-joined id list on an IO thread before it reports. report
 * and reportMd5Check drop the event when no reporter is set. Component ids pass through
 * CompIdUtils.getCompId before they go into any event.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.app.PddActivityThread;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.constants.VitaConstants;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportUtil {
    private static final String TAG = "Vita.ReportUtil";

    public static void reportBackupComponentDecompress(Map<String, String> stringParams,
                                                       Map<String, String> longParams) {
        // stringParams fills the tags slot and longParams the string-data slot of onReport, in the
        // same parameter order used by report below; the float and long slots are null.
        VitaContext.getVitaReporter().onReport("backup_component_decompress", stringParams,
                longParams, null, null);
    }

    public static void reportComponentDowngradeWhiteList(Map<String, String> stringParams,
                                                         Map<String, String> longParams) {
        VitaContext.getVitaReporter().onReport("component_downgrade_white_list", stringParams,
                longParams, null, null);
    }

    public static void reportBackgroundUpdateComp(Set<String> compIds) {
        // A null or empty set only logs at debug level and reports nothing.
        if (compIds == null || compIds.isEmpty()) {
            Logger2.d(TAG, "reportBackgroundUpdateComp compIds is empty");
            return;
        }
        final VitaManager.IVitaReporter reporter = VitaContext.getVitaReporter();
        for (String compId : compIds) {
            // A fresh map per id, so each event carries only its own compId.
            HashMap<String, String> params = new HashMap<>();
            SafeCollections.put((Map) params, "compId", (Object) CompIdUtils.getCompId(compId));
            reporter.onReport("componentBackgroundUpdate", params, null, null, null);
        }
    }

    public static void reportManualRequestData(final List<String> components) {
        // Runs asynchronously on the IO pool, so the caller returns before the event is sent, and
        // components is read on that thread rather than at call time.
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "ReportUtil#reportManualRequestData",
                new Runnable() {
                    @Override
                    public void run() {
                        StringBuilder compText = new StringBuilder("");
                        // Each id is prefixed with a comma; for example, components [a, b] build
                        // ",a,b" after getCompId mapping.
                        if (SafeCollections.size(components) > 0) {
                            for (String component : components) {
                                compText.append(",");
                                compText.append(CompIdUtils.getCompId(component));
                            }
                        }
                        String comps = compText.toString();
                        // The first character is stripped only when the text is non-empty, so an
                        // empty list reports comps as "".
                        if (SafeCollections.length(comps) > 0) {
                            // drop the leading comma
                            comps = SafeIndexUtils.substring(comps, 1);
                        }
                        VitaManager.IVitaReporter reporter = VitaContext.getVitaReporter();
                        if (reporter != null) {
                            String current = PddActivityThread.currentProcessName();
                            // A null process name is sent as "".
                            String procName = current == null ? "" : current;
                            // eventType is the numeric value of REAL_MANUAL_REQUEST turned into a
                            // string, and goes in tags together with processName; comps goes in
                            // the string-data map.
                            reporter.onReport("sub_component_update",
                                    ConcurrentMapBuilder.<String>of("eventType",
                                            VitaConstants.SubComponentUpdateStatus.REAL_MANUAL_REQUEST.value + "")
                                            .put("processName", procName).build(),
                                    ConcurrentMapBuilder.<String>of("comps", comps).build(), null, null);
                        }
                    }
                });
    }


    public static void report(
            final String eventId,
            final Map<String, String> tags,
            final Map<String, String> stringData,
            final Map<String, Float> floatData,
            final Map<String, Long> longData) {
        VitaManager.IVitaReporter reporter = VitaContext.getVitaReporter();
        // With no reporter the event is silently dropped.
        if (reporter == null) {
            return;
        }
        reporter.onReport(eventId, tags, stringData, floatData, longData);
    }

    public static void reportMd5Check(String eventType,
                                      final String compId,
                                      final boolean result) {
        // Everything goes in the tags map, with result written as "true" or "false".
        report("md5checker",
                ConcurrentMapBuilder.<String>of("eventType", eventType)
                        .put("compId", CompIdUtils.getCompId(compId))
                        .put("result", Boolean.toString(result))
                        .build(),
                null, null, null);
    }
}
