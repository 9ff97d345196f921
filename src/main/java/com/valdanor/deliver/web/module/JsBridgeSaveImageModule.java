/*
 * Saves an image that the web page sends as a data URL to device storage. saveImage stores the
 * callback, then on a background tool thread parses params, stores the data field, and either
 * calls load directly when storage permission is granted or asks for permission first. load
 * decodes the base64 part, writes it to a new image path, asks the media scanner to index the file
 * and shows a toast on the UI thread. The outcome reaches JavaScript through jsCallback, except on
 * malformed params, where only the stack trace is printed.
 */
package com.valdanor.deliver.web.module;

import android.app.PddActivityThread;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.web.JsBridgeContext;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.deliver.web.bean.JsApiReponse;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.ImageSearchFileUtils;
import com.valdanor.foundation.basekit.utils.PermissionUtils;
import com.valdanor.foundation.uikit.utils.ImageUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeSystemCalls;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存图片
 */
public class JsBridgeSaveImageModule implements JsContextAware {

    public static final String TAG = "Module_saveImage";
    public static final int SaveImagePermissionRequst = 1;
    JsBridgeContext jsApiContext;
    /**
     * dataStr and callback are instance fields shared between saveImage and load, so a second call
     * before the first finishes overwrites both.
     */
    public String dataStr;
    public JsApiResponseCallback callback;

    @JsInterface
    public void saveImage(String params, JsApiResponseCallback callback) {
        PLog.i(TAG, params + "");
        this.callback = callback;

        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "JsBridgeSaveImageModule#saveImage", new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    dataStr = jsonObject.optString("data");
                    // load reads dataStr from the field, so it must be assigned before either
                    // branch runs.
                    if (PermissionUtils.isSceneGranted(true)) {
                        load();
                    } else {
                        PermissionUtils.requestStoragePermissions(new PermissionManager.CallBack() {
                            @Override
                            public void onSuccessCallBack() {
                                PLog.i(TAG, "request permission success");
                                load();
                            }

                            @Override
                            public void onFailedCallBack() {
                                PLog.i(TAG, "request permission fail");
                                // A denied permission skips load entirely and reports success
                                // false to the page.
                                jsCallback(callback, false);
                            }
                        }, true, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void load() {
        boolean success;
        // data is a data URL ("<header>,<base64>"), keep only the payload part
        String[] data = SafeCollections.split(dataStr, ",");
        // A value with no comma splits into fewer than two parts and is reported as a failure
        // before any decoding; only element 1 is decoded.
        if (data == null || data.length < 2) {
            jsCallback(callback, false);
            return;
        }
        byte[] bytes = Base64.decode(data[1], Base64.DEFAULT);
        String path = ImageSearchFileUtils.createImagePath();
        if (ImageUtils.saveToFile(path, bytes)) {
            success = true;
            // The media scanner broadcast makes the new file show up in gallery apps without
            // waiting for a later rescan.
            SafeSystemCalls.safeSendAppBroadcast(PddActivityThread.getApplication(), new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
            // The toast is posted to the UI thread because load may be running on the tool worker
            // thread or in a permission callback.
            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "JsBridgeSaveImageModule#load", () -> ToastUtil.showActivityToast(jsApiContext.activity, "保存成功"));
        } else {
            success = false;
        }

        jsCallback(callback, success);
    }


    /**
     * Reports only success or failure: the code is always 0 and message and data are empty
     * strings, so the page cannot tell a permission denial from a bad data URL or a failed write.
     */
    private void jsCallback(JsApiResponseCallback callback, boolean success) {
        callback.onResponse(new JsApiReponse<>(success, 0, "", ""));
    }

    @Override
    public void setContext(JsBridgeContext context) {
        jsApiContext = context;
    }
}
