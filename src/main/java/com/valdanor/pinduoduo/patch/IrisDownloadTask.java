/*
 * Describes one Iris patch download to the DownloadManager and routes its events back to a
 * CommonPatchHandler. needDownload decides from cached download info whether this patch still has
 * to be fetched, the save path comes from the handler, and start, success and start errors are
 * forwarded to the handler. Completion goes through the lazily created IrisDownloadCallback.
 */
package com.valdanor.pinduoduo.patch;

import android.text.TextUtils;

import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisCallerInfo;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.patch.download.DownloadTask;
import com.valdanor.pinduoduo.patch.model.BasePatchInfo;
import com.valdanor.pinduoduo.patch.model.PatchUpgradeInfo;
import com.valdanor.pinduoduo.volantis.report.PatchAction;

import java.util.HashMap;
import java.util.Map;

public class IrisDownloadTask implements DownloadTask {

    private final CommonPatchHandler handler;
    private final PatchUpgradeInfo patchMeta;
    /**
     * Created on first request and then reused, so every caller gets the same callback.
     */
    private DownloadCallback<DownloadResponse> downloadCallback;

    public IrisDownloadTask(CommonPatchHandler handler, PatchUpgradeInfo patchMeta) {
        this.handler = handler;
        this.patchMeta = patchMeta;
    }

    @Override
    public String getBizId() {
        return "patch_download";
    }

    @Override
    public BasePatchInfo getPatchInfo() {
        return getPatchMeta();
    }

    public PatchUpgradeInfo getPatchMeta() {
        return patchMeta;
    }

    @Override
    public String getSavePath() {
        return handler.getPatchPath();
    }

    @Override
    public void onStartDownload(String filePath) {
        // The real path is saved before reporting, so resume and install cleanup can find this
        // file later.
        handler.savePatchPath(filePath);
        handler.notifyDownloadBegin(patchMeta);
        Map<String, String> reportInfo = new HashMap<>();
        SafeCollections.put(reportInfo, "downloadType", "IrisDownloadPatch");
        handler.reportPatchAction(PatchAction.DownloadBegin, patchMeta.patchVersion, null, reportInfo);
    }

    @Override
    public boolean needDownload(IrisCallerInfo downloadInfo) {
        if (downloadInfo == null) {
            return true;
        }
        try {
            PatchUpgradeInfo patchInfo = Foundation.instance().resourceSupplier()
                    .gsonWith(Functions.identity()).get()
                    .fromJson(downloadInfo.getAppData(), PatchUpgradeInfo.class);
            if (patchInfo == null) {
                return true;
            }

            // Skips the download only when this patch has a non-empty md5 equal to the cached one
            // and its version is not above the cached version. For example, with the same md5,
            // version 5 against a cached 6 gives false, while version 7 gives true.
            return !(!TextUtils.isEmpty(patchMeta.md5) && patchMeta.md5.equals(patchInfo.md5)
                    && patchMeta.patchVersion <= patchInfo.patchVersion);
        } catch (Exception e) {
            // A parse failure is logged and the download goes ahead.
            Logger.i("Kenit.IRIS", "Json解析异常 downloadInfo.getAppData:" + downloadInfo.getAppData());
        }
        return true;
    }

    @Override
    public void onDownloadSuccess(IrisCallerInfo downloadInfo) {
        Logger.i("Kenit.IRIS", "handleDownloadSuccess");
        // A null info is ignored, so no success is signalled.
        if (downloadInfo != null) {
            handler.onDownloadSuccess(patchMeta, downloadInfo.getFilePath());
        }
    }

    @Override
    public void onBeginDownloadError(Exception e) {
        Logger.i("Kenit.IRIS", "handleBeginDownloadError:" + SafeCollections.getMessage(e));
        // Unlike a failure reported in IrisDownloadCallback, no QuickCall fallback is started
        // here.
        handler.onDownloadFailed(patchMeta, e.getClass().getSimpleName());
        HashMap<String, String> failInfo = new HashMap<>();
        SafeCollections.put(failInfo, "downloadType", "IrisDownloadPatch");
        handler.reportPatchAction(PatchAction.DownloadFail, patchMeta.patchVersion, null, failInfo);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int getTaskType() {
        return 1;
    }

    @Override
    public DownloadCallback<DownloadResponse> getDownloadCallback() {
        if (downloadCallback == null) {
            downloadCallback = new IrisDownloadCallback(patchMeta, handler);
        }
        return downloadCallback;
    }
}
