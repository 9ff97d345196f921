/*
 * Turns one patch stage into a list of action codes and posts the list through PatchBatchReporter.
 * For download failures and install results, reportPatchAction adds the earlier stages in front,
 * so InstallOk becomes DownloadBegin, DownloadOk, InstallBegin, InstallOk. Those two branches are
 * gated by shouldReport. shouldReport stores, as JSON in PatchState, the patch version and the
 * codes already sent, so each code goes out once per version. Clear and load codes skip the gate.
 */
package com.valdanor.pinduoduo.volantis.report;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeUtil;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.volantis.PatchState;
import com.valdanor.pinduoduo.patch2.PatchCommitIdProvider;
import com.valdanor.pinduoduo.patch.model.PatchReportRecord;
import com.valdanor.pinduoduo.volantis.report.batch.PatchBatchReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * patch数据上报
 *
 */
public class VolantisReporter {
    private final Context context;
    private final PatchBatchReporter batchReporter;

    public VolantisReporter(Context context) {
        this.context = context;
        this.batchReporter = new PatchBatchReporter(context);
    }

    private void reportBatch(List<PatchAction> patchReportActions, long patchVersion, QuickCall.Callback<Void> callback,
                             Map<String, String> extraConfig) {
        // The commit id from PatchCommitIdProvider becomes commit_id in the body. The patch type
        // is null when no extraConfig map is given.
        String patchHistoryMD5 = PatchCommitIdProvider.getInstance(context).getCommitId();
        String patchType = extraConfig != null ? SafeUtil.get(extraConfig, "patch_type") : null;
        batchReporter.reportBatch(patchReportActions, patchHistoryMD5, patchVersion, patchType, callback);
    }

    /**
     * 上报record列表中的各种状态及其事件
     * @param code      上报code
     * @param patchVersion  上报patch版本
     * @param callback 上报回调
     * @param extraConfig 额外参数，如"patch_type"
     */
    public void reportPatchAction(PatchAction code, long patchVersion, QuickCall.Callback<Void> callback, Map<String, String> extraConfig) {
        Logger2.log("VolantisReporter", "reportVolantis aggregation reporting patchReportAction.code: " + code.code);
        // Codes outside the three branches, such as DownloadBegin or LoadStart, build an empty
        // list and send nothing, and the callback is not called.
        List<PatchAction> reportActions = new ArrayList<>();
        // shouldReport records only the final code, so the added earlier stages are not stored in
        // the record and are sent again with each new failure or result code.
        if (code == PatchAction.DownloadFail) { // 下载失败时，同时补报下载开始
            if (shouldReport(code, patchVersion)) {
                Collections.addAll(reportActions, new PatchAction[]{PatchAction.DownloadBegin, code});
                reportBatch(reportActions, patchVersion, callback, extraConfig);
            }
        } else if (code == PatchAction.InstallOk || code == PatchAction.InstallFail) {
            if (shouldReport(code, patchVersion)) {
                Collections.addAll(reportActions, new PatchAction[]{PatchAction.DownloadBegin, PatchAction.DownloadOk,
                        PatchAction.InstallBegin, code});
                reportBatch(reportActions, patchVersion, callback, extraConfig);
            }
        } else if (code == PatchAction.PatchClear || code == PatchAction.LoadOk || code == PatchAction.LoadFail) {
            reportActions.add(code);
            reportBatch(reportActions, patchVersion, callback, extraConfig);
        }
    }

    /***
     * 1.如果当前patch版本和上次上报的patch version不相同就上报
     * 2.如果当前patch版本号是同一个，相同的步骤只上报一次
     * @param actionCode 步骤
     * @param patchVersion patch版本
     * @return true表示可以上报，false表示需要过滤掉
     */

    public boolean shouldReport(PatchAction actionCode, long patchVersion) {
        try {
            // When this check is false, every code passes and nothing is written to PatchState.
            if (!AbTestManager.getAbTest().isFlowControl("ab_check_tinker_patch_action_5160", true)) {
                // 实验关闭，不在卡控，用旧的逻辑上报
                return true;
            }
            PatchState store = PatchState.getInstance();
            Gson gson = Foundation.instance().resourceSupplier().safeGson().get();
            PatchReportRecord recordModel = null;
            String patchReportModelString = store.getReportRecord();
            // Stored text that is empty or the literal "null" counts as no record, and a fresh
            // PatchReportRecord is used.
            if (!TextUtils.isEmpty(patchReportModelString) && !"null".equals(patchReportModelString)) {
                recordModel = gson.fromJson(patchReportModelString, PatchReportRecord.class);
                Logger2.log("VolantisReporter", "读取数据：" + patchReportModelString);
            }
            if (recordModel == null) {
                recordModel = new PatchReportRecord();
                Logger2.log("VolantisReporter", "没有记录过PAT上报数据");
            }
            // Example: the record holds version 100 and the call is InstallOk for 101. The record
            // resets to [InstallOk] and the call returns true. A second InstallOk for 101 returns
            // false, and an InstallFail for 101 then returns true and is appended.
            if (recordModel.getPatchVersion() != patchVersion) {
                // 上报patch version发生变化，每一步按序都应该上报一次
                recordModel.setPatchVersion(patchVersion);
                recordModel.getReportActionRecord().clear();
                recordModel.getReportActionRecord().add(actionCode.code);
                store.saveReportRecord(gson.toJson(recordModel));
                Logger2.log("VolantisReporter", "PAT版本存在更新，code：" + actionCode.code);
                return true;
            }
            // 版本号没有发生变化，就是同一个版本更新中的某一步
            List<Integer> actionCodes = recordModel.getReportActionRecord();
            if (actionCodes.contains(actionCode.code)) {
                Logger2.log("VolantisReporter", "已经上报过不需要再次上报" + actionCode.code);
                return false;
            }
            Logger2.log("VolantisReporter", "还没有上报过" + actionCode.code);
            recordModel.getReportActionRecord().add(actionCode.code);
            store.saveReportRecord(gson.toJson(recordModel));
            return true;
        } catch (Exception e) {
            Logger2.log("VolantisReporter", "checkPatchAction failed " + SafeUtil.getMessage(e));
            return true;
        }
    }
}
