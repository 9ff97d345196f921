/*
 * Filters a list of actions down to the server-reportable codes. It builds a JSON body with those
 * codes, the commit id, the patch type, the stored and target patch versions and the APK
 * architecture. The body is posted to a fixed batch endpoint through QuickCall with one retry.
 * When no code survives, nothing is sent and the callback is not called.
 */
package com.valdanor.pinduoduo.volantis.report.batch;

import android.content.Context;

import com.valdanor.pinduoduo.aop_defensor.SafeUtil;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.volantis.PatchState;
import com.valdanor.pinduoduo.volantis.report.PatchAction;
import com.valdanor.pinduoduo.upgrade.util.ApkArchUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import okhttp3.HttpUrl;

/**
 * 批量上报
 */
public class PatchBatchReporter {
    /**
     * LoadStart is absent, so a LoadStart in the list is dropped.
     */
    private static final List<PatchAction> reportableActions = Arrays.asList(PatchAction.PatchClear,
            PatchAction.InstallBegin, PatchAction.InstallOk,
            PatchAction.InstallFail, PatchAction.DownloadBegin,
            PatchAction.DownloadOk, PatchAction.DownloadFail,
            PatchAction.LoadOk, PatchAction.LoadFail);
    private final Context context;

    public PatchBatchReporter(Context context) {
        this.context = context;
    }


    public void reportBatch(List<PatchAction> patchReportActions,
                            String patchHistoryMD5, long patchVersion, String patchType,
                            QuickCall.Callback<Void> callback) {
        List<Integer> codeList = new ArrayList<>();
        // A raw iterator, so each element is cast back to PatchAction.
        Iterator iterator = SafeUtil.iterator(patchReportActions);
        while (iterator.hasNext()) {
            PatchAction actionCode = (PatchAction) iterator.next();
            if (reportableActions.contains(actionCode)) {
                codeList.add(actionCode.code);
            }
        }
        // Example: a list of only LoadStart filters to empty and returns before any request is
        // made.
        if (SafeUtil.size(codeList) == 0) {
            return;
        }
        // old_patch_ver is the version currently stored in PatchState, while to_patch_ver is the
        // version being reported.
        String oldPatchVersion = String.valueOf(PatchState.getInstance().getPatchVersion());
        ResourceSupplier.JsonBodyBuilder jsonBuilder = Foundation.instance()
                .resourceSupplier()
                .newJsonBuilder()
                .put("code_list", codeList)
                .put("commit_id", patchHistoryMD5)
                .put("type", patchType)
                .put("old_patch_ver", oldPatchVersion)
                .put("to_patch_ver", String.valueOf(patchVersion))
                .put("apk_arch", ApkArchUtil.getApkArch());

        HttpUrl.Builder builder = HttpUrl.get("https://meta.example/api/app/v1/patch/batch/report").newBuilder();
        // Passes false for callbackOnMain. No query parameters are added to the fixed endpoint.
        postRequest(builder, jsonBuilder, false, callback);
    }

    private <T> void postRequest(HttpUrl.Builder builder, ResourceSupplier.JsonBodyBuilder json, boolean callBackOnMain, QuickCall.Callback<T> callback) {
        final QuickCall realCall = QuickCall.ofBusiness(builder.build().toString())
                .callbackOnMain(callBackOnMain)
                .post(json.build())
                .retryCnt(1)
                .build();
        // A null callback uses the no-argument enqueue, so the result is not delivered anywhere.
        if (callback != null) {
            realCall.enqueue(callback);
        } else {
            realCall.enqueue();
        }
    }
}
