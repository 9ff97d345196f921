/*
 * Emits pull-request events under one report ID, one method per reason a pull was started, each
 * sending only a pullType tag plus a log line.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.report;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;

import java.util.HashMap;
import java.util.Map;

public class PullRequestReporter {

    private static final String LOG_TAG = "Vita.PullPush.PullRequestReporter";
    /**
     * Shared by all three events; the pullType tag value is the only thing that distinguishes
     * them.
     */
    private static final int PULL_REQUEST_REPORT_ID = 91145;

    /**
     * None of these methods take arguments, so no component or sequence data is attached; the
     * caller picks the reason by choosing which method to call.
     */
    public static void reportDailyPull() {
        Map<String, String> tagMap = new HashMap<>();
        SafeCollections.put(tagMap, "pullType", "dailyQuery");
        Logger2.i(LOG_TAG, "reportDailyPull, tagMap : %s", tagMap);
        VitaContext.getVitaReporter().onReport(PULL_REQUEST_REPORT_ID, tagMap, null, null, null);
    }

    public static void reportPushExceptionPull() {
        Map<String, String> tagMap = new HashMap<>();
        SafeCollections.put(tagMap, "pullType", "pushInValid");
        Logger2.i(LOG_TAG, "reportPushExceptionPull, tagMap : %s", tagMap);
        VitaContext.getVitaReporter().onReport(PULL_REQUEST_REPORT_ID, tagMap, null, null, null);
    }

    public static void reportMissLocalPull() {
        Map<String, String> tagMap = new HashMap<>();
        SafeCollections.put(tagMap, "pullType", "fetchLocalEmpty");
        Logger2.i(LOG_TAG, "reportMissLocalPull, tagMap : %s", tagMap);
        VitaContext.getVitaReporter().onReport(PULL_REQUEST_REPORT_ID, tagMap, null, null, null);
    }
}
