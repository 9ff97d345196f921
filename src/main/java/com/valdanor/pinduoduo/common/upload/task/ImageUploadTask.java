package com.valdanor.pinduoduo.common.upload.task;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResult;
import com.valdanor.pinduoduo.common.upload.entity.UploadError;
import com.valdanor.pinduoduo.common.upload.entity.UploadTaskType;
import com.valdanor.pinduoduo.common.upload.report.UploadParamHelper;
import com.valdanor.pinduoduo.common.upload.report.UrlSigner;
import com.valdanor.pinduoduo.uploader.UploaderFactory;
import com.valdanor.pinduoduo.uploader.call.UploadCall;
import com.valdanor.pinduoduo.uploader.call.model.Multipart;
import com.valdanor.pinduoduo.uploader.call.model.UploadResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

/**
 * An image upload: signature, then the image (bytes or file) in one form request to the upload
 * host, whose answer carries the image's URL. Failed attempts are repeated up to the request's
 * retry count.
 */
class ImageUploadTask extends BaseUploadTask {
    private static final String TAG = "Galerie.Upload.ImageTask";
    private final ImageUploadRequest request;

    ImageUploadTask(ImageUploadRequest request) {
        this.request = request;
        this.uploadType = UploadTaskType.UploadMode.IMAGE_UPLOAD;
    }

    @Override
    void execute() {
        notifyStart(request);
        UploadError invalid = validateUploadTask(request, request.getImageBytes() == null);
        if (invalid != null) {
            finishTask(invalid, request, null);
            return;
        }
        Pair<ImageUploadResult, UploadError> result = uploadOnce();
        while (result.first == null && !request.isCanceled()
                && request.getCurrentTryCount() < request.getMaxRetryCount()) {
            request.increaseTryCount();
            Logger2.i(TAG, "retry %d after code %d", request.getCurrentTryCount(), result.second.getCode());
            result = uploadOnce();
        }
        finishTask(result.second, request, result.first);
    }

    private Pair<ImageUploadResult, UploadError> uploadOnce() {
        if (!request.isBucketMode()) {
            Pair<String, UploadError> signature = fetchSignature(request);
            if (signature.first == null) {
                return new Pair<>(null, signature.second);
            }
            request.setSignature(signature.first);
        }
        String url = UrlSigner.appendQaParams(UrlSigner.appendCommonParams(
                UploadParamHelper.buildFormUploadUrl(request, uploadType), request), request);
        HashMap<String, String> headers = new HashMap<>(UploadParamHelper.getRequestHeaders(request));
        headers.put("User-Agent", UrlSigner.getUserAgent());
        HashMap<String, String> params = new HashMap<>();
        if (request.isBucketMode()) {
            params.put("bucket_tag", request.getBucket());
        } else {
            params.put("sign", request.getSign());
        }
        String fileName = request.getFilePath() != null ? request.getFilePath() : "image";
        Multipart multipart = Multipart.Builder.create()
                .mediaType(request.getMediaType())
                .file("file", fileName)
                .fileData(request.getFilePath(), request.getImageBytes())
                .headers(headers)
                .params(params)
                .url(url)
                .build();
        request.getTaskState().uploadUrl = url;
        UploadCall<UploadResponse> call = UploaderFactory.getUploader()
                .newCall(multipart, GalerieService.getInstance().getDns(), null);
        if (request.isCanceled()) {
            return new Pair<>(null, UploadError.Builder.create().code(18).message("Task Is Canceled").url(url).build());
        }
        request.setCall(call);
        UploadResponse response = call.execute((currentSize, totalSize) -> onProgress(
                UrlSigner.convertProgress(currentSize, totalSize, request.getFileSize()), request.getFileSize(), request, false));
        request.clearCall();
        String body = response.getBody();
        String imageUrl = "";
        int width = 0;
        int height = 0;
        try {
            if (!TextUtils.isEmpty(body)) {
                JSONObject json = new JSONObject(body);
                imageUrl = json.optString("url");
                width = json.optInt("width");
                height = json.optInt("height");
            }
        } catch (JSONException e) {
            return new Pair<>(null, UploadError.Builder.create().code(8).message("Image JSONException")
                    .responseCode(response.getResponseCode()).errorBody(body).exception(e).url(url).build());
        }
        if (TextUtils.isEmpty(imageUrl)) {
            boolean io = response.getException() instanceof IOException;
            return new Pair<>(null, UploadError.Builder.create().code(io ? 7 : 13)
                    .message(io ? "Image IOException" : "Image Fail").responseCode(response.getResponseCode())
                    .errorBody(body).exception(response.getException()).url(url).build());
        }
        request.setDownloadUrl(imageUrl);
        onProgress(request.getFileSize(), request.getFileSize(), request, true);
        return new Pair<>(new ImageUploadResult(imageUrl, width, height), UploadError.Builder.create().code(0)
                .message("Image Upload Success").responseCode(response.getResponseCode()).url(url).build());
    }
}
