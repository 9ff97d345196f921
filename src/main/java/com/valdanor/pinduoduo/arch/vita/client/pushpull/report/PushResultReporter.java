/*
 * Reports the outcome of a push under one report ID, recording the local and pushed user sequence
 * numbers. A received push response is reported as valid, and a failed update is reported with the
 * same two numbers and isValid false. A further method builds a per-component event in the format
 * PushCompReporter uses, but under this class's report ID.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.report;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.PushResp;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.V3RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;

import java.util.HashMap;
import java.util.Map;

public class PushResultReporter {

    private static final String LOG_TAG = "Vita.PullPush.PushResultReporter";
    private static final int PUSH_RESULT_REPORT_ID = 91153;

    /**
     * Only the user sequence is read from the response. This path never emits isValid false;
     * failures come only through reportPushUpdateFailure.
     */
    public static void reportPushResponse(long localUserSeq, PushResp pushResp) {
        reportPushSuccess(localUserSeq, pushResp.getUserSeq());
    }

    private static void reportPushSuccess(long localUserSeq, long pushUserSeq) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, Long> longMap = new HashMap<>();
        SafeCollections.put(tagMap, "isValid", "true");
        // Both sequence numbers are sent together, so each event holds the pair, e.g. localUserSeq
        // 41 and pushUserSeq 42.
        SafeCollections.put(longMap, "localUserSeq", localUserSeq);
        SafeCollections.put(longMap, "pushUserSeq", pushUserSeq);
        Logger2.i(LOG_TAG, "reportPushSuccess, tagMap : %s, longMap : %s", tagMap, longMap);
        VitaContext.getVitaReporter().onReport(PUSH_RESULT_REPORT_ID, tagMap, null, null, longMap);
    }

    private static void reportPushCompInfo(V3RemoteComponentInfo compInfo) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, String> stringValues = new HashMap<>();
        SafeCollections.put(tagMap, "compId", CompIdUtils.getCompId(compInfo.uniqueName));
        SafeCollections.put(tagMap, "operation", String.valueOf(compInfo.operation));
        SafeCollections.put(tagMap, "releaseStatus", String.valueOf(compInfo.releaseStatus));
        SafeCollections.put(stringValues, "version", compInfo.version);
        Logger2.i(LOG_TAG, "reportPushCompInfo, tagMap : %s, stringMap : %s", tagMap, stringValues);
        VitaContext.getVitaReporter().onReport(PUSH_RESULT_REPORT_ID, tagMap, stringValues, null, null);
    }

    /**
     * Uses the same keys localUserSeq and pushUserSeq as the success event even though the
     * parameters are named push sequences, so both events fill the same fields and only isValid
     * separates them.
     */
    public static void reportPushUpdateFailure(long localPushSeq, long newPushSeq) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, Long> longMap = new HashMap<>();
        SafeCollections.put(tagMap, "isValid", "false");
        SafeCollections.put(longMap, "localUserSeq", localPushSeq);
        SafeCollections.put(longMap, "pushUserSeq", newPushSeq);
        Logger2.i(LOG_TAG, "reportPushUpdateFailure, tagMap : %s, longMap : %s", tagMap, longMap);
        VitaContext.getVitaReporter().onReport(PUSH_RESULT_REPORT_ID, tagMap, null, null, longMap);
    }
}
