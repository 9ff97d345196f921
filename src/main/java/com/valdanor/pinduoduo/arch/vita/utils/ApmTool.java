/*
 * Builds and sends monitoring reports about component updates, first-hit lookups, file-separated
 * and move patches, and deletions of components and directories. Most report methods fetch the
 * reporter from VitaContext on each call and skip reporting when none is set. The two delete
 * reports go through ReportUtil instead and also write a local log line. Tag, extra and metric
 * maps are assembled with ConcurrentMapBuilder chains, and every component key is passed through
 * CompIdUtils.getCompId before it is sent. getConfigValue puts a config-center lookup behind an
 * A/B flag and otherwise returns the caller's default.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import static com.valdanor.pinduoduo.arch.vita.inner.VitaDownload.PatchType.BR_DIFF;
import static com.valdanor.pinduoduo.arch.vita.inner.VitaDownload.PatchType.BR_FULL;
import static com.valdanor.pinduoduo.arch.vita.inner.VitaDownload.PatchType.Z7_DIFF;
import static com.valdanor.pinduoduo.arch.vita.inner.VitaDownload.PatchType.Z7_FULL;
import static com.valdanor.pinduoduo.arch.vita.inner.VitaDownload.PatchType.ZIP_DIFF;
import static com.valdanor.pinduoduo.arch.vita.inner.VitaDownload.PatchType.ZIP_FULL;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.constants.VitaConstants;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.inner.VitaDownload;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.basekit.commonutil.AppUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ApmTool {

    private static final String TAG = "Vita.ApmTool";

    /**
     * Builds a map from each local-extra key to a fixed number: 100 for vt_local_extra,
     * vt_lock_file and vt_clean_dir, and 50 for the other six keys.
     */
    public static Map<String, Double> getLocalExtra() {
        return ConcurrentMapBuilder.<Double>of("vt_local_extra", 100D)
                .put("vt_check_update", 50D)
                .put("vt_download", 50D)
                .put("vt_patch", 50D)
                .put("vt_verify_sign", 50D)
                .put("vt_lock_file", 100D)
                .put("vt_clean_dir", 100D)
                .put("vt_patch_process", 50D)
                .put("vt_patch_retry", 50D)
                .build();
    }

    /**
     * Sends one component_update_status event for a single download and patch attempt. Tags are
     * used for grouping, and resource params carry the event details. downloadSize is sent as a
     * float field and the step timings as long values. Returns without reporting when either
     * argument is null or no reporter is set.
     */
    public static void reportComponentUpdate(VitaConstants.ReportPatchCode reportPatchCode, CompDownloadInfo downloadInfo) {
        if (downloadInfo == null || reportPatchCode == null) {
            return;
        }
        VitaManager.IVitaReporter reporter = getReporter();
        if (reporter == null) {
            return;
        }
        // The patch type comes from the info and the first element of downloadingMeta, so
        // downloadingMeta must be set before this is called, and remoteInfo must be non-null for
        // the later lookups.
        VitaDownload.PatchType type = VitaDownload.getPatchType(downloadInfo, downloadInfo.downloadingMeta.first);
        // compressType defaults to zip and is only changed by the patch type. BR_DIFF or BR_FULL
        // give br, Z7_DIFF or Z7_FULL give 7z, and every other type, including the ZIP ones, stays
        // zip.
        String compressType = "zip";
        if (type == BR_DIFF || type == BR_FULL) {
            compressType = "br";
        } else if (type == Z7_DIFF || type == Z7_FULL) {
            compressType = "7z";
        }

        // isDiff is true only for the three DIFF types. isNewInstall is true when localVersion is
        // empty or exactly "0.0.0", so "0.0.0" gives true and "1.2.0" gives false.
        ConcurrentMapBuilder<String> tagsBuilder = ConcurrentMapBuilder.<String>of("eventType", reportPatchCode.name)
                .put("componentId", CompIdUtils.getCompId(downloadInfo.remoteInfo.uniqueName))
                .put("isDiff", String.valueOf(type == BR_DIFF || type == Z7_DIFF || type == ZIP_DIFF))
                .put("compressType", compressType)
                .put("verifySignResult", String.valueOf(downloadInfo.verifySignResult))
                .put("isSupportZipDiff", String.valueOf(downloadInfo.isSupportZipDiff))
                .put("isZipDiffPackage", String.valueOf(downloadInfo.isZipDiffPackage))
                .put("processName", AppUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext()))
                .put("isNewInstall", String.valueOf(TextUtils.isEmpty(downloadInfo.localVersion) || SafeCollections.safeEquals("0.0.0", (Object) downloadInfo.localVersion)))
                .put("reWritedHost", downloadInfo.reWritedHost)
                .put("downloadPriority", String.valueOf(VitaConstants.PatchKind.mapPatchKind(downloadInfo.downloadPriority)))
                .put("isFileSeparatePatchCompId", String.valueOf(VitaContext.getFileSeparatePatchManager().hasPatch(downloadInfo.remoteInfo.uniqueName)));
        // zipDiffFiles is added only when non-empty, so the tag is absent rather than blank for
        // packages without it.
        if (!TextUtils.isEmpty(downloadInfo.zipDiffFiles)) {
            tagsBuilder.put("zipDiffFiles", downloadInfo.zipDiffFiles);
        }
        Map<String, String> tags = tagsBuilder.build();
        Map<String, Float> fields = ConcurrentMapBuilder.of("downloadSize", downloadInfo.downloadSize).build();
        Map<String, Long> localExtra = ConcurrentMapBuilder.of("downloadTime", downloadInfo.downloadTime)
                .put("decryptTime", downloadInfo.decryptTime)
                .put("decompressTime", downloadInfo.decompressTime)
                .put("verifySignSize", downloadInfo.verifySignSize)
                .put("verifySignTime", downloadInfo.verifySignTime)
                .put("patchTime", downloadInfo.patchTime)
                .put("patchUpgradeTime", downloadInfo.patchUpgradeTime)
                .build();

        // The ext value is a single JSON string holding the numeric status code, the patch type
        // id, the remote security level and the cipher version, all as strings.
        String jsonExt = GsonUtil2.toJson(ConcurrentMapBuilder.of("status", String.valueOf(reportPatchCode.value))
                .put("patch_type", String.valueOf(type.id))
                .put("security_level", String.valueOf(downloadInfo.remoteInfo.securityLevel))
                .put("security_version", String.valueOf(VitaContext.getVitaCipher().getCipherVersion()))
                .build());

        // The event name is shared with reportPerceiveVersion, and the event key tells the two
        // apart. is_full is true only for the three FULL types.
        reporter.onReport("component_update_status",
                tags,
                buildResourceParams(downloadInfo)
                        .put("event", reportPatchCode.name)
                        .put("old_version", downloadInfo.localVersion)
                        .put("is_full", String.valueOf(type == BR_FULL || type == Z7_FULL || type == ZIP_FULL))
                        .put("is_degrade", String.valueOf(downloadInfo.isDegrade))
                        .put("downloadUrl", downloadInfo.downloadUrl)
                        .put("isFrag", String.valueOf(downloadInfo.isFrag))
                        .put("ext", jsonExt)
                        .build(),
                fields, localExtra);
    }

    /**
     * Sends one perceive_version event for each non-null entry, carrying only resource params,
     * with no tags, fields or extras. A null or empty list returns at once. A null entry or a
     * missing reporter skips just that entry, because the reporter is looked up again for each
     * one.
     */
    public static void reportPerceiveVersion(List<CompDownloadInfo> infoList) {
        if (infoList == null || SafeCollections.size(infoList) <= 0) {
            return;
        }
        Iterator iterator = SafeCollections.iterator(infoList);
        while (iterator.hasNext()) {
            CompDownloadInfo info = (CompDownloadInfo) iterator.next();
            if (info == null) {
                continue;
            }
            VitaManager.IVitaReporter reporter = getReporter();
            if (reporter == null) {
                continue;
            }
            reporter.onReport("component_update_status",
                    null,
                    buildResourceParams(info)
                            .put("event", "perceive_version")
                            .build(),
                    null, null);
        }
    }

    private static VitaManager.IVitaReporter getReporter() {
        return VitaContext.getVitaReporter();
    }

    /**
     * Returns the builder unbuilt so callers can append event-specific keys before build().
     * resource_type is always component and data_version is fixed at "0.0.1". info.remoteInfo must
     * be non-null.
     */
    private static ConcurrentMapBuilder<String> buildResourceParams(CompDownloadInfo info) {
        return ConcurrentMapBuilder.<String>of("resource_type", "component")
                .put("resource_id", CompIdUtils.getCompId(info.remoteInfo.uniqueName))
                .put("resource_version", info.remoteInfo.version)
                .put("data_version", "0.0.1");
    }

    /**
     * Reports a deleted component under deletableManualComponents through ReportUtil rather than
     * the reporter. size is divided by 1024 as a float, so 3072 becomes 3.0. compId and type go in
     * tags and version goes in the category map.
     */
    public static void reportDeleteComponent(String compKey, long size, String version, String type) {
        Map<String, String> tags = new HashMap<>();
        Map<String, String> category = new HashMap<>();
        Map<String, Float> kvs = new HashMap<>();

        SafeCollections.put((Map)tags, "compId", (Object)CompIdUtils.getCompId(compKey));
        SafeCollections.put((Map)tags, "type", (Object)type);
        SafeCollections.put((Map)kvs, "size", (Object)(Float.valueOf(((float) size)/1024)));
        SafeCollections.put((Map)category, "version", (Object)version);

        ReportUtil.report("deletableManualComponents", tags, category, kvs, null);

        Logger2.log(TAG, "report delete component info, compKey=%s version=%s size=%d", compKey, version, size);
    }

    /**
     * Uses the same event name as component deletions. It is told apart by carrying dirName in the
     * category map, with no compId or version. size is scaled the same way, so 2048 becomes 2.0.
     */
    public static void reportDeleteDir(String dirName, long size, String type) {
        Map<String,String> tags = new HashMap<>();
        Map<String,String> category = new HashMap<>();
        Map<String,Float> kvs = new HashMap<>();

        SafeCollections.put((Map)tags, "type", (Object)type);
        SafeCollections.put((Map)category, "dirName", (Object)dirName);
        SafeCollections.put((Map)kvs, "size", (Object)(Float.valueOf(((float) size)/1024)));

        ReportUtil.report("deletableManualComponents", tags, category, kvs, null);

        Logger2.log(TAG, "report delete component info, dirName=%s size=%d", dirName, size);
    }

    /**
     * Returns the config center's experiment value for key only when the ab_vita_clean_comp_5890
     * flow control is on (its default is true) and a config center is set. Otherwise it returns
     * defaultValue.
     */
    public static String getConfigValue(String key, String defaultValue) {
        if(!AbTestManager.getAbTest().isFlowControl("ab_vita_clean_comp_5890", true)) {
            return defaultValue;
        }
        IConfigCenter configCenter = VitaContext.getConfigCenter();
        if(configCenter == null) {
            return defaultValue;
        }

        return configCenter.getExpValue(key, defaultValue);
    }

    /**
     * Reports whether the first lookup of a component file hit. It sends compId, hit and process
     * tags, the relative path and version as extras, and firstLoadTime as a long value. Returns
     * without reporting when no reporter is set.
     */
    public static void reportFirstHit(String compId, boolean hit, String relPath, String version, long firstLoadTime, boolean isFetching) {
        VitaManager.IVitaReporter reporter = getReporter();
        if (reporter == null) {
            return;
        }

        // deviceOptExpValue falls back to "0" when the flag gate or the missing config center
        // makes getConfigValue return its default. A null relPath is sent as an empty string.
        reporter.onReport("firstHit",
                ConcurrentMapBuilder.<String>of("compId", CompIdUtils.getCompId(compId))
                        .put("hit", String.valueOf(hit))
                        .put("isSo", String.valueOf(VitaUtils.isV64OrV7aPackage(compId)))
                        .put("isFetching", String.valueOf(isFetching))
                        .put("processName", AppUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext()))
                        .put("deviceOptExpValue", getConfigValue("ab_storage_low_system_device_opt", "0"))
                        .build(),
                ConcurrentMapBuilder.<String>of("relativePath", relPath == null ? "" : relPath)
                        .put("version", version)
                        .build(),
                null,
                ConcurrentMapBuilder.<Long>of("firstLoadTime", firstLoadTime)
                        .build());
    }

    /**
     * Reports a file-separated patch step with its code name, component id, error message and cost
     * time. Returns without reporting when no reporter is set.
     */
    public static void reportFileSepPatch(VitaConstants.ReportPatchCode reportPatchCode, String compKey, String updateResult,
                                          String errorMsg, long costTime) {
        VitaManager.IVitaReporter reporter = getReporter();
        if (reporter == null) {
            return;
        }

        Map<String, String> tag = ConcurrentMapBuilder.<String>of("eventType", reportPatchCode.name)
                .put("componentId", CompIdUtils.getCompId(compKey))
                .build();
        // updateResult is added to the already built tag map only when non-empty, so empty results
        // leave the tag out.
        if (!TextUtils.isEmpty(updateResult)) {
            SafeCollections.put((Map) tag, "updateResult", updateResult);
        }

        reporter.onReport("file_sep_patch",
                tag,
                ConcurrentMapBuilder.<String>of("errorMsg", errorMsg)
                        .build(),
                null,
                ConcurrentMapBuilder.<Long>of("costTime", costTime)
                        .build());
    }

    /**
     * Reports a move patch step like reportFileSepPatch does, and also tags whether the key is a
     * V64 or V7a package. updateResult is added only when non-empty.
     */
    public static void reportMoveCompPatch(VitaConstants.ReportMoveDiffCode reportMoveDiffCode, String compKey, String updateResult,
                                           String errorMsg, long costTime) {
        VitaManager.IVitaReporter reporter = getReporter();
        if (reporter == null) {
            return;
        }

        Map<String, String> tag = ConcurrentMapBuilder.<String>of("eventType", reportMoveDiffCode.name)
                .put("componentId", CompIdUtils.getCompId(compKey))
                .put("isSo", String.valueOf(VitaUtils.isV64OrV7aPackage(compKey)))
                .build();
        if (!TextUtils.isEmpty(updateResult)) {
            SafeCollections.put((Map) tag, "updateResult", updateResult);
        }

        reporter.onReport("move_comp_patch",
                tag,
                ConcurrentMapBuilder.<String>of("errorMsg", errorMsg)
                        .build(),
                null,
                ConcurrentMapBuilder.<Long>of("costTime", costTime)
                        .build());
    }

    /**
     * Reports an opt_del_big_version event under the move_comp_patch name, comparing local and
     * built-in versions. It skips when no reporter is set or when localVersion or buildInVersion
     * is null. The two V versions may be null and are passed on as they are.
     */
    public static void reportOptDelBigVersion(String compKey, String localVersion, String buildInVersion, String localVVersion, String buildInVVersion) {
        VitaManager.IVitaReporter reporter = getReporter();
        if (reporter == null) {
            return;
        }

        if (localVersion == null || buildInVersion == null) {
            return;
        }

        reporter.onReport("move_comp_patch",
                ConcurrentMapBuilder.<String>of("eventType", "opt_del_big_version")
                        .put("componentId", CompIdUtils.getCompId(compKey))
                        .put("isSo", String.valueOf(VitaUtils.isV64OrV7aPackage(compKey)))
                        .build(),
                ConcurrentMapBuilder.<String>of("comp_version", localVersion)
                        .put("comp_v_version", localVVersion)
                        .put("build_in_version", buildInVersion)
                        .put("build_in_v_version", buildInVVersion)
                        .build(),
                null,
                null);
    }
}
