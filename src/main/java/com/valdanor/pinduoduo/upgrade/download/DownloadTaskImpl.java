package com.valdanor.pinduoduo.upgrade.download;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadRequest;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisCallerInfo;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.patch.model.BasePatchInfo;

import java.io.File;

public class DownloadTaskImpl implements DownloadManager {
    private static final String TAG = "Upgrade.DownloadTaskImpl";
    /**
     * Iris status of a finished download.
     */
    private static final int STATUS_SUCCESS = 8;
    private final Context context;

    public DownloadTaskImpl(Context context) {
        this.context = context;
    }

    @Override
    public void submit(com.valdanor.pinduoduo.upgrade.download.DownloadTask task, boolean wifiOnly) {
        BasePatchInfo info = task.getPatchInfo();
        if (info == null || TextUtils.isEmpty(info.url)) {
            task.onDownloadError(new IllegalArgumentException("no download url"));
            return;
        }
        IrisDownloadService service = IrisDownloadService.getInstance();
        String lastId = task.getDownloadId();
        if (!TextUtils.isEmpty(lastId)) {
            IrisCallerInfo last = service.getIrisCallerInfo(lastId);
            if (last != null && !task.shouldDownload(last)) {
                if (last.getStatus() == STATUS_SUCCESS) {
                    task.onExistingTask(last);
                    return;
                }
                if (service.resume(lastId, task.getDownloadCallback())) {
                    return;
                }
            }
            service.removeInfoById(lastId);
        }
        try {
            Gson gson = Foundation.instance().resourceSupplier().gsonWith(Functions.identity()).get();
            File dir = new File(context.getFilesDir(), task.getBusinessType());
            DownloadRequest.Builder builder = new DownloadRequest.Builder()
                    .setUrl(info.url)
                    .setFileSavePath(new File(dir, "app_" + info.buildNo + ".apk").getAbsolutePath())
                    .setAppData(gson.toJson(info))
                    .setAllowMobileNetwork(!wifiOnly)
                    .setUseBreakpoint(true);
            if (task.getNetworkType() != -1) {
                builder.setNetworkType(task.getNetworkType());
            }
            DownloadCaller<DownloadResponse> caller = service.newCaller(builder.build());
            if (caller == null) {
                task.onDownloadError(new IllegalStateException("download service unavailable"));
                return;
            }
            String id = caller.start(task.getDownloadCallback());
            Logger.i(TAG, "submit download %s, id %s", info.url, id);
            task.onDownloadStart(id);
        } catch (Exception e) {
            task.onDownloadError(e);
        }
    }

    @Override
    public void finishDownload(boolean installSuccess, String downloadId) {
        if (!installSuccess || TextUtils.isEmpty(downloadId)) {
            return;
        }
        IrisCallerInfo info = IrisDownloadService.getInstance().getIrisCallerInfo(downloadId);
        if (info != null && !TextUtils.isEmpty(info.getFilePath())) {
            File file = new File(info.getFilePath());
            if (file.exists() && !file.delete()) {
                Logger.i(TAG, "delete %s failed", file);
            }
        }
        IrisDownloadService.getInstance().removeInfoById(downloadId);
    }

    @Override
    public DownloadTask getTask(String downloadId) {
        if (TextUtils.isEmpty(downloadId)) {
            return null;
        }
        IrisCallerInfo info = IrisDownloadService.getInstance().getIrisCallerInfo(downloadId);
        if (info == null) {
            return null;
        }
        return new DownloadInfo(downloadId, info.getFilePath(), info.getTotalBytes(),
                info.getStatus() == STATUS_SUCCESS && new File(info.getFilePath()).isFile());
    }

    @Override
    public void cancelDownloads(String[] downloadIds) {
        if (downloadIds == null) {
            return;
        }
        for (String id : downloadIds) {
            if (!TextUtils.isEmpty(id)) {
                IrisDownloadService.getInstance().removeInfoById(id);
            }
        }
    }
}
