/*
 * Sends PMM events for each stage of a remote AB or experiment update: noticing a version,
 * starting the request, its success or failure, and the start and success of the save. Each method
 * builds an event tag map, logs it at info level and reports it at once. The isAB flag picks
 * between the AB and experiment report groups through selectReportId. Timing figures go in a
 * separate map of long values, and the failure message goes in a string map.
 */
package com.valdanor.pinduoduo.arch.config.internal.report;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.internal.CommonConstants;
import com.valdanor.pinduoduo.arch.config.internal.util.Maps;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;

import java.util.Map;

public class UpdateReporter {

    private static final String TAG = "PinRC.ReportUpdate";

    public static void reportPerceive(boolean isAB, String perceiveType) {
        Map<String, String> map = Maps.create("event", "perceive_version")
                .put("perceiveType", perceiveType)
                .map();
        Logger.info(TAG, "reportPerceive map: " + map + " isAb: " + isAB);
        ReportUtils.immediatelyReportPmm(selectReportId(isAB), map, null, null);
    }

    public static void reportSaveStart(boolean isAB) {
        Map<String, String> map = Maps.create("event", "save_start")
                .map();
        Logger.info(TAG, "reportSaveStart tagMap: " + map + " isAb: " + isAB);
        ReportUtils.immediatelyReportPmm(selectReportId(isAB), map, null, null);
    }

    /**
     * The durations are measured against SystemClock.elapsedRealtime at the moment of the call, so
     * the start and end stamps passed in must come from that same clock. requestStartTimeLong and
     * checkTime are reported as given. oldVersion carries serverSideVersion and newVersion carries
     * clientSideVersion.
     */
    public static void reportSaveSuccess(
            boolean isAB,
            long requestStartTimeLong,
            long updateTimeStartLong,
            long perceiveTimeStartLong,
            long checkTime,
            long updateTimeEndLong,
            long serverSideVersion,
            long clientSideVersion,
            boolean isDiff,
            String perceiveType,
            boolean isRetry) {
        Map<String, String> map = Maps.create("event", "save_succ")
                .put("isDiff", String.valueOf(isDiff))
                .put("perceiveType", perceiveType)
                .put("is_retry", String.valueOf(isRetry))
                .map();
        // One clock reading is shared by all three durations, so they are measured against the
        // same instant. Example: updateTimeEndLong 1000 and now 1250 give saveTime 250.
        long now = SystemClock.elapsedRealtime();
        Map<String, Long> longMap = Maps.create("saveTime", now - updateTimeEndLong)
                .put("startTime", requestStartTimeLong)
                .put("updateFinishTime", now - updateTimeStartLong)
                .put("perceiveUpdateFinishTime", now - perceiveTimeStartLong)
                .put("requestTime", checkTime)
                .put("oldVersion", serverSideVersion)
                .put("newVersion", clientSideVersion)
                .map();
        Logger.info(TAG, "reportSaveSuccess map: " + map + " longMap:" + longMap + " isAb: " + isAB);
        ReportUtils.immediatelyReportPmm(selectReportId(isAB), map, null, longMap);
    }

    /**
     * frozenReason is sent under the frozen_time tag, and requestStart is sent as the long value
     * startTime.
     */
    public static void reportUpdateStart(boolean isAB, String perceiveType, long requestStart, boolean useRetry, String retryReason, String frozenReason, boolean useSystemCall) {
        Map<String, String> map = Maps.create("event", "request_start")
                .put("perceiveType", perceiveType)
                .put("is_retry", String.valueOf(useRetry))
                .put("frozen_time", frozenReason)
                .put("use_system_call", String.valueOf(useSystemCall))
                .map();
        // retry_reason is added only when a reason is present, so events without one lack the tag
        // instead of carrying an empty value.
        if (!TextUtils.isEmpty(retryReason)) {
            SafeCollections.put(map, "retry_reason", retryReason);
        }
        Map<String, Long> longMap = Maps.create("startTime", requestStart)
                .map();
        Logger.info(TAG, "reportUpdateStart map: " + map + " longMap:" + longMap + " isAb: " + isAB);
        ReportUtils.immediatelyReportPmm(selectReportId(isAB), map, null, longMap);
    }

    /**
     * requestTime comes in already computed by the caller and is reported as is.
     */
    public static void reportUpdateSuccess(boolean isAB,
                                           String perceiveType,
                                           long requestTime, boolean useRetry, boolean useSystemCall) {
        Map<String, String> map = Maps.create("event", "request_succ")
                .put("perceiveType", perceiveType)
                .put("is_retry", String.valueOf(useRetry))
                .put("use_system_call", String.valueOf(useSystemCall))
                .map();
        Map<String, Long> longMap = Maps.create("requestTime", requestTime)
                .map();
        Logger.info(TAG, "reportUpdateSuccess map: " + map + " longMap:" + longMap + " isAb: " + isAB);
        ReportUtils.immediatelyReportPmm(selectReportId(isAB), map, null, longMap);
    }

    public static void reportUpdateFail(boolean isAB,
                                        String perceiveType,
                                        String message,
                                        String type,
                                        boolean useSystemCall) {
        Map<String, String> map = Maps.create("event", "update_fail")
                .put("failReasonType", type)
                .put("perceiveType", perceiveType)
                .put("use_system_call", String.valueOf(useSystemCall))
                .map();
        // The failure text goes in the string-value map, the third argument, rather than among the
        // tags; the reason type stays a tag.
        Map<String, String> strMap = Maps.create("failReasonMsg", message).map();
        Logger.info(TAG, "reportUpdateFail map: " + map + " strMap:" + strMap + " isAb: " + isAB);
        ReportUtils.immediatelyReportPmm(selectReportId(isAB), map, strMap, null);
    }

    /**
     * true maps to AB_UPDATE_REPORT_GROUP_ID and false to EXP_UPDATE_REPORT_GROUP_ID; every method
     * here routes through it.
     */
    private static long selectReportId(boolean isAb){
        return isAb ? CommonConstants.AB_UPDATE_REPORT_GROUP_ID : CommonConstants.EXP_UPDATE_REPORT_GROUP_ID;
    }
}
