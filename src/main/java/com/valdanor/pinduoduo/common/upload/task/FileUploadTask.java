package com.valdanor.pinduoduo.common.upload.task;

import android.util.Pair;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.common.upload.entity.BreakPointInfo;
import com.valdanor.pinduoduo.common.upload.entity.EndpointResult;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.UploadError;
import com.valdanor.pinduoduo.common.upload.entity.UploadTaskType;
import com.valdanor.pinduoduo.common.upload.report.BreakPointStore;

/**
 * A file upload: signature, the upload endpoint, a quick upload by the file's hashes when the
 * request enables it, then one form request, or init, parts and complete above the split
 * threshold (resuming a split upload of the same file this process began, on its endpoint).
 * Failed attempts are repeated up to the request's retry count.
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
        BreakPointInfo saved = request.isSplit() && request.isBreakPointEnabled()
                ? BreakPointStore.getInstance().get(request.getBreakPointKey()) : null;
        if (saved != null && saved.getSign() != null) {
            // The parts go on to the endpoint the split upload began on.
            Logger2.i(TAG, "resume split upload after part %d", saved.getUploadedPartIndex());
            request.setEndpointResult(new EndpointResult.EndpointResultBuilder().endpoint(saved.getEndpoint()).build());
            request.setBreakPointInfo(saved);
            request.setBreakPointResume(true);
            request.setSplitSign(saved.getSign());
            return uploadBigFile(request);
        }
        Pair<String, UploadError> endpoint = fetchEndpoint(request);
        if (endpoint.first == null) {
            return endpoint;
        }
        if (request.isQuickUploadEnabled()) {
            Pair<String, UploadError> quick = quickUpload(request);
            if (quick.first != null) {
                request.getTaskState().quickUpload = true;
                return quick;
            }
            Logger2.i(TAG, "quick upload missed (code %d), uploading the file", quick.second.getCode());
        }
        if (!request.isSplit()) {
            return uploadFormFile(request);
        }
        return initSplitUpload(request);
    }
}
