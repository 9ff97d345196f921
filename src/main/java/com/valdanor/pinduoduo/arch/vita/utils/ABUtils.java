/*
 * Exposes named feature switches, each a fixed key with a default, read through the config
 * center's flow-control lookup. Most getters go through isFlowControlOpen, which uses one value
 * both as the flow-control default and as the result when VitaContext has no config center yet. A
 * few getters call isFlowControlOpenWithFallback directly so those two values can differ.
 * isOpenVisitedRatio does its own null check and logs a warning. enableBulkUploadV3 reads
 * AbTestManager directly instead of the config center.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;

public class ABUtils {
    private static final String logTag = "Vita.ABUtils";

    /**
     * Returns false while VitaContext has no config center, and logs a warning in that case, which
     * the shared helpers do not; otherwise the flow-control lookup with default true decides.
     */
    public static boolean isOpenVisitedRatio() {
        IConfigCenter configCenter = VitaContext.getConfigCenter();
        if (null == configCenter) {
            Logger.w(logTag, "isOpenCreateCompIndex configCenter is null");
            return false;
        }
        return configCenter.isFlowControl("ab_open_comp_usage_report_new_5540", true);
    }

    public static boolean isOpenVisitStatistics() {
        return isFlowControlOpen("ab_comp_visit_statistics_5550", true);
    }

    public static boolean isOpenAutoDownloadClean() {
        return isFlowControlOpen("comp_auto_clean_5630", true);
    }

    public static boolean enableToCleanCompByServer() {
        return isFlowControlOpen("ab_vita_clean_by_server_5560", true);
    }

    public static boolean enableToOptimizeManualCompUpdate() {
        return isFlowControlOpen("ab_vita_manual_qps_5570", true);
    }

    public static boolean enableDailyUsageReport() {
        return isFlowControlOpen("ab_comp_daily_usage_report_5630", true);
    }

    /**
     * Without a config center this returns false, but once one exists it is queried with default
     * true, so the optimization stays off before the config center is available.
     */
    public static boolean enableSoRequestOptimize() {
        return isFlowControlOpenWithFallback("ab_comp_so_optimize_5590", true, false);
    }

    public static boolean enableDeleteNotify() {
        return isFlowControlOpenWithFallback("ab_comp_delete_notify_5590", true, false);
    }

    public static boolean enableIrisDownloadUrlCheck() {
        return isFlowControlOpen("ab_comp_download_url_check_5590", true);
    }

    /**
     * Both the flow-control default and the no-config-center result are false, so zip diff stays
     * off unless flow control turns it on.
     */
    public static boolean isSupportZipDiff() {
        return isFlowControlOpen("support_zip_diff_switch", false);
    }

    private static boolean isFlowControlOpen(String key, boolean flowControlDefaultValue) {
        return isFlowControlOpenWithFallback(key, flowControlDefaultValue, flowControlDefaultValue);
    }

    /**
     * fallback is used only when VitaContext returns no config center; otherwise
     * flowControlDefaultValue is passed on and isFlowControl alone decides the result.
     */
    private static boolean isFlowControlOpenWithFallback(String key, boolean flowControlDefaultValue, boolean fallback) {
        IConfigCenter configCenter = VitaContext.getConfigCenter();
        if (null == configCenter) {
            return fallback;
        }
        return configCenter.isFlowControl(key, flowControlDefaultValue);
    }

    public static boolean isCompManualUpdateSwitch() {
        return isFlowControlOpen("ab_comp_manual_update_5700", true);
    }

    public static boolean isCompConversionRateReportSwitch() {
        return isFlowControlOpen("ab_vita_comp_conversion_rate_report_5740", true);
    }

    public static boolean isCompFirstHitUpdateSwitch() {
        return isFlowControlOpen("ab_comp_first_hit_update_5800", true);
    }

    /**
     * Off by default and off with no config center.
     */
    public static boolean compAutoUpdateSwitch() {
        return isFlowControlOpen("ab_vita_comp_auto_update_swtich_5880", false);
    }

    /**
     * Does not depend on VitaContext having a config center; the experiment store is read with
     * default false.
     */
    public static boolean enableBulkUploadV3() {
        return AbTestManager.getBoolean("ab_vita_enable_bulk_upload_v3_6940", false);
    }
}
