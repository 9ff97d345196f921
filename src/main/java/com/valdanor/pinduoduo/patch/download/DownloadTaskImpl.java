package com.valdanor.pinduoduo.patch.download;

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
    private static final String TAG = "Patch.DownloadTaskImpl";
    /**
     * Iris status of a finished download.
     */
    private static final int STATUS_SUCCESS = 8;
    private final Context context;

    public DownloadTaskImpl(Context context) {
        this.context = context;
    }

    @Override
    public void resumeDownload(boolean isUpgrade, String downloadId) {
        if (isUpgrade && !TextUtils.isEmpty(downloadId)) {
            Logger.i(TAG, "[resumeDownload] app upgraded, drop download %s", downloadId);
            IrisDownloadService.getInstance().removeInfoById(downloadId);
        }
    }

    @Override
    public boolean startDownload(DownloadTask task) {
        if (task == null || !task.isEnabled()) {
            return false;
        }
        BasePatchInfo patchInfo = task.getPatchInfo();
        if (patchInfo == null || TextUtils.isEmpty(patchInfo.url)) {
            return false;
        }
        IrisDownloadService service = IrisDownloadService.getInstance();
        String lastId = task.getSavePath();
        if (!TextUtils.isEmpty(lastId)) {
            IrisCallerInfo info = service.getIrisCallerInfo(lastId);
            if (info != null && !task.needDownload(info)) {
                if (info.getStatus() == STATUS_SUCCESS && new File(info.getFilePath()).isFile()) {
                    Logger.i(TAG, "[startDownload] patch already downloaded: %s", info.getFilePath());
                    task.onDownloadSuccess(info);
                    return true;
                }
                if (service.resume(lastId, task.getDownloadCallback())) {
                    Logger.i(TAG, "[startDownload] resume download %s", lastId);
                    return true;
                }
            }
            service.removeInfoById(lastId);
        }
        try {
            Gson gson = Foundation.instance().resourceSupplier().gsonWith(Functions.identity()).get();
            File dir = new File(context.getFilesDir(), task.getBizId());
            DownloadRequest request = new DownloadRequest.Builder()
                    .setUrl(patchInfo.url)
                    .setFileSavePath(new File(dir, "patch_" + patchInfo.md5 + ".apk").getAbsolutePath())
                    .setAppData(gson.toJson(patchInfo))
                    .setAllowMobileNetwork(true)
                    .setUseBreakpoint(true)
                    .build();
            DownloadCaller<DownloadResponse> caller = service.newCaller(request);
            if (caller == null) {
                Logger.i(TAG, "[startDownload] no download service");
                return false;
            }
            String id = caller.start(task.getDownloadCallback());
            if (TextUtils.isEmpty(id)) {
                return false;
            }
            task.onStartDownload(id);
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "[startDownload] start failed", e);
            task.onBeginDownloadError(e);
            return false;
        }
    }

    @Override
    public void removeTasks(String[] downloadIds) {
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
