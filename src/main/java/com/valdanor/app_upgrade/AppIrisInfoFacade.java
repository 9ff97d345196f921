/*
 * Adapts one AppUpgradeInfo to the DownloadTask interface that the downloader calls. The
 * downloader's questions are answered from the upgrade info and from AppUpgradeImpl's
 * upgradeStore: silence, network type, business type and the stored download id. Start, error and
 * existing-task events lead to storing the id, sending reports or forwarding a DownloadInfo to
 * AppUpgradeImpl. Progress and completion go through a single AppIrisDownloadCallback, which is
 * created on first request.
 */
package com.valdanor.app_upgrade;

import android.content.Context;

import com.google.gson.Gson;
import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.app_upgrade.request.AppUpgradeReporter;
import com.valdanor.app_upgrade.request.ReportEvent;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisCallerInfo;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.upgrade.download.DownloadManager;
import com.valdanor.pinduoduo.upgrade.download.DownloadTask;
import com.valdanor.pinduoduo.patch.model.BasePatchInfo;

/**
 * 封装AppUpgradeInfo给Iris使用
 */
public class AppIrisInfoFacade implements DownloadTask {
    /**
     * Only used to build the download callback. The title and the reporters use
     * upgradeFacade.getContext() instead.
     */
    private Context context;
    private AppUpgradeImpl upgradeFacade;
    private AppUpgradeInfo upgradeInfo;
    private AppIrisDownloadCallback callback;

    public AppIrisInfoFacade(Context context, AppUpgradeImpl upgradeFacade, AppUpgradeInfo upgradeInfo) {
        this.upgradeFacade = upgradeFacade;
        this.upgradeInfo = upgradeInfo;
        this.context = context;
    }

    /**
     * The title joins the app label, a space, the strNotifyTitle string and then the version, with
     * no separator before the version.
     */
    public String buildNotificationTitle(){
        return upgradeFacade.getContext().getApplicationInfo().loadLabel(upgradeFacade.getContext().getPackageManager())+ " " +
                upgradeFacade.getContext().getString(R.string.strNotifyTitle) + upgradeInfo.version;
    }

    public AppUpgradeInfo getUpgradeInfo() {
        return upgradeInfo;
    }

    @Override
    public BasePatchInfo getPatchInfo() {
        return getUpgradeInfo();
    }

    @Override
    public boolean isSilence() {
        return upgradeInfo.isSilenceEnabled();
    }

    @Override
    public String getDownloadId(){
        // Reads the id that onDownloadStart saved in the upgrade store.
        return upgradeFacade.upgradeStore.getDownloadId();
    }

    @Override
    public void onDownloadStart(String downloadId) {
        // The id is saved before reporting, so getDownloadId returns it from then on.
        upgradeFacade.upgradeStore.setDownloadId(downloadId);
        AppUpgradeReporter.getInstance(upgradeFacade.getContext()).report(ReportEvent.DownloadBegin, upgradeInfo);
        UpgradeReporter.reportDownloadStatus(ReportEvent.DownloadBegin, upgradeInfo);

        Logger2.info("Upgrade.AppIrisInfoFacade", "upgrade download begin, buildNo:" + upgradeInfo.buildNo+ "  ,isManual:"+upgradeInfo.isManualUpgrade());
    }

    @Override
    public boolean shouldDownload(IrisCallerInfo irisCallerInfo) {
        // Starts as true, so a null parse result or a parse exception both allow the download.
        boolean shouldDownload = true;
        try {
            Gson gson = Foundation.instance().resourceSupplier().gsonWith(Functions.identity()).get();
            AppUpgradeInfo appUpgradeInfoOfIris = gson.fromJson(irisCallerInfo.getAppData(), AppUpgradeInfo.class);
            if (appUpgradeInfoOfIris == null) {
                return shouldDownload;
            }

            // 只有本地的buildNo比下载中的大时才返回true
            if (upgradeInfo.buildNo <= appUpgradeInfoOfIris.buildNo) {
                shouldDownload = false;
            }
        } catch (Exception e) {
            Logger2.error("Upgrade.AppIrisInfoFacade", "Json解析异常 irisCallerInfo.getAppData:" + irisCallerInfo.getAppData() + SafeCollections.getMessage(e));
        }
        return shouldDownload;
    }

    @Override
    public void onExistingTask(IrisCallerInfo irisCallerInfo) {
        // A null caller info is ignored and nothing is forwarded.
        if (irisCallerInfo == null) {
            return;
        }

        // The DownloadInfo flag is true only when the caller's status equals 8, while the first
        // argument to handleAppDownloadComplete below is always true.
        DownloadManager.DownloadInfo downloadInfo =
                new DownloadManager.DownloadInfo(
                        irisCallerInfo.getId(),
                        irisCallerInfo.getFilePath(),
                        irisCallerInfo.getTotalBytes(),
                        irisCallerInfo.getStatus() == 8);
        this.upgradeFacade.handleAppDownloadComplete(true, this.upgradeInfo, downloadInfo);
    }

    @Override
    public void onDownloadError(Exception e) {
        // Errors are only logged and reported. No notification is shown and
        // handleAppDownloadComplete is not called.
        Logger2.error("Upgrade.AppIrisInfoFacade", "upgrade download fail, buildNo:" + upgradeInfo.buildNo + " , reason:" + SafeCollections.getMessage(e));
        AppUpgradeReporter.getInstance(upgradeFacade.getContext()).report(ReportEvent.DownloadFail, upgradeInfo);
        UpgradeReporter.reportDownloadStatus(ReportEvent.DownloadFail, upgradeInfo);
    }

    @Override
    public int getNetworkType() {
        // Returns 2 only when the silence field equals "Wifi"; any other value, including null,
        // gives -1.
        return SafeCollections.safeEquals("Wifi", upgradeInfo.silence)?2:-1;
    }

    @Override
    public DownloadCallback<DownloadResponse> getDownloadCallback() {
        // Built once and then reused. The silent flag and title are fixed at the first call, and
        // the notification id stays stable across later calls.
        if (callback == null) {
            callback = new AppIrisDownloadCallback(context, isSilence(), buildNotificationTitle());
        }
        return callback;
    }

    @Override
    public String getBusinessType() {
        return "pdd_app_download";
    }

}
