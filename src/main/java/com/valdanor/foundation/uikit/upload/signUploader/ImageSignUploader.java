/*
 * Uploads one local image and reports the outcome through UploadCallback. The work starts on a
 * compute task that asks the server for a bucket tag for the given file type. Only a successful
 * reply with a non-empty tag moves on, to an IO task that compresses the picture into bytes and
 * calls uploadBytes. uploadBytes builds a signed ImageUploadRequest and hands it to
 * GalerieService. The finish callback is routed through uiTask before the caller's end gets either
 * a PhotoInfo carrying the remote URL or false with null.
 */
package com.valdanor.foundation.uikit.upload.signUploader;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.entity.PhotoInfo;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.uikit.utils.ImageUtils;
import com.valdanor.foundation.uikit.utils.compress.CompressPictureUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.common.upload.callback.IUploadImageCallback;
import com.valdanor.pinduoduo.common.upload.callback.UploadPolicy;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResponse;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.Map;

public class ImageSignUploader {
    private static final String TAG = "SignAndUploadImage";

    /**
     * Gets success with its result, or false with null. Single uploads pass a PhotoInfo as the
     * result, and MultiImageSignUploader passes its list of photos.
     */
    public interface UploadCallback<T> {
        void end(boolean success, T result);
    }

    /**
     * Uploads with the fixed file type inspectGoodsPhoto.
     */
    public static void uploadImage(final String url, final UploadCallback callback) {
        uploadImageWithType(url, "inspectGoodsPhoto", callback);
    }

    public static void uploadImageWithType(final String path, final String fileType, final UploadCallback callback) {
        // The bucket request is issued from inside this compute task rather than on the caller's
        // thread, so this method returns once the task is submitted.
        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "SignAndUploadImage#upload", new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                SafeCollections.put(params, "fileType", fileType);
                // Fetches the bucket tag that the later upload request is tied to through
                // setBucketTag.
                HttpUtils.getWithParams("/api/logistics_roubaix/common/upload/file/getBucketTag", null, params, new ParsedCallback<UploadBucketResponse>() {
                    @Override
                    public void onResult(int code, UploadBucketResponse response) {
                        // All three checks must pass, because uploadBytes reads r.data.bucketTag
                        // with no further checks. Any other reply fails the callback with null.
                        if (response.success && response.data != null && !TextUtils.isEmpty(response.data.bucketTag)) {
                            // Compression and file decoding are moved onto an IO task instead of
                            // running inside the HTTP result handler.
                            ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "SignAndUploadImage#upload",
                                    () -> compressAndUpload(path, response, callback));
                        } else {
                            Logger.warn(TAG, "get bucket tag failed");
                            callback.end(false, null);

                        }
                    }

                    private void compressAndUpload(String path, UploadBucketResponse r, UploadCallback callback) {
                        byte[] bytes = CompressPictureUtils.compressToBytes(path);
                        // 压缩结果为空或命中无损实验时，直接将原图转为JPEG字节数组
                        if (bytes == null || bytes.length == 0
                                || AbTestManager.getBoolean("ab_upload_compress_without_loss_13000", false)) {
                            // If the file can't be decoded, toJpegBytes receives null and returns
                            // null. uploadBytes treats null bytes as the signal to upload from the
                            // file path instead.
                            bytes = ImageUtils.toJpegBytes(BitmapFactory.decodeFile(path));
                        }
                        PLog.i(TAG, "upload v2 path after compress:" + path + ", length:" + (bytes != null ? bytes.length : 0));
                        // Reads the tag that onResult has already checked as non-empty.
                        uploadBytes(r.data.bucketTag, path, bytes, callback);
                    }

                    @Override
                    public void onRawResult(int code, String errorMsg) {
                        callback.end(false, null);
                        Logger.warn(TAG, "get bucket fail code:" + code + ", errorMsg:" + errorMsg);
                    }
                });
            }
        });
    }

    private static void uploadBytes(String bucketTag, String path, byte[] bytes, UploadCallback callback) {
        Map<String, String> params = new HashMap<>();

        // The experiment flag defaults to true, so sixers-deliver is the scene id unless the
        // experiment turns it off. The id is passed to buildUrl for the signature endpoint.
        boolean abStandardSceneId = AbTestManager.getBoolean("ab_standard_scene_id_13503", true);
        if (abStandardSceneId) {
            SafeCollections.put(params, "scene_id", "sixers-deliver");
        } else {
            SafeCollections.put(params, "scene_id", "mdkd");
        }
        ImageUploadRequest.Builder builder = ImageUploadRequest.Builder.create()
                .setUploadPolicy(new UploadPolicy() {
                    @Override
                    public String getSignatureUrl() {
                        return HttpUtils.buildUrl("/general_auth/get_signature", params);
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        return HttpUtils.buildHeaders();
                    }
                })
                .setChannel(AppContext.getInstance().getChannel())
                .setBucketTag(bucketTag)
                .setUploadType(0)
                .setCallback(new IUploadImageCallback() {
                    @Override
                    public void onStart(ImageUploadRequest imageUploadRequest) {
                        PLog.i(TAG, "uploadStart url=%s,uploadImageReq=%s", path, imageUploadRequest.toString());
                    }

                    @Override
                    public void onFinish(int code, String errorInfo, ImageUploadRequest imageUploadRequest, ImageUploadResponse imageUploadResponse) {
                        // The code and errorInfo are not passed on. onFinished decides the outcome
                        // from the response alone, after the uiTask hand-off.
                        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "IUploadImageCallback#onFinish", () -> onFinished(path, imageUploadResponse, callback));
                    }

                    private void onFinished(String path, ImageUploadResponse imageUploadResponse, UploadCallback callback) {
                        PLog.i(TAG, "onProgressChange url=%s,imageUploadResponse=%s", path,
                                imageUploadResponse == null ? "null" : imageUploadResponse.toString());
                        PhotoInfo img = new PhotoInfo(path);
                        // Success means only a non-empty URL in the response. The PhotoInfo keeps
                        // the local path and gains the remote URL, while a null response or an
                        // empty URL reports false with null.
                        if (imageUploadResponse != null && !TextUtils.isEmpty(imageUploadResponse.getUrl())) {
                            img.setRemoteUrl(imageUploadResponse.getUrl());
                            callback.end(true, img);
                        } else {
                            callback.end(false, null);
                        }
                    }

                    @Override
                    public void onProgress(long current, long total, ImageUploadRequest imageUploadRequest) {

                    }
                });
        PLog.i(TAG, "path:" + path + ", byte len:" + (bytes != null ? bytes.length : 0) + ", by bytes:" + (bytes != null && bytes.length != 0));
        // Null or empty bytes switch the request to the file path, so an image that neither
        // compressed nor decoded is still attempted from disk. For example, bytes of length 0 lead
        // to setFilePath(path).
        ImageUploadRequest imageUploadRequest = bytes == null || bytes.length == 0 ? builder.setFilePath(path).build() : builder.setBytes(bytes).build();
        GalerieService.getInstance().asyncUpload(imageUploadRequest);
    }
}
