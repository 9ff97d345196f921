package com.valdanor.pinduoduo.patch.download;

import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisCallerInfo;
import com.valdanor.pinduoduo.patch.model.BasePatchInfo;

/**
 * One patch download handed to a DownloadManager.
 */
public interface DownloadTask {
    String getBizId();

    BasePatchInfo getPatchInfo();

    /**
     * Id of this patch's earlier download, as given to onStartDownload; null when none.
     */
    String getSavePath();

    void onStartDownload(String filePath);

    /**
     * Whether an earlier download described by downloadInfo is not this patch and must be replaced.
     */
    boolean needDownload(IrisCallerInfo downloadInfo);

    void onDownloadSuccess(IrisCallerInfo downloadInfo);

    void onBeginDownloadError(Exception e);

    boolean isEnabled();

    int getTaskType();

    DownloadCallback<DownloadResponse> getDownloadCallback();
}
