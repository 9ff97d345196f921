/*
 * Uploads one file synchronously through the shared upload service and reports its progress to a
 * callback supplied by the caller. uploadFile reads bucket, host, app id, user agent, process
 * alias and an optional policy from the current APM environment. It then builds a retryable
 * request tagged with the "papm" module and the given business type, and blocks until the service
 * returns its response string. The inner listener turns upload events into callback calls keyed by
 * the original file path.
 */
package com.valdanor.pinduoduo.apm.common.upload;

import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.common.interfaces.ApmEnvironment;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.interfaces.UploadListener;
import com.valdanor.pinduoduo.common.upload.callback.UploadPolicy;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;

public class FileUploader {

    /**
     * Receives upload events; each method gets the file path that was passed to uploadFile, not a
     * value read from the request.
     */
    public interface UploadCallback {

        void onSuccess(String filePath);

        void onFailure(int code, String msg, String filePath, String cdnFileId);

        void onProgress(long progress, long total, String filePath);
    }

    public static String uploadFile(String filePath, UploadCallback callback, boolean isPublic, String bizType) {
        ApmEnvironment environment = ApmContext.getInstance().getConfig();
        String process = environment.getProcessAlias();
        UploadListener listener = new UploadListener() {

            @Override
            public void onSuccess(FileUploadRequest fileUploadRequest) {
                callback.onSuccess(filePath);
            }

            @Override
            public void onProgress(long progress, long total, FileUploadRequest fileUploadRequest) {
                callback.onProgress(progress, total, filePath);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg, FileUploadRequest fileUploadRequest, String cdnFileId) {
                callback.onFailure(errorCode, errorMsg, filePath, cdnFileId);
            }
        };
        FileUploadRequest.FileUploadRequestBuilder builder = FileUploadRequest.FileUploadRequestBuilder.builder();
        UploadPolicy uploadPolicy = environment.getUploadPolicy();
        // When the environment supplies no policy, none is set on the builder.
        if (uploadPolicy != null) {
            builder.policy(uploadPolicy);
        }
        // isPublic maps to type 1, anything else to type 2.
        FileUploadRequest req = builder.filePath(filePath)
                .bucket(environment.getUploadBucket())
                .host(environment.getUploadHost())
                .module("papm")
                .bizTag(bizType)
                .type(isPublic ? 1 : 2).appName(environment.getAppId())
                .userAgent(environment.getUserAgent())
                .processAlias(process)
                .retryable(true)
                .listener(listener)
                .build();
        // Blocks the calling thread; the response string is logged and returned unchanged.
        String resp = GalerieService.getInstance().syncUpload(req);
        ApmLogger.debug("Papm.FileUpload", "uploadFileService syncUpload resp is: " + resp);
        return resp;
    }
}
