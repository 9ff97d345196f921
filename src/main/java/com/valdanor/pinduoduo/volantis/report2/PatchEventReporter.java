/*
 * Sends one analytics event describing a patch-load action, then clears that action's recorded
 * event. The event name, error type and cost time come from PatchLoadEventHelper, keyed by the
 * action. The other tags describe the build, the device, the process and the patch versions known
 * to ShareKenitInternals. String tags and numeric data go to EventReporter in separate maps.
 */
package com.valdanor.pinduoduo.volantis.report2;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.basekit.commonutil.AppUtils;
import com.valdanor.pinduoduo.volantis.report.PatchAction;
import com.valdanor.pinduoduo.patch2.PatchCommitIdProvider;
import com.valdanor.pinduoduo.upgrade.util.ApkArchUtil;
import com.valdanor.pinduoduo.upgrade.util.EventReporter;
import com.valdanor.pinduoduo.volantis.kenithelper.KenitHelper;
import com.valdanor.pinduoduo.volantis.kenithelper.util.PatchLoadEventHelper;

import java.util.HashMap;
import java.util.Map;

import xmg.mobilebase.kenit.loader.shareutil.ShareKenitInternals;

/**
 * 补丁加载事件上报
 */
public class PatchEventReporter {
    public static void reportPatchEvent(Context context, PatchAction action, long patchVersion, boolean background, boolean hasInterrupt) {
        String event = PatchLoadEventHelper.getEvent(action);
        // Nothing is sent, and clearEvent is not reached, when there is no context, the action has
        // no event name, or the version is zero or negative.
        if (context == null || TextUtils.isEmpty(event) || patchVersion <= 0) {
            return;
        }

        Map<String, String> tagMap = new HashMap<>();
        SafeCollections.put(tagMap, "event", event);
        SafeCollections.put(tagMap, "commit_id", PatchCommitIdProvider.getInstance(context).getCommitId());
        SafeCollections.put(tagMap, "apk_arch", ApkArchUtil.getApkArch());
        SafeCollections.put(tagMap, "patch_version", String.valueOf(patchVersion));//当前补丁包的版本号
        SafeCollections.put(tagMap, "download_patch_version", String.valueOf(ShareKenitInternals.getDownloadPatchVersion(context)));//最新下载补丁包的版本号
        int patchSeq = ShareKenitInternals.getPatchSeqWithSharedPreferences(context);
        // The sequence tag is added only for positive values; for example, 0 omits the tag rather
        // than sending "0".
        if (patchSeq > 0) {
            SafeCollections.put(tagMap, "patch_seq", String.valueOf(patchSeq));
        }
        SafeCollections.put(tagMap, "process_name", AppUtils.getProcessName(context));
        SafeCollections.put(tagMap, "os_version", String.valueOf(Build.VERSION.SDK_INT));
        SafeCollections.put(tagMap, "manufacturer", Build.MANUFACTURER);
        SafeCollections.put(tagMap, "background", String.valueOf(!background));
        SafeCollections.put(tagMap, "internal_no", String.valueOf(Foundation.instance().appTools().internalNo()));//内部版本号
        SafeCollections.put(tagMap, "has_interrupt", String.valueOf(hasInterrupt));
        SafeCollections.put(tagMap, "has_dex2oat", String.valueOf(KenitHelper.hasDex2Oat()));

        String errorType = PatchLoadEventHelper.getErrorType(action);
        // error_type is sent only when the helper has one for this action.
        if (!TextUtils.isEmpty(errorType)) {
            SafeCollections.put(tagMap, "error_type", errorType);
        }

        Map<String, Long> dataMap = new HashMap<>();
        long costTime = PatchLoadEventHelper.getCostTime(action);
        // A cost of 0 or less leaves dataMap empty, so the event carries no cost_time entry.
        if (costTime > 0) {
            SafeCollections.put(dataMap, "cost_time", costTime);//该action执行耗时
        }
        EventReporter.report(91107, tagMap, null, dataMap, null);

        // Runs only after report returns; if report throws, the action's event stays recorded.
        PatchLoadEventHelper.clearEvent(action);
    }
}
