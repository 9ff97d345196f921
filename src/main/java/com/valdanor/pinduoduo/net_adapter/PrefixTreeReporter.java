/*
 * Sends two kinds of custom report events to the same report group: the outcome and timing of a
 * key lookup, and the cost of a build step. Each method fills a String map and a Long map, passes
 * both to a CustomReportParams builder and hands the result to ReportManager. The two methods
 * share no state and can be called in any order.
 */
package com.valdanor.pinduoduo.net_adapter;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.core.report.ReportManager;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;

/**
 * 埋点结构 <br/>
 * InputPath：输入key；<br/>
 * FindResult：找到的keyConfig；<br/>
 * FindCostTime：找到耗时；<br/>
 */
public class PrefixTreeReporter {

    /**
     * Skips the whole report when inputPath is null or empty, so no event is sent for a lookup
     * without a key; findResult and findCostTime are sent as given.
     */
    public static void reportFindResult(String inputPath, String findResult, long findCostTime) {
        Map<String, String> stringDataMap = new HashMap<>(); // String型数据
        Map<String, Long> countMap = new HashMap<>(); // Long型数据
        if (!TextUtils.isEmpty(inputPath)) {
            SafeCollections.put(stringDataMap, "InputPath", inputPath);
            SafeCollections.put(stringDataMap, "FindResult", findResult);
            SafeCollections.put(countMap, "FindCostTime", Long.valueOf(findCostTime));
            CustomReportParams.Builder paramBuilder =  new CustomReportParams.Builder();
            CustomReportParams report = paramBuilder
                .setGroupId(90891)
                .setStringDataMap(stringDataMap)
                .setLongDataMap(countMap)
                .build();
            ReportManager.getInstance().report(report);
        }
    }

    public static void reportBuildCost(boolean isProcessInit, long buildCostTime, long processAliveDuration) {
        Map<String, String> strDataMap = new HashMap<>(); // String型数据
        Map<String, Long> countMap = new HashMap<>(); // Long型数据
        SafeCollections.put(strDataMap, "IsProcessInit", String.valueOf(isProcessInit));
        SafeCollections.put(countMap, "BuildCostTime", Long.valueOf(buildCostTime));
        // ProcessAliveDuration is added only for a process-init build with a non-negative
        // duration; for example isProcessInit=false sends just IsProcessInit="false" and
        // BuildCostTime.
        if (isProcessInit && processAliveDuration >= 0) {
            SafeCollections.put(countMap, "ProcessAliveDuration", Long.valueOf(processAliveDuration));
        }
        Logger2.debug("NetAdapter.PrefixTreeReporter", "reportStrDataMap:%s, reportCountMap:%s", strDataMap, countMap);
        CustomReportParams.Builder paramBuilder =  new CustomReportParams.Builder();
        CustomReportParams report = paramBuilder
            .setGroupId(90891)
            .setStringDataMap(strDataMap)
            .setLongDataMap(countMap)
            .build();
        ReportManager.getInstance().report(report);
    }
}
