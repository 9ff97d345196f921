/*
 * Uploads a list of local images under one bucket tag and reports the batch through
 * ImageSignUploader.UploadCallback. The bucket-tag request is made directly from
 * uploadImagesWithType. When the tag is usable, one IO task walks the paths in order, compresses
 * each image and starts one asynchronous GalerieService upload per path without waiting for
 * earlier ones. Each finish is routed through uiTask into onFinished, which adds successes to the
 * list shared by that batch's handlers. Success is reported once that list holds as many photos as
 * there are paths, and uplodedPhotos points at the latest batch's list.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MultiImageSignUploader {
    private static final String TAG = "SignAndUploadMultiImage";

    /**
     * Copy-on-write, so it can be read while finish handlers append to it. Photos are added in
     * finish order, not path order. Each batch starts a new list and replaces this one.
     */
    public CopyOnWriteArrayList<PhotoInfo> uplodedPhotos = new CopyOnWriteArrayList<>();

    public void uploadImages(final ArrayList<String> paths, final ImageSignUploader.UploadCallback callback) {
        uploadImagesWithType(paths, "inspectGoodsPhoto", callback);
    }

    /**
     * Unlike the single-image uploader, this starts the bucket request on the caller's thread, not
     * inside a compute task.
     */
    public void uploadImagesWithType(final ArrayList<String> paths, final String fileType, final ImageSignUploader.UploadCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        SafeCollections.put(params, "fileType", fileType);
        HttpUtils.getWithParams("/api/logistics_roubaix/common/upload/file/getBucketTag", null, params, new ParsedCallback<UploadBucketResponse>() {
            @Override
            public void onRawResult(int code, String errorMsg) {
                callback.end(false, null);
                Logger.error(TAG, "get bucket fail code:" + code + ", errorMsg:" + errorMsg);
            }

            @Override
            public void onResult(int code, UploadBucketResponse uploadBucketResponse) {
                // The tag must be present and non-empty, because every request in the batch is
                // built with it.
                if (uploadBucketResponse.success && uploadBucketResponse.data != null
                        && !TextUtils.isEmpty(uploadBucketResponse.data.bucketTag)) {
                    compressAndUploadImages(uploadBucketResponse.data.bucketTag, paths, callback);
                } else {
                    Logger.warn(TAG, "get bucket tag failed");
                    callback.end(false, null);
                }
            }
        });
    }

    private void compressAndUploadImages(String bucketTag, List<String> paths, ImageSignUploader.UploadCallback callback) {
        // The whole loop runs as a single IO task, so images are compressed one after another
        // while their uploads proceed asynchronously.
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "SignAndUploadMultiImage#compressAndUploadImages",
                () -> compressAndUploadEach(paths, bucketTag, callback));
    }

    private void compressAndUploadEach(List paths, String bucketTag, ImageSignUploader.UploadCallback callback) {
        // Every handler of this batch captures this list. Finish events from an older batch
        // therefore keep counting into their own list even after a newer batch has replaced
        // uplodedPhotos.
        final CopyOnWriteArrayList<PhotoInfo> batchPhotos = new CopyOnWriteArrayList<>();
        uplodedPhotos = batchPhotos;
        // An empty path list starts no upload, and the callback is then never called.
        Iterator iterator = SafeCollections.iterator(paths);
        while (iterator.hasNext()) {
            String path = (String) iterator.next();
            byte[] bytes = CompressPictureUtils.compressToBytes(path);
            // 压缩结果为空或命中无损实验时，直接将原图转为JPEG字节数组
            if (bytes == null || bytes.length == 0
                    || AbTestManager.getBoolean("ab_upload_compress_without_loss_13000", false)) {
                // A file that can't be decoded leaves bytes null, and the request below then falls
                // back to the file path.
                bytes = ImageUtils.toJpegBytes(BitmapFactory.decodeFile(path));
            }
            PLog.i(TAG, "upload v2 path after compress:" + path + ", length:" + (bytes != null ? bytes.length : 0));
            Map<String, String> params = new HashMap<>();
            // The scene-id flag is read again for each image, so each request gets its own params
            // map for its signature URL.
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
                            // The code and errorInfo are not passed on. onFinished judges each
                            // image from the response alone, after the uiTask hand-off.
                            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "IUploadImageCallback#onFinish", () -> onFinished(path, imageUploadResponse, callback, paths));
                        }

                        private void onFinished(String path, ImageUploadResponse imageUploadResponse, ImageSignUploader.UploadCallback callback, List paths) {
                            PLog.i(TAG, "onProgressChange url=%s,imageUploadResponse=%s", path,
                                    imageUploadResponse == null ? "null" : imageUploadResponse.toString());
                            PhotoInfo img = new PhotoInfo(path);
                            // Success means a non-empty response URL. The PhotoInfo keeps the
                            // local path and gets the remote URL.
                            if (imageUploadResponse != null && !TextUtils.isEmpty(imageUploadResponse.getUrl())) {
                                img.setRemoteUrl(imageUploadResponse.getUrl());
                                batchPhotos.add(img);
                            } else {
                                // A failure reports false at once, for each image that fails. With
                                // two failures in one batch, end(false, null) is called twice, and
                                // the success count stays below the path count, so the success
                                // report below is not reached.
                                callback.end(false, null);
                            }

                            // Completion is detected by count, not by tracking which paths
                            // finished. For example, with paths [a, b, c] all succeeding,
                            // whichever finish arrives third sees 3 == 3.
                            if (SafeCollections.size(batchPhotos) == SafeCollections.size(paths)) {
                                // Passes the live batch list itself, the same object uplodedPhotos
                                // refers to until another batch starts.
                                callback.end(true, batchPhotos);
                            }
                        }

                        @Override
                        public void onProgress(long current, long total, ImageUploadRequest imageUploadRequest) {

                        }
                    });
            PLog.i(TAG, "path:" + path + ", byte len:" + (bytes != null ? bytes.length : 0) + ", by bytes:" + (bytes != null && bytes.length != 0));
            // Empty or null bytes make the request read the image from its file path instead of
            // from memory.
            ImageUploadRequest imageUploadRequest = bytes == null || bytes.length == 0 ? builder.setFilePath(path).build() : builder.setBytes(bytes).build();
            GalerieService.getInstance().asyncUpload(imageUploadRequest);
        }
    }
}
