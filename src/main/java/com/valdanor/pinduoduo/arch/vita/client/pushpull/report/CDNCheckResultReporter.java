/*
 * Turns a CDN check response into one report per component under a single report ID. Entries are
 * first folded into two maps keyed by component id: one holds either the allowed build number or a
 * marker for a refused download, and the other holds the refusal code. Each key of the first map
 * then yields either a success report carrying the build number or a failure report carrying the
 * code. Every report is logged and also passed to the reporter held by VitaContext.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.report;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.cdn.CDNCheckResp;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CDNCheckResultReporter {

    /**
     * Report ID shared by success and failure events; only the isAllow tag tells them apart.
     */
    private static final int CDN_CHECK_REPORT_ID = 91154;
    private static final String LOG_TAG = "Vita.PullPush.CDNCheckResultReporter";
    /**
     * Sentinel stored in place of a build number to mark a component whose download was refused;
     * both loops compare against it by value.
     */
    private static final String INVALID_VERSION_MARK = "INVALID_VERSION";

    public static void reportCDNCheckResults(CDNCheckResp cdnCheckResp, boolean autoUpgrade) {
        Map<String, String> compIdToBuildNo = new HashMap<>();
        Map<String, Integer> compIdToErrorCode = new HashMap<>();
        Iterator iterator = SafeCollections.iterator(cdnCheckResp.objectList);
        while (iterator.hasNext()) {
            CDNCheckResp.CDNCheckCompResult compResult = (CDNCheckResp.CDNCheckCompResult) iterator.next();
            // For a refused entry, the marker is written only when no real build number is stored
            // yet, so duplicates depend on the allowed entry: [A allowed "120", A refused code 3]
            // ends with A = "120" and a success report. [A refused, A allowed "120"] ends the same
            // way, because the allowed put below overwrites the marker.
            if (!compResult.allowDownload) {
                String buildNoInMap = SafeCollections.get(compIdToBuildNo, compResult.compId);
                if (TextUtils.isEmpty(buildNoInMap) || TextUtils.equals(INVALID_VERSION_MARK, buildNoInMap)) {
                    SafeCollections.put(compIdToBuildNo, compResult.compId, INVALID_VERSION_MARK);
                }
                // The code is recorded even when the marker is not written, and a later refusal
                // for the same id replaces an earlier code.
                SafeCollections.put(compIdToErrorCode, compResult.compId, compResult.code);
                Logger2.i(LOG_TAG, "comp : %s, buildNo : %s, is not allowed download, errorCode = %s", compResult.compId, compResult.buildNo, compResult.code);
                continue;
            }
            SafeCollections.put(compIdToBuildNo, compResult.compId, compResult.buildNo);
        }
        for (String compId : compIdToBuildNo.keySet()) {
            String buildNo = SafeCollections.get(compIdToBuildNo, compId);
            if (TextUtils.equals(buildNo, INVALID_VERSION_MARK)) {
                Integer errorCode = SafeCollections.get(compIdToErrorCode, compId);
                // A component with no stored code is reported with -1; otherwise the Integer is
                // unboxed into the long checkCode value.
                reportFailure(compId, errorCode == null ? -1L : NullUnboxGuard.unbox(errorCode), autoUpgrade);
                continue;
            }
            reportSuccess(compId, buildNo, autoUpgrade);
        }
    }

    /**
     * buildNo 只有允许才会上报
     */
    private static void reportSuccess(String compId, String buildNo, boolean autoUpgrade) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, Long> longValues = new HashMap<>();
        SafeCollections.put(tagMap, "compId", CompIdUtils.getCompId(compId));
        SafeCollections.put(tagMap, "isAllow", String.valueOf(true));
        SafeCollections.put(tagMap, "autoUpgrade", String.valueOf(autoUpgrade));
        try {
            // buildNo must parse as a decimal long. A non-numeric or null value throws, the
            // exception is logged, and the event is still sent without a buildNo entry.
            longValues.put("buildNo", Long.valueOf(buildNo));
        } catch (Exception e) {
            Logger2.e(LOG_TAG, "exception : %s", e);
        }
        Logger2.i(LOG_TAG, "reportSuccess, tagMap : %s, longMap = %s", tagMap, longValues);
        VitaContext.getVitaReporter().onReport(CDN_CHECK_REPORT_ID, tagMap, null, null, longValues);
    }

    /**
     * errorCode 只有不允许才会上报
     */
    private static void reportFailure(String compId, long errorCode, boolean autoUpgrade) {
        Map<String, String> tagMap = new HashMap<>();
        Map<String, Long> longMap = new HashMap<>();
        SafeCollections.put(tagMap, "compId", CompIdUtils.getCompId(compId));
        SafeCollections.put(tagMap, "isAllow", String.valueOf(false));
        SafeCollections.put(tagMap, "autoUpgrade", String.valueOf(autoUpgrade));
        SafeCollections.put(longMap, "checkCode", errorCode);
        Logger2.i(LOG_TAG, "reportFailure, tagMap : %s, longMap = %s", tagMap, longMap);
        // Failure events carry the code as a long under checkCode and never include buildNo.
        VitaContext.getVitaReporter().onReport(CDN_CHECK_REPORT_ID, tagMap, null, null, longMap);
    }
}
