/*
 * Forwards a custom event to EventTracker, packing the id and the tag, extra, long and float maps
 * into one CustomReportParams; callers such as ApkArchUtil pass null for maps they do not use.
 */
package com.valdanor.pinduoduo.upgrade.util;

import com.valdanor.core.report.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;

import java.util.Map;

public class EventReporter {
    public static void report(long event, Map<String, String> tag,
                              Map<String, String> extra, Map<String, Long> longs, Map<String, Float> floats) {
        CustomReportParams customReportParams = new CustomReportParams.Builder()
                .setId(event)
                .setTags(tag)
                .setExtras(extra)
                .setLongFields(longs)
                .setFloatFields(floats)
                .build();

        EventTracker.getInstance().report(customReportParams);
    }
}
