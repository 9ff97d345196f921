/*
 * Static entry points, called from native code, that drop calls with missing arguments and hand
 * the rest to NovaAdaptorReportUtils.
 */
package com.valdanor.basiccomponent.nova_adaptor.jni;

import com.valdanor.basiccomponent.nova_adaptor.base.NovaAdaptorReportUtils;

import java.util.HashMap;

public class C2Java { // native call this class
    public static void ReportDnsResolveResult(HashMap<String, String> tags, HashMap<String, String> fields,
            HashMap<String, Long> values) {
        // All three maps must be non-null; otherwise the result is dropped without logging.
        if (tags == null || fields == null || values == null) return;
        NovaAdaptorReportUtils.reportByType(1, tags, fields, values);
    }

    public static void ReportHookResult(String libType, int errcode, HashMap<String, String> payloadTags,
            HashMap<String, String> payloadFields, HashMap<String, Long> payloadValues) {
        // Only libType is required; null payload maps are tolerated because reportHookResult skips
        // them when merging.
        if (libType == null) return;
        NovaAdaptorReportUtils.reportHookResult(libType, errcode, payloadTags, payloadFields, payloadValues);
    }
}
