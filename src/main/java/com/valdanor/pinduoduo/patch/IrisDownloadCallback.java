/*
 * Receives the result of an Iris patch download and passes it to the owning CommonPatchHandler on
 * an IO thread. For a completed download it reads the patch metadata back from the response's app
 * data, reports DownloadOk and hands the file to onDownloadSuccess. For a failed download it
 * reports the error codes, signals onDownloadFailed and restarts through the handler's QuickCall
 * download. Progress events are ignored.
 */
package com.valdanor.pinduoduo.patch;

import com.google.gson.Gson;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.patch.model.PatchUpgradeInfo;
import com.valdanor.pinduoduo.volantis.report.PatchAction;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class IrisDownloadCallback implements DownloadCallback {

    private final PatchUpgradeInfo patchMeta;
    private final CommonPatchHandler handler;

    public IrisDownloadCallback(PatchUpgradeInfo patchMeta, CommonPatchHandler handler) {
        this.patchMeta = patchMeta;
        this.handler = handler;
    }

    @Override
    public void onCompleted(final Object o) {
        // Any other object type throws ClassCastException here, on the caller's thread, before the
        // IO task is queued.
        onDownloadCompleted((DownloadResponse) o);
    }

    public void onDownloadCompleted(final DownloadResponse response) {
        ThreadPool.getInstance().ioTask(ThreadBiz.Upgrade, "PatchIrisDownloadCallback#onCompleted", new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.i("Upgrade.IrisCallback", "[onCompleted] patch iris download complete");
                    // A null response is only logged; no report and no fallback download follow.
                    if (response == null) {
                        Logger.e("Upgrade.IrisCallback", "[onCompleted] downloadResponse is null!");
                        return;
                    }
                    int downloadStatus = response.getStatus();
                    File patchFile = new File(response.getFileSavePath());
                    Supplier supplier = Foundation.instance().resourceSupplier().gsonWith(Functions.identity());
                    // Success needs status 8 and a save path that names an existing regular file;
                    // anything else takes the failure branch.
                    boolean downloadSuccess = downloadStatus == 8 && patchFile.exists() && patchFile.isFile();
                    // The metadata used for the report and for onDownloadSuccess comes from the
                    // response's app data, not from the constructor's patchMeta.
                    PatchUpgradeInfo patchMetaInfo = ((Gson) supplier.get())
                            .fromJson(response.getAppData(), PatchUpgradeInfo.class);
                    Map<String, String> reportResult = new HashMap<>();
                    reportResult.put("downloadType", "IrisDownloadPatch");

                    if (downloadSuccess) {
                        handler.reportPatchAction(PatchAction.DownloadOk, patchMetaInfo.patchVersion, null, reportResult);
                        handler.onDownloadSuccess(patchMetaInfo, response.getFileSavePath());
                    } else {
                        StringBuilder why = new StringBuilder();
                        why.append("[Iris] download fail, errorCode:");
                        why.append(response.getErrorCode());
                        why.append(", errorMsg:");
                        why.append(response.getErrorMsg());
                        reportResult.put("status", String.valueOf(response.getStatus()));
                        reportResult.put("error_code", String.valueOf(response.getErrorCode()));
                        reportResult.put("description", why.toString());
                        handler.reportPatchAction(PatchAction.DownloadFail, patchMetaInfo.patchVersion, null, reportResult);
                        handler.onDownloadFailed(patchMetaInfo, "ResponseCode " + response.getErrorCode());
                        // The fallback download uses the constructor's patchMeta.
                        handler.downloadPatchDirect(patchMeta);
                        Logger.i("Upgrade.IrisCallback", why.toString());
                    }
                    Logger.i("Upgrade.IrisCallback", "[onCompleted] download status: %s", downloadSuccess);
                } catch (Exception e) {
                    handler.downloadPatchDirect(patchMeta);
                    Logger.e("Upgrade.IrisCallback", "[onCompleted] read download info error: %s", e);
                }
            }
        });
    }

    @Override
    public void onProgress(long curr, long total) {

    }
}
