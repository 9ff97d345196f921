/*
 * Reports each component delivered by a push as a separate event under one report ID. Each event
 * is tagged with the component id, operation and release status, and carries the version as a
 * string value.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.report;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.V3RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PushCompReporter {

    private static final String LOG_TAG = "Vita.PullPush.PushCompReporter";
    private static final int PUSH_COMP_REPORT_ID = 91148;

    /**
     * Sends one report per list element, in list order; an empty list sends nothing.
     */
    public static void reportPushComps(List<V3RemoteComponentInfo> components) {
        Iterator iterator = SafeCollections.iterator(components);
        while (iterator.hasNext()) {
            reportSingleComp((V3RemoteComponentInfo) iterator.next());
        }
    }

    private static void reportSingleComp(V3RemoteComponentInfo compInfo) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, String> stringValues = new HashMap<>();
        // The raw uniqueName is passed through CompIdUtils.getCompId before tagging, the same
        // conversion the other reporters apply to component ids.
        SafeCollections.put(tagMap, "compId", CompIdUtils.getCompId(compInfo.uniqueName));
        // operation and releaseStatus are converted with String.valueOf because the tag map holds
        // only strings.
        SafeCollections.put(tagMap, "operation", String.valueOf(compInfo.operation));
        SafeCollections.put(tagMap, "releaseStatus", String.valueOf(compInfo.releaseStatus));
        SafeCollections.put(stringValues, "version", compInfo.version);
        Logger2.i(LOG_TAG, "singleReport, tagMap : %s, stringMap : %s", tagMap, stringValues);
        VitaContext.getVitaReporter().onReport(PUSH_COMP_REPORT_ID, tagMap, stringValues, null, null);
    }
}
