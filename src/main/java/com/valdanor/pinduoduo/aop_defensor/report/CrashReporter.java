/*
 * Builds custom report events. Both public methods fill a tag map, an empty long-field map and an
 * extras map. sendEvent wraps these in CustomReportParams under a fixed id and hands them to the
 * custom reporter.
 */
package com.valdanor.pinduoduo.aop_defensor.report;

import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.aop_defensor.StackTraces;
import com.valdanor.pinduoduo.app.ProcessNameUtil;

import java.util.HashMap;
import java.util.Map;

public class CrashReporter {

    private static void sendEvent(long id,
                                  Map<String, String> tags,
                                  Map<String, Long> longFields,
                                  Map<String, String> extras) {
        CustomReportParams params = new CustomReportParams.Builder().setId(id)
                .setTags(tags)
                .setLongFields(longFields)
                .setExtras(extras)
                .build();

        EventTracker.customReporter().report(params);
    }

    public static void reportPrivacy(String method, Map<String, String> extra, String caller) {
        Map<String, String> tags = new HashMap<>();
        tags.put("track_key", "privacy");
        tags.put("method", method);
        HashMap<String, Long> longs = new HashMap<>();
        // The caller is written into the map that was passed in, so that map changes. A null extra
        // throws here.
        extra.put("caller", caller);
        sendEvent(91331L, tags, longs, extra);
    }

    /**
     * caller may be null, as getService passes it; HashMap accepts a null value.
     */
    public static void reportCrash(String type, String caller) {
        Map<String, String> tags = new HashMap<>();
        tags.put("type", type);
        tags.put("biz", "aop");
        tags.put("process", ProcessNameUtil.currentProcessName());
        HashMap<String, Long> longs = new HashMap<>();
        Map<String, String> extra = new HashMap<>();
        extra.put("caller", caller);
        // A new Exception captures the stack at this call, so the upload shows what triggered the
        // report.
        extra.put("stack", StackTraces.getStackString(new Exception()));
        sendEvent(91319L, tags, longs, extra);
    }
}
