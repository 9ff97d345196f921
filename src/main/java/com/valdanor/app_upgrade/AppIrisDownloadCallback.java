/*
 * Tracks one app upgrade download: it mirrors progress in an optional system notification and,
 * when the download finishes, decides whether it succeeded and hands the outcome on. Progress
 * notifications are posted on the thread that calls onProgress. Completion work runs as an IO task
 * in the thread pool. That task parses the response's app data back into AppUpgradeInfo, checks
 * the saved file, updates the notification, calls both reporters and then
 * AppUpgradeImpl.handleAppDownloadComplete. The constructor gives each instance its own
 * notification id, so the progress, completed and failed notifications of one download replace one
 * another.
 */
package com.valdanor.app_upgrade;

import android.content.Context;

import com.google.gson.Gson;
import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.app_upgrade.request.AppUpgradeReporter;
import com.valdanor.app_upgrade.request.ReportEvent;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.upgrade.download.DownloadManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class AppIrisDownloadCallback implements DownloadCallback<DownloadResponse> {

    private boolean silent;
    private Context context;
    private String title;
    private int notificationId;
    /**
     * Counter shared by every instance. incrementAndGet means the first callback gets 10001 and
     * the next gets 10002. The atomic increment keeps ids distinct even when callbacks are built
     * on different threads.
     */
    private static final AtomicInteger nextNotificationId = new AtomicInteger(10000);

    public AppIrisDownloadCallback(Context context, boolean silent, String title) {
        this.context = context;
        this.silent = silent;
        this.title = title;
        // The id stays fixed for the life of this callback, so each later notify for this download
        // overwrites the previous notification instead of stacking a new one.
        this.notificationId = nextNotificationId.incrementAndGet();
    }

    @Override
    public void onProgress(long progress, long total) {
        Logger2.info("Upgrade.AppIrisDownloadCallback",
                "AppIrisDownloadCallback, isSilence: %s, onProgress, %s/%s",
                silent, progress, total);
        // Silent downloads are only logged and never show progress.
        if (!silent) {
            IrisNotificationHelper.getInstance().showProgressNotification(title, notificationId, progress, total);
        }
    }

    @Override
    public void onCompleted(DownloadResponse response) {
        handleDownloadResult(response);
    }

    /**
     * A null response is dropped before any task is queued, so nothing is reported and no
     * notification changes.
     */
    public void handleDownloadResult(DownloadResponse response) {
        if(response == null){
            return;
        }
        // Parsing, file checks and reporting all run on an upgrade IO thread, off the thread that
        // called onCompleted.
        ThreadPool.getInstance()
                .ioTask(ThreadBiz.Upgrade, "AppIrisDownloadCallback#onCompleted", new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Gson gson = Foundation.instance().resourceSupplier().gsonWith(Functions.identity()).get();
                            AppUpgradeInfo appUpgradeInfo = gson.fromJson(response.getAppData(), AppUpgradeInfo.class);
                            // If the app data yields no upgrade info, the task ends quietly: there
                            // is no notification, no report and no handoff.
                            if (appUpgradeInfo == null) {
                                return;
                            }

                            File file = new File(response.getFileSavePath());
                            // Both conditions must hold: the status must equal 8 and the saved
                            // path must be an existing regular file. For example, status 8 with
                            // the file already deleted still takes the failure branch.
                            boolean isSuccess = response.getStatus() == 8
                                    && file.exists()
                                    && file.isFile();
                            if (isSuccess) {
                                Logger2.info("Upgrade.AppIrisDownloadCallback", "AppIrisDownloadCallback, isSilence: %s, success: %s", silent, response);
                                if (!silent) {
                                    IrisNotificationHelper.getInstance().showCompletedNotification(title, notificationId);
                                }
                            } else {
                                Logger2.info("Upgrade.AppIrisDownloadCallback", "AppIrisDownloadCallback, isSilence: %s, fail: %s", silent, response);
                                if (!silent) {
                                    IrisNotificationHelper.getInstance().showFailedNotification(title, notificationId, context.getResources().getString(R.string.upgrade_notification_download_failed));
                                }
                            }

                            // 上報下載結果
                            AppUpgradeReporter.getInstance(context).report(isSuccess ? ReportEvent.DownloadOk : ReportEvent.DownloadFail, appUpgradeInfo);
                            // This second report is sent only when its A/B flag is on; see
                            // UpgradeReporter.reportDownloadStatus.
                            UpgradeReporter.reportDownloadStatus(isSuccess ? ReportEvent.DownloadOk : ReportEvent.DownloadFail, appUpgradeInfo);

                             // The download id, path and total size come from the response, and
                             // the success flag is the same value that was reported above.
                             DownloadManager.DownloadInfo downloadInfo = new DownloadManager.DownloadInfo(
                                    response.getId(),                //downloadId
                                    response.getFileSavePath(),      //download_path
                                    response.getTotalSize(),         //download_size
                                    isSuccess
                            );

                            // The two reports are sent before this call, so they go out even if
                            // this handoff throws.
                            AppUpgradeImpl.getInstance(context).handleAppDownloadComplete(isSuccess, appUpgradeInfo, downloadInfo);
                        } catch (Exception e) {
                            // Any exception is logged together with the response and then
                            // swallowed. Steps that already ran, such as reports or notifications,
                            // are not rolled back.
                            Logger2.error("Upgrade.AppIrisDownloadCallback", "AppIrisDownloadCallback error: " + response, e);
                        }
                    }
                });
    }
}
