/*
 * Forwards statistics to the loader delegate that NovaAdaptor returns. reportByType passes its
 * three maps through unchanged. reportHookResult builds fresh maps that hold the library type and
 * error code, merges the caller's payload into them, and reports the result. For a nonzero error
 * code it first sends an extra tagged failure report. When no delegate is available, nothing is
 * reported.
 */
package com.valdanor.basiccomponent.nova_adaptor.base;

import com.valdanor.basiccomponent.nova_adaptor.NovaAdaptor;
import com.valdanor.basiccomponent.nova_adaptor.NovaAdaptorDelegate;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;

public class NovaAdaptorReportUtils {
    /**
     * The maps are not null-checked here; the delegate receives exactly what the caller passed.
     */
    public static void reportByType(int reportType, HashMap<String, String> tags, HashMap<String, String> fields,
            HashMap<String, Long> values) {
        Logger2.debug("NovaAdaptorReportUtils", "type:%d, tags:%s, fields:%s, values:%s", reportType, tags, fields, values);

        NovaAdaptorDelegate delegate = NovaAdaptor.getLoaderDelegate();
        if (delegate != null) {
            delegate.reportStats(reportType, tags, fields, values);
        }
    }

    public static void reportHookResult(String libType, int errcode, HashMap<String, String> payloadTags,
            HashMap<String, String> payloadFields, HashMap<String, Long> payloadValues) {
        Logger2.info("NovaAdaptorReportUtils",
                "libType:%s, errcode:%d, payloadTags:%s, payloadFields:%s, payloadValues:%s", libType, errcode,
                payloadTags, payloadFields, payloadValues);

        NovaAdaptorDelegate delegate = NovaAdaptor.getLoaderDelegate();
        if (delegate == null) {
            Logger2.error("NovaAdaptorReportUtils", "delegate null");
            return;
        }

        // Fresh maps keep the caller's payload maps unmodified by the added tags.
        HashMap<String, String> tags = new HashMap<>();
        HashMap<String, String> fields = new HashMap<>();
        HashMap<String, Long> values = new HashMap<>();

        SafeCollections.put(tags, "lib_type", libType);
        SafeCollections.put(tags, "hook_errcode", String.valueOf(errcode));

        // Payload tags are merged after the two fixed tags, so a payload key lib_type or
        // hook_errcode overwrites them.
        if (payloadTags != null && !payloadTags.isEmpty()) tags.putAll(payloadTags);
        if (payloadFields != null && !payloadFields.isEmpty()) fields.putAll(payloadFields);
        if (payloadValues != null && !payloadValues.isEmpty()) values.putAll(payloadValues);

        // For example, errcode 3 sends the "dnshook fail" report with code -1 and then the type 0
        // report, while errcode 0 sends only the type 0 report.
        if (errcode != 0) {
            delegate.reportWithTag(-1, "dnshook fail", tags, fields, values);
        }
        reportByType(0, tags, fields, values);
    }
}
