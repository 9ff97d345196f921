/*
 * Serves the web page's getPhoto bridge call: it reads a source, a size cap and an image count
 * from JSON, gets the storage or camera permission it needs, then opens the gallery or camera
 * through ImageChooser. A listener registered before the chooser opens receives the file paths. It
 * decodes each file into a bitmap, compresses it against the size cap, Base64-encodes it and
 * answers the callback with data URLs, on an IO thread when the A/B flag reads true. The activity
 * captured in setContext opens the chooser and locates the camera output folder, so setContext
 * must run before getPhoto.
 */
package com.valdanor.deliver.web.module;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.web.JsBridgeContext;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.deliver.web.bean.JsApiReponse;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.foundation.basekit.utils.PermissionUtils;
import com.valdanor.pinduoduo.aop_defensor.Logger;
import com.valdanor.pinduoduo.basekit.util.BitmapUtils;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class JsBridgeGetPhotoModule implements JsContextAware {

    public static final String TAG = "Module_getPhoto";
    /**
     * Set by setContext and null until then; it hosts the gallery and camera screens and supplies
     * getFilesDir in getPhotoPath.
     */
    private Activity activity;

    /**
     * Values of the request's source field; any other number matches no switch case, so getPhoto
     * sends no response for it.
     */
    public static final int CHOOSE_PHOTO = 0;
    public static final int TAKE_PHOTO = 1;

    /**
     * Multi-image payload; the serialized name keeps the JSON key image_list, and each entry is
     * already a full data URL.
     */
    class ImageDataList {
        @SerializedName("image_list")
        public List<String> image_list;
    }

    /**
     * Single-image payload for the multi-select path when only one image is kept; image_data
     * already carries the data URL prefix.
     */
    class ImageData {
        @SerializedName("image_data")
        public String image_data;
    }

    @Override
    public void setContext(JsBridgeContext jsContext) {

        activity = jsContext.activity;
    }

    @JsInterface
    public void getPhoto(final String paramStr, final JsApiResponseCallback callback) {
        try {
            // source is read as a string and then parsed, so a missing or non-numeric source
            // throws and the catch block answers with code -1.
            JSONObject json = new JSONObject(paramStr);
            final int source = Integer.parseInt(json.optString("source"));
            String max_image_size = json.optString("max_image_size");
            // An empty max_image_size falls back to 300 * 1024 = 307200, which is passed unchanged
            // to BitmapUtils.compress for every image.
            int maxSize = TextUtils.isEmpty(max_image_size) ? 300 * 1024 : Integer.parseInt(
                    max_image_size);
            String max_images_count = json.optString("max_images_count");
            // An empty max_images_count defaults to 2, which also makes choosePhoto open the
            // multi-image gallery, because only a count of 1 selects the single gallery.
            final int maxCount = TextUtils.isEmpty(max_images_count) ? 2 : Integer.parseInt(max_images_count);
            Logger2.info(TAG, "source: " + source + ", maxSize: " + maxSize + ", max count: " + maxCount);
            switch (source) {
                case CHOOSE_PHOTO:
                    // Storage permission is requested only when it is not already granted; on
                    // success the flow reaches the same choosePhoto call as the granted branch.
                    if (!PermissionUtils.isSceneGranted(true)) {
                        PermissionUtils.requestStoragePermissions(new PermissionManager.CallBack() {
                            @Override
                            public void onSuccessCallBack() {
                                PLog.i(TAG, "request permission success");
                                choosePhoto(callback, maxCount, maxSize);
                            }

                            @Override
                            public void onFailedCallBack() {
                                PLog.i(TAG, "request permission fail");
                                // Code 1001 tells the page the permission was refused; no chooser
                                // is opened.
                                JsApiReponse<String> apiReponse = new JsApiReponse<>(false, 1001, "", null);
                                callback.onResponse(apiReponse);
                            }
                        }, true, true);
                    } else {
                        choosePhoto(callback, maxCount, maxSize);
                    }
                    break;
                case TAKE_PHOTO:
                    // The camera path asks only for the CAMERA permission, because the photo is
                    // written into app-private storage from getPhotoPath.
                    if (!PermissionUtils.isCameraGranted()) {
                        PermissionUtils.requestPermissions(new PermissionManager.CallBack() {
                            @Override
                            public void onSuccessCallBack() {
                                PLog.i(TAG, "request permission success");
                                takePhoto(callback, maxSize);
                            }

                            @Override
                            public void onFailedCallBack() {
                                PLog.i(TAG, "request permission fail");
                                JsApiReponse<String> apiReponse = new JsApiReponse<>(false, 1001, "", null);
                                callback.onResponse(apiReponse);
                            }
                        }, true, new String[] {Manifest.permission.CAMERA});
                    } else {
                        takePhoto(callback, maxSize);
                    }
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from parsing or from the permission calls becomes a failure response
            // with code -1 and the exception's message.
            JsApiReponse<String> jsApiReponse = new JsApiReponse<>(false, -1, Logger.getErrorMessage(e), "");
            callback.onResponse(jsApiReponse);
        }
    }

    private void choosePhoto(final JsApiResponseCallback callback, final int maxCount, final int maxSize) {
        // The listener is registered before the gallery opens, so it is in place when a result
        // arrives. Each callback removes it afterwards, so a later chooser result is not answered
        // a second time.
        ImageChooser.addListener(new ImageChooser.ResultListener() {
            @Override
            public void onResult(boolean result, final String imagePath) {
                if (result && !TextUtils.isEmpty(imagePath)) {
                    // With the flag true, decoding and compression move to an IO thread and the
                    // callback is invoked from there; otherwise they run on the thread that
                    // delivered the result.
                    if (AbTestManager.getBoolean("ab_fix_choose_photo_anr_15202", true)) {
                        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "", new Runnable() {
                            @Override
                            public void run() {
                                Logger2.info(TAG, "onPhotoGot");
                                JsApiReponse<Object> jsApiReponse = new JsApiReponse<Object>(true, 0, "",
                                        getResponseData(getBase64String(imagePath, maxSize)));
                                callback.onResponse(jsApiReponse);
                            }
                        });
                    } else {
                        Logger2.info(TAG, "onPhotoGot");
                        JsApiReponse<Object> jsApiReponse = new JsApiReponse<Object>(true, 0, "",
                                getResponseData(getBase64String(imagePath, maxSize)));
                        callback.onResponse(jsApiReponse);
                    }
                } else {
                    // Code 1000 covers a failed result or an empty path.
                    JsApiReponse<String> apiReponse = new JsApiReponse<>(false, 1000, "", null);
                    callback.onResponse(apiReponse);
                }
                ImageChooser.removeListener(this);
            }

            @Override
            public void onResults(boolean result, final String[] imagePaths) {
                if (result && imagePaths != null && imagePaths.length != 0) {
                    // ab_fix_choose_photo_anr_15202 灰度策略，默认开启异步任务
                    if (AbTestManager.getBoolean("ab_fix_choose_photo_anr_15202", true)) {
                        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "JsBridgeGetPhotoModule#onMutiPhotoGot", () -> {
                            sendMultiPhotoResponse(imagePaths, maxCount, maxSize, callback);
                        });
                    } else {
                        // Selections beyond maxCount are dropped: five paths with maxCount 2
                        // encode only the first two.
                        int len = Math.min(imagePaths.length, maxCount);
                        String[] base64s = new String[len];
                        long start = SystemClock.elapsedRealtime();
                        for (int i = 0; i < len; i++) {
                            base64s[i] = "data:image/jpg;base64," + getBase64String(imagePaths[i], maxSize);
                        }
                        Logger2.info(TAG, "onMutiPhotoGot cost %d, imagePaths len: %d", SystemClock.elapsedRealtime()
                                - start, imagePaths.length);

                        // More than one kept image gives an image_list array and exactly one gives
                        // a single image_data field, so the page receives two different shapes.
                        JsApiReponse<Object> jsApiReponse = len > 1 ? new JsApiReponse<>(true, 0, "",
                                getResponseDataListByBytes(base64s)) : new JsApiReponse<>(true, 0, "",
                                getResponseDataByBytes(base64s[0]));
                        // noinspection unchecked
                        callback.onResponse(jsApiReponse);
                    }
                } else {
                    JsApiReponse<String> apiReponse = new JsApiReponse<>(false, 1000, "", null);
                    callback.onResponse(apiReponse);
                }
                ImageChooser.removeListener(this);
            }

            // Same encoding as the synchronous branch, wrapped in a method so it can run inside
            // the IO task.
            private void sendMultiPhotoResponse(String[] imagePaths, int maxCount, int maxSize,
                                                JsApiResponseCallback callback) {
                int len = Math.min(imagePaths.length, maxCount);
                String[] base64s = new String[len];
                long start = SystemClock.elapsedRealtime();
                for (int i = 0; i < len; i++) {
                    base64s[i] = "data:image/jpg;base64," + getBase64String(imagePaths[i], maxSize);
                }
                Logger2.info(TAG, "onMutiPhotoGot cost %d, imagePaths len: %d", SystemClock.elapsedRealtime() - start,
                        imagePaths.length);

                JsApiReponse<Object> jsApiReponse = len > 1 ? new JsApiReponse<>(true, 0, "",
                        getResponseDataListByBytes(base64s)) : new JsApiReponse<>(true, 0, "",
                        getResponseDataByBytes(base64s[0]));
                callback.onResponse(jsApiReponse);
            }
        });

        // A maxCount of 1 picks the single-image gallery, whose result arrives through onResult;
        // any other count uses the multi-image gallery and onResults.
        if (maxCount == 1) {
            ImageChooser.openGallery(activity);
        } else {
            ImageChooser.openMultiImageGallery(activity);
        }
    }

    private void takePhoto(final JsApiResponseCallback callback, final int maxSize) {
        // The path is fixed before the camera opens and captured by the listener, because the
        // camera writes to it and the listener ignores the result's imagePath.
        final String photoPath = getPhotoPath();
        ImageChooser.addListener(new ImageChooser.ResultListener() {
            @Override
            public void onResult(boolean result, String imagePath) {
                // Success depends on the result flag and the precomputed photoPath, not on the
                // path the chooser reports.
                if (result && !TextUtils.isEmpty(photoPath)) {
                    if (AbTestManager.getBoolean("ab_fix_choose_photo_anr_15202", true)) {
                        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "", new Runnable() {
                            @Override
                            public void run() {
                                Logger2.info(TAG, "takePhoto onPhotoGot");
                                JsApiReponse<Object> jsApiReponse = new JsApiReponse<Object>(true, 0, "",
                                        getResponseData(getBase64String(photoPath, maxSize)));
                                callback.onResponse(jsApiReponse);
                            }
                        });
                    } else {
                        Logger2.info(TAG, "takePhoto onPhotoGot");
                        JsApiReponse<Object> jsApiReponse = new JsApiReponse<Object>(true, 0, "",
                                getResponseData(getBase64String(photoPath, maxSize)));
                        callback.onResponse(jsApiReponse);
                    }
                } else {
                    JsApiReponse<String> apiReponse = new JsApiReponse<>(false, 1000, "", null);
                    callback.onResponse(apiReponse);
                }
                ImageChooser.removeListener(this);
            }
        });
        ImageChooser.openCamera(activity, photoPath);
    }

    private String getPhotoPath() {
        // Photos go under getFilesDir()/photos, each named by the current local timestamp with a
        // .jpg suffix.
        String filePath = activity.getFilesDir() + File.separator + "photos";
        File dir = new File(filePath);
        // The folder is created, with any parents, only when the check reports it missing.
        if (!Logger.exists(dir)) {
            dir.mkdirs();
        }
        return filePath + File.separator + TimeStamp.getRealLocalTimeV2() + ".jpg";
    }

    /**
     * Returns an empty string when the file is missing or cannot be decoded, null when decoding or
     * compression throws, and otherwise the compressed bytes in Base64 with Android's default line
     * wrapping.
     */
    String getBase64String(String path, int maxSize) {
        try {
            final Bitmap bitmap = getDiskBitmap(path);
            if (bitmap == null) {
                return "";
            }
            return Base64.encodeToString(BitmapUtils.compress(bitmap, maxSize), Base64.DEFAULT);
        } catch (Exception e) {
        }
        return null;
    }

    private Bitmap getDiskBitmap(String pathString) {
        Bitmap bitmap = null;
        try {
            File file = new File(pathString);
            // A missing file yields null without calling the decoder; BitmapFactory.decodeFile
            // also returns null for data it cannot decode.
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(pathString);
            }
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Adds the data URL prefix itself, whereas the multi-image path adds it before wrapping; an
     * empty or null string leaves an empty JSON object, which is still sent as a success.
     */
    Object getResponseData(String image_data) {
        JsonObject data = new JsonObject();
        try {
            if (!TextUtils.isEmpty(image_data)) {
                data.addProperty("image_data", "data:image/jpg;base64," + image_data);
            }
        } catch (Exception e) {
            return null;
        }
        return data;
    }

    private Object getResponseDataByBytes(String image_data) {
        ImageData data = new ImageData();
        data.image_data = image_data;
        return data;
    }

    private Object getResponseDataListByBytes(String[] image_datas) {
        ImageDataList list = new ImageDataList();
        // Arrays.asList wraps the array as a fixed-size list backed by that array.
        list.image_list = Arrays.asList(image_datas);
        return list;
    }
}
