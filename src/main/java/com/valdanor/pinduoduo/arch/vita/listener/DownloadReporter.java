/*
 * Turns download success, download failure and patch failure into ReportDownloadTask submissions
 * on the IO thread pool, skipping components flagged isV3Comp. Each report carries the component's
 * deploy id, unique name and private properties, plus the status constant for that event. The
 * httpCode and code arguments are not sent, and every other callback keeps its default no-op.
 */
package com.valdanor.pinduoduo.arch.vita.listener;

import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.inner.ReportDownloadTask;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class DownloadReporter implements DownloadStateListener, PatchStateListener {

    @Override
    public void onDownloadFailure(RemoteComponentInfo remoteInfo, int httpCode) {
        // Only components whose isV3Comp is false are reported; the HTTP code is dropped.
        if (!remoteInfo.isV3Comp) {
            ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaDownloaderV2#onDownloadFailure",
                    new ReportDownloadTask(ReportDownloadTask.STATUS_DOWNLOAD_FAILURE, remoteInfo.deployId,
                            remoteInfo.uniqueName, remoteInfo.privateProperties));
        }
    }

    @Override
    public void onDownloadSuccess(RemoteComponentInfo remoteInfo) {
        // This overrides the callback declared in PatchStateListener, not DownloadStateListener.
        if (!remoteInfo.isV3Comp) {
            ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaDownloaderV2#ReportDownloadTask",
                    new ReportDownloadTask(ReportDownloadTask.STATUS_DOWNLOAD_SUCCESS, remoteInfo.deployId,
                            remoteInfo.uniqueName, remoteInfo.privateProperties));
        }
    }

    @Override
    public void onPatchFailure(RemoteComponentInfo remoteInfo, int code) {
        // The patch failure code is not included in the report.
        if (!remoteInfo.isV3Comp) {
            ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaDownloaderV2#reportPatchFailure",
                    new ReportDownloadTask(ReportDownloadTask.STATUS_PATCH_FAILURE, remoteInfo.deployId,
                            remoteInfo.uniqueName, remoteInfo.privateProperties));
        }
    }
}
