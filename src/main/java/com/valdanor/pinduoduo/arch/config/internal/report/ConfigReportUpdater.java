/*
 * Builds and sends one report per stage of a config update: noticing a new version, then download,
 * verify, decrypt, decompress, diff, MD5 check and save, each with a start, success and failure
 * event. Each method puts the stage and outcome into the "event" entry of a string map, together
 * with the diff and downgrade flags, the perceive type and the old and new versions. Success
 * events, and the download start, add a second map of numeric values such as elapsed times or
 * sizes. Every map is logged under LOG_TAG and then sent at once through
 * ReportUtils.immediatelyReportPmm, always under the id 10845. No state is kept between calls, so
 * nothing here checks that a start comes before its success or failure.
 */
package com.valdanor.pinduoduo.arch.config.internal.report;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.config.internal.util.Maps;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDate;

import java.util.Map;

public class ConfigReportUpdater {

    /**
     * Shared by every Logger2 call in this class, so one tag filters the whole update trail in the
     * log.
     */
    private static final String LOG_TAG = "PinRC.ConfigReportUpdate";

    /**
     * Smallest event: only the event name and perceiveType, with no flags or versions, and null
     * for both trailing arguments of the report call.
     */
    public static void reportPerceive(String perceiveType) {
        Map<String, String> map = Maps.create("event", "perceive_version")
                .put("perceiveType", perceiveType).map();

        Logger2.log(LOG_TAG, "reportPerceive map: " + map);
        // Every method here sends under this same id, so only the "event" value tells one stage
        // from another in the report. The fourth argument carries the numeric map; methods without
        // numbers pass null there.
        ReportUtils.immediatelyReportPmm(10845L,
                map, null, null);
    }

    /**
     * The four boolean and string context values are turned into text entries. startDownloadTime
     * is the one value kept as a number. frozenTime arrives already as a string, so it goes into
     * the text map as it is.
     */
    public static void reportDownloadStart(boolean isDiff, boolean isDownGrade,
                                           String perceiveType, long startDownloadTime,
                                           String oldVersion, String newVersion,
                                           String downloadUrl, String frozenTime,
                                           boolean use_system_call) {
        // Each boolean becomes "true" or "false" through String.valueOf. The key names mix
        // camelCase and snake_case ("isDiff", "frozen_time", "use_system_call"), and each key is
        // sent exactly as written, so renaming one changes what the report carries.
        Map<String, String> map = Maps.create("event", "download_start")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .put("downloadUrl", downloadUrl)
                .put("frozen_time", frozenTime)
                .put("use_system_call", String.valueOf(use_system_call))
                .map();

        // Kept in its own Long map so the timestamp travels as a number, not as text in the map
        // above.
        Map<String, Long> longMap = Maps.create("start_download_time", startDownloadTime)
                .map();

        Logger2.log(LOG_TAG, "reportDownloadStart map: " + map + " longMap: " + longMap);
        ReportUtils.immediatelyReportPmm(10845L,
                map, null, longMap);
    }

    /**
     * Seven of the ten parameters are Strings or booleans in a row (oldVersion, newVersion,
     * perceiveType, downloadUrl; use_system_call, real_used_host), so swapped arguments at a call
     * site still compile and silently land under the wrong keys.
     */
    public static void reportDownloadSucc(boolean isDiff, boolean isDownGrade,
                                          long downloadTime, String oldVersion, String newVersion,
                                          String perceiveType, String downloadUrl, int downloadSize,
                                          boolean use_system_call, String real_used_host) {
        Map<String, String> map = Maps.create("event", "download_succ")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .put("downloadUrl", downloadUrl)
                .put("use_system_call",String.valueOf(use_system_call))
                .put("real_used_host",real_used_host)
                .map();

        Map<String, Long> longMap = Maps.create("downloadTime", downloadTime)
                .put("download_size", (long) downloadSize)
                .map();

        Logger2.log(LOG_TAG, "reportDownloadSucc map: " + map + " longMap: " + longMap);
        ReportUtils.immediatelyReportPmm(10845L,
                map, null, longMap);
    }

    /**
     * Same context as the success event, plus the reason text under "download_fail_reason_msg". No
     * elapsed time is measured, so there is no numeric map and the fourth report argument is null.
     */
    public static void reportDownloadFail(boolean isDiff, boolean isDownGrade,
                                          String oldVersion, String newVersion, String failReason,
                                          String perceiveType, String downloadUrl, boolean use_system_call,
                                          String real_used_host) {
        Map<String, String> map = Maps.create("event", "download_fail")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .put("downloadUrl", downloadUrl)
                .put("download_fail_reason_msg", failReason)
                .put("use_system_call",String.valueOf(use_system_call))
                .put("real_used_host",real_used_host)
                .map();

        Logger2.log(LOG_TAG, "reportDownloadFail map: " + map);
        ReportUtils.immediatelyReportPmm(10845L,
                map, null, null);
    }

    /**
     * Start events for verify, decrypt, decompress, diff, MD5 check and save all send the same
     * five context entries and differ only in the event name.
     */
    public static void reportVerifyStart(boolean isDiff, boolean isDownGrade,
                                         String oldVersion, String newVersion, String perceiveType) {
        Map<String, String> map = Maps.create("event", "verify_start")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .map();

        Logger2.log(LOG_TAG, "reportVerifyStart map: " + map);
        ReportUtils.immediatelyReportPmm(10845L,
                map, null, null);
    }

    /**
     * The only numeric value is verifyTime, which the caller measures. This method does not
     * compute or check it, so any long, even a negative one, is sent as given.
     */
    public static void reportVerifySucc(boolean isDiff, boolean isDownGrade,
                                        long verifyTime, String oldVersion, String newVersion,
                                        String perceiveType) {
        Map<String, String> map = Maps.create("event", "verify_succ")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .map();

        // The key "verifyTime" is also used in the save-success numeric map, so the same name
        // appears in both the per-stage event and the final summary.
        Map<String, Long> longMap = Maps.create("verifyTime", verifyTime)
                .map();

        Logger2.log(LOG_TAG, "reportVerifySucc map: " + map + " longMap: " + longMap);
        ReportUtils.immediatelyReportPmm(10845L,
                map, null, longMap);
    }

    /**
     * Each stage's failure reason has its own key ("verify_fail_reason_msg" here), so reasons from
     * different stages stay apart in the report.
     */
    public static void reportVerifyFail(boolean isDiff, boolean isDownGrade,
                                        String oldVersion, String newVersion,
                                        String failReason, String perceiveType) {
        Map<String, String> map = Maps.create("event", "verify_fail")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .put("verify_fail_reason_msg", failReason)
                .map();

        Logger2.log(LOG_TAG, "reportVerifyFail map: " + map);
        ReportUtils.immediatelyReportPmm(10845L,
                map, null, null);
    }

    /**
     * Same shape as the verify start; only the event name differs.
     */
    public static void reportDecryptStart(boolean isDiff, boolean isDownGrade,
                                          String oldVersion, String newVersion, String perceiveType) {
        Map<String, String> map = Maps.create("event", "decrypt_start")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .map();

        Logger2.log(LOG_TAG, "reportDecryptStart map: " + map);
        ReportUtils.immediatelyReportPmm(10845L,
                map, null, null);
    }

    /**
     * decryptTime is the one number sent, under "decryptTime", the same key the save-success
     * summary uses.
     */
    public static void reportDecryptSucc(boolean isDiff, boolean isDownGrade,
                                         long decryptTime, String oldVersion, String newVersion,
                                         String perceiveType) {
        Map<String, String> map = Maps.create("event", "decrypt_succ")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .map();

        Map<String, Long> longMap = Maps.create("decryptTime", decryptTime)
                .map();

        Logger2.log(LOG_TAG, "reportDecryptSucc map: " + map + " longMap: " + longMap);
        ReportUtils.immediatelyReportPmm(10845L,
                map, null, longMap);
    }

    /**
     * The reason goes under "decrypt_fail_reason_msg". failReason and perceiveType are adjacent
     * Strings, so their order at a call site must match this signature.
     */
    public static void reportDecryptFail(boolean isDiff, boolean isDownGrade,
                                         String oldVersion, String newVersion,
                                         String failReason, String perceiveType) {
        Map<String, String> map = Maps.create("event", "decrypt_fail")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .put("decrypt_fail_reason_msg", failReason)
                .map();

        Logger2.log(LOG_TAG, "reportDecryptFail map: " + map);
        ReportUtils.immediatelyReportPmm(10845L,
                map, null, null);
    }

    /**
     * Same five context entries as the other start events.
     */
    public static void reportDecompressStart(boolean isDiff, boolean isDownGrade,
                                             String oldVersion, String newVersion, String perceiveType) {
        Map<String, String> map = Maps.create("event", "decompress_start")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .map();

        Logger2.log(LOG_TAG, "reportDecompressStart map: " + map);
        ReportUtils.immediatelyReportPmm(10845L,
                map, null, null);
    }

    /**
     * decompressTime is sent under "decompressTime" as given by the caller.
     */
    public static void reportDecompressSucc(boolean isDiff, boolean isDownGrade,
                                            long decompressTime, String oldVersion, String newVersion,
                                            String perceiveType) {
        Map<String, String> map = Maps.create("event", "decompress_succ")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .map();

        Map<String, Long> longMap = Maps.create("decompressTime", decompressTime)
                .map();

        Logger2.log(LOG_TAG, "reportDecompressSucc map: " + map + " longMap: " + longMap);
        ReportUtils.immediatelyReportPmm(10845L,
                map, null, longMap);
    }

    /**
     * The reason goes under "decompress_fail_reason_msg".
     */
    public static void reportDecompressFail(boolean isDiff, boolean isDownGrade,
                                            String oldVersion, String newVersion,
                                            String failReason, String perceiveType) {
        Map<String, String> map = Maps.create("event", "decompress_fail")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .put("decompress_fail_reason_msg", failReason)
                .map();

        Logger2.log(LOG_TAG, "reportDecompressFail map: " + map);
        ReportUtils.immediatelyReportPmm(10845L,
                map, null, null);
    }

    /**
     * Also sends the isDiff flag, so a diff-stage event can carry "false" if a caller passes it
     * that way. This method does not check it.
     */
    public static void reportDiffStart(boolean isDiff, boolean isDownGrade,
                                       String oldVersion, String newVersion, String perceiveType) {
        Map<String, String> map = Maps.create("event", "diff_start")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .map();

        Logger2.log(LOG_TAG, "reportDiffStart map: " + map);
        ReportUtils.immediatelyReportPmm(10845L,
                map, null, null);
    }

    /**
     * diffTime is sent under "diffTime", the same key used in the save-success summary.
     */
    public static void reportDiffSucc(boolean isDiff, boolean isDownGrade,
                                      long diffTime, String oldVersion, String newVersion,
                                      String perceiveType) {
        Map<String, String> map = Maps.create("event", "diff_succ")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .map();

        Map<String, Long> longMap = Maps.create("diffTime", diffTime)
                .map();

        Logger2.log(LOG_TAG, "reportDiffSucc map: " + map + " longMap: " + longMap);
        ReportUtils.immediatelyReportPmm(10845L,
                map, null, longMap);
    }

    /**
     * The reason goes under "diff_fail_reason_msg".
     */
    public static void reportDiffFail(boolean isDiff, boolean isDownGrade,
                                      String oldVersion, String newVersion,
                                      String failReason, String perceiveType) {
        Map<String, String> map = Maps.create("event", "diff_fail")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .put("diff_fail_reason_msg", failReason)
                .map();

        Logger2.log(LOG_TAG, "reportDiffFail map: " + map);
        ReportUtils.immediatelyReportPmm(10845L,
                map, null, null);
    }

    /**
     * The event names for this stage use "md5_check_", but the failure reason key below is
     * "md5_fail_reason_msg", not built from the event name.
     */
    public static void reportMd5CheckStart(boolean isDiff, boolean isDownGrade,
                                           String oldVersion, String newVersion, String perceiveType) {
        Map<String, String> map = Maps.create("event", "md5_check_start")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .map();

        Logger2.log(LOG_TAG, "reportMd5CheckStart map: " + map);
        ReportUtils.immediatelyReportPmm(10845L,
                map, null, null);
    }

    /**
     * The numeric key is "md5Time", matching the key in the save-success summary.
     */
    public static void reportMd5CheckSucc(boolean isDiff, boolean isDownGrade,
                                          long md5Time, String oldVersion, String newVersion,
                                          String perceiveType) {
        Map<String, String> map = Maps.create("event", "md5_check_succ")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .map();

        Map<String, Long> longMap = Maps.create("md5Time", md5Time)
                .map();

        Logger2.log(LOG_TAG, "reportMd5CheckSucc map: " + map + " longMap: " + longMap);
        ReportUtils.immediatelyReportPmm(10845L,
                map, null, longMap);
    }

    /**
     * failReason is stored under "md5_fail_reason_msg". Keep this exact spelling when adding
     * fields, since it does not follow the "md5_check_" event prefix.
     */
    public static void reportMd5CheckFail(boolean isDiff, boolean isDownGrade,
                                          String oldVersion, String newVersion,
                                          String failReason, String perceiveType) {
        Map<String, String> map = Maps.create("event", "md5_check_fail")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .put("md5_fail_reason_msg", failReason)
                .map();

        Logger2.log(LOG_TAG, "reportMd5CheckFail map: " + map);
        ReportUtils.immediatelyReportPmm(10845L,
                map, null, null);
    }

    /**
     * Same five context entries as the other start events.
     */
    public static void reportSaveStart(boolean isDiff, boolean isDownGrade,
                                       String oldVersion, String newVersion, String perceiveType) {
        Map<String, String> map = Maps.create("event", "save_start")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .map();

        Logger2.log(LOG_TAG, "reportSaveStart map: " + map);
        ReportUtils.immediatelyReportPmm(10845L,
                map, null, null);
    }

    /**
     * Final summary event, sending every stage duration in one report. Eleven long parameters,
     * nine of them in a row (downloadTime through updateFinishTime), can be swapped at a call site
     * without any compile error, so they must be passed in exactly this order.
     */
    public static void reportSaveSuccess(long downloadTime, long verifyTime, long decryptTime,
                                         long decompressTime, long diffTime, long md5Time, long saveTime,
                                         boolean isDiff, boolean isDownGrade, long updateFinishTime,
                                         long updateFinishCPUTime, long updateFinishProcessTime,
                                         String oldVersion, String newVersion, String downgradeType,
                                         long downgrade_pre_time, String perceiveType) {
        // Unlike the per-stage events, this one adds "downgrade_type" and "isFirstUpdate", and it
        // carries no downloadUrl or use_system_call.
        Map<String, String> map = Maps.create("event", "save_succ")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .put("downgrade_type", downgradeType)
                .put("perceiveType", perceiveType)
                .put("isFirstUpdate", String.valueOf(!UpdateToDate.getInstance("config").isUpdated()))
                .map();

        // Parameter updateFinishCPUTime is stored under "updateFinishCpuTime", with different
        // casing, so search for the key text, not the parameter name, when matching report fields.
        Map<String, Long> longMap = Maps.create("downloadTime", downloadTime)
                .put("verifyTime", verifyTime)
                .put("decryptTime", decryptTime)
                .put("decompressTime", decompressTime)
                .put("diffTime", diffTime)
                .put("md5Time", md5Time)
                .put("saveTime", saveTime)
                .put("updateFinishTime", updateFinishTime)
                .put("downgrade_pre_time", downgrade_pre_time)
                .put("updateFinishCpuTime", updateFinishCPUTime)
                .put("updateFinishProcessTime",updateFinishProcessTime)
                .map();

        Logger2.log(LOG_TAG, "reportSaveSuccess map: " + map + " longMap:" + longMap);
        ReportUtils.immediatelyReportPmm(10845L,
                map, null, longMap);
    }

    /**
     * The parameter order differs from the other failure methods: failReason comes before
     * oldVersion and newVersion, all Strings, so a call copied from another stage's failure method
     * compiles but mislabels the values.
     */
    public static void reportSaveFail(boolean isDiff, boolean isDownGrade,
                                      String failReason, String oldVersion,
                                      String newVersion, String perceiveType) {
        Map<String, String> map = Maps.create("event", "save_fail")
                .put("isDiff", String.valueOf(isDiff))
                .put("isDownGrade", String.valueOf(isDownGrade))
                .put("perceiveType", perceiveType)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .put("save_fail_reason_msg", failReason)
                .map();

        Logger2.log(LOG_TAG, "reportSaveFail map: " + map);
        ReportUtils.immediatelyReportPmm(10845L,
                map, null, null);
    }
}
