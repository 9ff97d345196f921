package com.valdanor.pinduoduo.common.upload.task;

import android.util.Pair;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.common.upload.entity.BreakPointInfo;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.UploadError;
import com.valdanor.pinduoduo.common.upload.entity.UploadTaskType;
import com.valdanor.pinduoduo.common.upload.report.BreakPointStore;

/**
 * A file upload: signature, then one form request, or init, parts and complete above the split
 * threshold (resuming a split upload of the same file this process began). Failed attempts are
 * repeated up to the request's retry count.
 */
class FileUploadTask extends BaseUploadTask {
    private static final String TAG = "Galerie.Upload.FileTask";
    private final FileUploadRequest request;

    FileUploadTask(FileUploadRequest request) {
        this.request = request;
        this.uploadType = UploadTaskType.UploadMode.FILE_UPLOAD;
    }

    @Override
    void execute() {
        notifyStart(request);
        UploadError invalid = validateUploadTask(request, true);
        if (invalid != null) {
            request.status = 2;
            finishTask(invalid, request, null);
            return;
        }
        Pair<String, UploadError> result = uploadOnce();
        while (result.first == null && !request.isCanceled()
                && request.getCurrentTryCount() < request.getMaxRetryCount()) {
            request.increaseTryCount();
            Logger2.i(TAG, "retry %d after code %d", request.getCurrentTryCount(), result.second.getCode());
            result = uploadOnce();
        }
        request.status = result.first != null ? 1 : 2;
        finishTask(result.second, request, result.first);
    }

    private Pair<String, UploadError> uploadOnce() {
        if (!request.isBucketMode()) {
            Pair<String, UploadError> signature = fetchSignature(request);
            if (signature.first == null) {
                return signature;
            }
            request.setSignature(signature.first);
        }
        if (!request.isSplit()) {
            return uploadFormFile(request);
        }
        BreakPointInfo saved = request.isBreakPointEnabled()
                ? BreakPointStore.getInstance().get(request.getBreakPointKey()) : null;
        if (saved != null && saved.getSign() != null) {
            Logger2.i(TAG, "resume split upload after part %d", saved.getUploadedPartIndex());
            request.setBreakPointInfo(saved);
            request.setBreakPointResume(true);
            request.setSplitSign(saved.getSign());
            return uploadBigFile(request);
        }
        return initSplitUpload(request);
    }
}
