/*
 * Sends one custom tracking event, id 91319, that records use of the placeholder so
 * implementation, tagged with business and process name.
 */
package com.valdanor.pinduoduo.dynamic_so;

import android.app.PddActivityThread;
import android.util.Log;

import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;

class DynamicSoReporter {

    public static void reportDummySo() {
        Map<String, String> tags = new HashMap<>();
        SafeCollections.put((Map) tags, "type", "com.valdanor.pinduoduo.dynamic_so.DummyDynamicSo");
        SafeCollections.put((Map) tags, "biz", "dynamicSo");
        SafeCollections.put((Map) tags, "process", PddActivityThread.currentProcessName());

        Map<String, String> extras = new HashMap<>();
        // A fresh Throwable captures the current call stack, so the event shows which caller
        // reached the placeholder.
        SafeCollections.put((Map) extras, "stack", Log.getStackTraceString(new Throwable()));

        CustomReportParams reportParams = new CustomReportParams.Builder()
                .setId(91319)
                .setTags(tags)
                .setExtras(extras)
                .build();
        EventTracker.getReporter().report(reportParams);
    }
}
