package com.valdanor.pinduoduo.upgrade.download;

import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisCallerInfo;
import com.valdanor.pinduoduo.patch.model.BasePatchInfo;

/**
 * One package download submitted to a DownloadManager.
 */
public interface DownloadTask {
    BasePatchInfo getPatchInfo();

    boolean isSilence();

    /**
     * Id of this package's earlier download, as given to onDownloadStart; null when none.
     */
    String getDownloadId();

    void onDownloadStart(String downloadId);

    /**
     * Whether the earlier download described by irisCallerInfo must be replaced by a new one.
     */
    boolean shouldDownload(IrisCallerInfo irisCallerInfo);

    /**
     * The earlier download already holds this package.
     */
    void onExistingTask(IrisCallerInfo irisCallerInfo);

    void onDownloadError(Exception e);

    /**
     * Iris network type, or -1 for the default.
     */
    int getNetworkType();

    DownloadCallback<DownloadResponse> getDownloadCallback();

    String getBusinessType();
}
