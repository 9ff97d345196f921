/*
 * Builds patch-flow analytics events and sends each through EventReporter under the same event id,
 * with tags in the third argument and an event_time or timing values in the data map. Each report
 * method is static and works on its own. reportLoadFailedChanged keeps state across launches in
 * PatchStateStore, and reportAndClearCount keeps it in KenitSpUtils, so that each reports only on
 * a change. Most methods catch their exceptions and drop or log them. reportAndClearCount has no
 * catch of its own, but the call it delegates to does.
 */
package com.valdanor.pinduoduo.volantis.report2;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.patch.model.PatchUpgradeInfo;
import com.valdanor.pinduoduo.upgrade.util.ApkArchUtil;
import com.valdanor.pinduoduo.upgrade.util.EventReporter;
import com.valdanor.pinduoduo.volantis.kenithelper.KenitHelper;
import com.valdanor.pinduoduo.volantis.kenithelper.log.KenitLogger;
import com.valdanor.pinduoduo.volantis.kenit.PatchStateStore;

import java.util.HashMap;
import java.util.Map;

import xmg.mobilebase.kenit.loader.shareutil.KenitSpUtils;
import xmg.mobilebase.kenit.loader.shareutil.ShareIntentUtil;
import xmg.mobilebase.kenit.loader.shareutil.ShareKenitInternals;

/**
 * 补丁各流程上报
 */
public class PatchFlowKibanaReporter {
    private static final String TAG = "Kenit.PatchFlowKibanaReporter";

    /**
     * Shared, unsynchronized map filled through putExtra; it is public, so callers may also read
     * or change it directly.
     */
    public static final Map<String, String> extras = new HashMap<>();

    public static void reportLoadFailedChanged(PatchStateStore patchStateStore, boolean loadResult, String commitId, int errCode) {
        try {
            // Gated by an A/B flag that defaults to off; with it off, nothing is reported and the
            // stored result is not updated.
            if (!AbTestManager.getAbTest().isFlowControl("ab_upgrade_report_loaded_fail_changed", false)) {
                return;
            }
            boolean lastLoadResult = patchStateStore.getTinkerLoadResult();
            KenitLogger.log(TAG, "读取数据-->" + lastLoadResult);
            // Reports only a change from success to failure: stored true and now false sends
            // changedLoadFail, while false then false, or any change to true, sends nothing.
            if (lastLoadResult && !loadResult) {
                Map<String, String> tagMap = new HashMap<>();
                tagMap.put("event", "changedLoadFail");
                tagMap.put("patch_type", "tinker");
                tagMap.put("patch_version", String.valueOf(patchStateStore.getPatchVersion()));
                tagMap.put("patch_id", commitId);
                tagMap.put("loadCode", String.valueOf(errCode));
                tagMap.put("apk_arch", ApkArchUtil.getApkArch());
                Map<String, Long> dataMap = new HashMap<>();
                dataMap.put("event_time", System.currentTimeMillis());
                EventReporter.report(10295, null, tagMap, dataMap, null);

                KenitLogger.log(TAG, "reportLoadFailedChanged success");
            }
            KenitLogger.log(TAG, "写入数据-->" + loadResult);
            // Stored after the check so the next call compares against this run's result; this
            // step is skipped if reporting above throws.
            patchStateStore.setTinkerLoadResult(loadResult);
        } catch (Exception e) {
            KenitLogger.log(TAG, SafeCollections.getStackTrace(e));
        }
    }

    public static void putExtra(String key, String value) {
        try {
            extras.put(key, value);
        } catch (Exception e) {
            Logger2.error(TAG, e);
        }
    }

    public static void reportTinkerReadConfig(PatchUpgradeInfo patchUpgradeInfo) {
        // Returns without sending when there is no upgrade info; failures while building or
        // sending are ignored.
        if (patchUpgradeInfo == null) {
            return;
        }
        try {
            Map<String, String> tagMap = new HashMap<>();
            tagMap.put("event", "tinkerReadConfigPatch");
            tagMap.put("patch_type", "tinker");
            tagMap.put("patch_version", String.valueOf(patchUpgradeInfo.patchVersion));
            tagMap.put("patch_id", patchUpgradeInfo.commitId);
            tagMap.put("apk_arch", ApkArchUtil.getApkArch());
            Map<String, Long> dataMap = new HashMap<>();
            dataMap.put("event_time", System.currentTimeMillis());
            EventReporter.report(10295, null, tagMap, dataMap, null);
        } catch (Exception e) {
            //no op
        }
    }

    public static void reportTinkerCrash(Map<String, String> extraMap) {
        try {
            Map<String, String> tagMap = new HashMap<>();
            tagMap.put("event", "tinker_crash");

            if (extraMap != null && !extraMap.isEmpty()) {
                // Copied after event is set, so an extraMap entry named event replaces it;
                // apk_arch is put afterwards and always wins.
                tagMap.putAll(extraMap);
            }

            tagMap.put("apk_arch", ApkArchUtil.getApkArch());
            Map<String, Long> dataMap = new HashMap<>();
            dataMap.put("event_time", System.currentTimeMillis());
            EventReporter.report(10295, null, tagMap, dataMap, null);
            Logger2.error(TAG, tagMap.toString());
        } catch (Throwable e) {
            //no op
        }
    }

    public static void reportKillProcess() {
        try {
            // Off unless this A/B flag is on; any throwable in the method is dropped.
            if (!AbTestManager.getAbTest().isFlowControl("ab_report_tinker_kill_process_5550", false)) {
                return;
            }
            Logger2.error(TAG, "check if Kenit KillProcess");
            StringBuilder cleanPatchKillProcess = new StringBuilder();
            // Clean-patch names are each followed by ';' and load-new names by ',', so [a, b]
            // becomes "a;b;" or "a,b,".
            for (String name : ShareKenitInternals.getkillAllOtherProcessName()) {
                cleanPatchKillProcess.append(name);
                cleanPatchKillProcess.append(";");
            }

            StringBuilder loadNewPatchKillProcess = new StringBuilder();
            for (String name : ShareKenitInternals.getkillProcessExceptMainName()) {
                loadNewPatchKillProcess.append(name);
                loadNewPatchKillProcess.append(",");
            }

            String cleanKillProcess = cleanPatchKillProcess.toString();
            String loadNewKillProcess = loadNewPatchKillProcess.toString();
            // No event is sent when both lists are empty; otherwise only a non-empty list gets its
            // tag.
            if (TextUtils.isEmpty(cleanKillProcess) && TextUtils.isEmpty(loadNewKillProcess)) {
                Logger2.error(TAG, "Kenit didn't KillProcess");
                return;
            }
            Logger2.error(TAG, "cleanPatchKillProcess:" + cleanKillProcess);
            Logger2.error(TAG, "loadNewPatchKillProcess:" + loadNewKillProcess);

            Map<String, String> tagMap = new HashMap<>();
            tagMap.put("event", "kill_process");
            if (!TextUtils.isEmpty(cleanKillProcess)) {
                tagMap.put("clean_patch_kill_process", cleanKillProcess);
            }
            if (!TextUtils.isEmpty(loadNewKillProcess)) {
                tagMap.put("load_new_patch_kill_process", loadNewKillProcess);
            }
            tagMap.put("apk_arch", ApkArchUtil.getApkArch());
            Map<String, Long> dataMap = new HashMap<>();
            dataMap.put("event_time", System.currentTimeMillis());
            EventReporter.report(10295, null, tagMap, dataMap, null);
            Logger2.error(TAG, tagMap.toString());
        } catch (Throwable e) {
            //no op
        }
    }

    public static void reportAndClearCount(Context context) {
        Logger2.error(TAG, "reportAndClearCount");
        final PatchStateStore store = PatchStateStore.getInstance();
        final long reportPatchVersion = KenitSpUtils.getLong(context, "report_patch_version", 0L);
        long nowPatchVersion = store.getPatchVersion();
        // Reports once per patch version: stored 0 and current 5 sends a report and stores 5, and
        // the next call with 5 skips. The version is saved before reportDexOptExist runs, so a
        // failed report for that version is not retried.
        if (reportPatchVersion < nowPatchVersion) {
            Logger2.error(TAG, "start report");
            KenitSpUtils.putLong(context, "report_patch_version", store.getPatchVersion());
            reportDexOptExist(context);
        }
    }

    public static void reportDexOptExist(Context context) {
        try {
            Intent resultIntent = KenitHelper.getLoadResult().getTinkerResultIntent();
            // Without the load result intent nothing is reported, though reportAndClearCount has
            // already saved the version.
            if (resultIntent == null) {
                Logger2.error(TAG, "Report failed");
                return;
            }
            boolean hasOat = resultIntent.getBooleanExtra("intent_patch_oat_file_exist", false);
            // Missing extras default to false and -1, and the preference timings below default to
            // -1, so absent values are sent as these markers rather than skipped.
            int checkElfResult = resultIntent.getIntExtra("intent_patch_oat_file_check_result", -1);
            long patchVersion = PatchStateStore.getInstance().getPatchVersion();

            Map<String, String> tagMap = new HashMap<>();
            tagMap.put("event", "dex_opt_exist");
            tagMap.put("has_oat", hasOat ? "1" : "0");
            tagMap.put("patch_version", String.valueOf(patchVersion));
            tagMap.put("has_check_elf_file", checkElfResult + "");
            tagMap.put("load_patch_result", String.valueOf(ShareIntentUtil.getIntentReturnCode(resultIntent)));
            Map<String, Long> dataMap = new HashMap<>();
            dataMap.put("TINKER_PATCH_USE_TIME", KenitSpUtils.getLong(context, "kenit_patch_use_time", -1));
            dataMap.put("TINKER_OPT_USE_TIME", KenitSpUtils.getLong(context, "kenit_opt_use_time", -1));
            // This timing is read from a static field on ShareKenitInternals rather than from
            // preferences.
            dataMap.put("create_class_loader_use_time", ShareKenitInternals.createNewClassLoaderCostTime);
            // Process.getStartElapsedRealtime exists only from API 24, so older devices send no
            // process_use_time; on newer devices it is the elapsed time since this process
            // started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                long startTime = android.os.Process.getStartElapsedRealtime();
                long useTime = SystemClock.elapsedRealtime() - startTime;
                dataMap.put("process_use_time", useTime);
            }
            EventReporter.report(10295, null, tagMap, dataMap, null);
            Logger2.error(TAG, tagMap.toString());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
