/*
 * Static helpers that send upgrade download events through EventReporter, both with the same
 * report id. reportDownloadStatus runs only when an A/B flag is on; it maps the event to a name
 * and tags the download type. reportDownloadBeginApi always sends a fixed event name plus a
 * caller-supplied result string.
 */
package com.valdanor.app_upgrade;

import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.app_upgrade.request.ReportEvent;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.upgrade.util.EventReporter;

import java.util.HashMap;
import java.util.Map;

public class UpgradeReporter {

    /**
     * Maps the three download events to names. Null, or any other event, becomes an empty name.
     */
    private static String toEventName(ReportEvent eventParam) {
        if (eventParam == null) {
            return "";
        }

        switch (eventParam) {
            case DownloadBegin:
                return "download_start";
            case DownloadOk:
                return "download_succ";
            case DownloadFail:
                return "download_fail";
            default:
                return "";
        }
    }

    public static void reportDownloadStatus(ReportEvent event, AppUpgradeInfo upgradeInfo) {
        // The flag defaults to false, so nothing is sent unless the experiment enables it.
        if (!AbTestManager.getAbTest().isFlowControl("ab_upgrade_report_app_download_5220", false)) {
            return;
        }

        Map<String, String> info = new HashMap<>();
        // The map carries the event name and code plus the target build number, internal number
        // and version from the upgrade info.
        SafeCollections.put(info, "event", toEventName(event));
        SafeCollections.put(info, "downloadType", "IrisDownloadApp");
        SafeCollections.put(info, "code", String.valueOf(event.code));
        SafeCollections.put(info, "to_build_no", String.valueOf(upgradeInfo.buildNo));
        SafeCollections.put(info, "to_internal_no", String.valueOf(upgradeInfo.internalNo));
        SafeCollections.put(info, "to_version", upgradeInfo.version);
        EventReporter.report(10295L, null, info, null, null);
    }

    /**
     * Not A/B-gated and sends no downloadType, unlike reportDownloadStatus. The result string is
     * passed through as given.
     */
    public static void reportDownloadBeginApi(ReportEvent event, AppUpgradeInfo upgradeInfo, String result_str) {
        Map<String, String> info = new HashMap<>();
        SafeCollections.put(info, "event", "download_begin_api");
        SafeCollections.put(info, "code", String.valueOf(event.code));
        SafeCollections.put(info, "to_build_no", String.valueOf(upgradeInfo.buildNo));
        SafeCollections.put(info, "to_internal_no", String.valueOf(upgradeInfo.internalNo));
        SafeCollections.put(info, "to_version", upgradeInfo.version);
        SafeCollections.put(info, "result", result_str);
        EventReporter.report(10295L, null, info, null, null);
    }
}
