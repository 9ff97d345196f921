/*
 * Starts video recording when a web page calls the JS bridge, and answers that page through its
 * callback. videoRecording parses the JSON params, keeps the callback and enters checkPrimission.
 * checkPrimission first handles storage, then the camera. After a grant it re-enters itself, and
 * after a denial it answers with errorType 2. Once both checks pass, startRecord builds a
 * RecordManager whose consumer wraps the result for JavaScript and hides the activity tip. It then
 * hands the RecordManager to the hosting WebActivity, using the Honor-specific entry when the AB
 * flag allows it.
 */
package com.valdanor.deliver.web.module.record;

import android.Manifest;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.web.JsBridgeContext;
import com.valdanor.deliver.web.WebActivity;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.deliver.web.bean.JsApiReponse;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.utils.AbUtils;
import com.valdanor.foundation.basekit.utils.GsonUtil2;
import com.valdanor.foundation.basekit.utils.PermissionUtils;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.permission.PermissionManager;

public class JsBridgeRecordModule implements JsContextAware {

    public static final String TAG = "Module_videoRecording";
    /**
     * Each videoRecording call overwrites this, so a later call redirects all pending permission
     * and recording results to the newest callback.
     */
    JsApiResponseCallback callback;

    @JsInterface
    public void videoRecording(String params, JsApiResponseCallback jsApiResponseCallback) {
        PLog.i(TAG, params + "");
        // Gson fills only the sign and quality fields of RenZhengParams from the page's JSON.
        RenZhengParams realMockParams = GsonUtil2.fromJson(params, RenZhengParams.class);

        callback = jsApiResponseCallback;

        checkPrimission(realMockParams);


    }

    /**
     * Checks run in a fixed order: storage, then camera, then recording. A successful grant
     * re-runs this method so that the next check in the chain is reached.
     */
    public void checkPrimission(RenZhengParams params) {

        //开启权限检查
        boolean isStorageEnable = true;
        // When AbUtils.isRecordSaveInnerEnabled() is true, the storage step is skipped entirely
        // and control goes straight to the camera check.
        if (!AbUtils.isRecordSaveInnerEnabled() && !PermissionUtils.isSceneGranted(isStorageEnable)) {


            PermissionUtils.requestStoragePermissions(new PermissionManager.CallBack() {
                @Override
                public void onSuccessCallBack() {
                    PLog.i(TAG, "request permission success");
                    checkPrimission(params);
                }

                @Override
                public void onFailedCallBack() {
                    PLog.i(TAG, "request permission fail");
                    // Denial is still sent as success=true with "ok". The page must read errorType
                    // 2 to detect it.
                    VideoRecordData data = new VideoRecordData("", 2);
                    JsApiReponse<VideoRecordData> reponse = new JsApiReponse<>(true, 0, "ok", data);
                    Safe.ifPresent(callback, cb -> cb.onResponse(reponse));
                }
            }, isStorageEnable, true);
        } else if (!PermissionUtils.isCameraGranted()) {
            PermissionUtils.requestPermissions(new PermissionManager.CallBack() {
                @Override
                public void onSuccessCallBack() {
                    PLog.i(TAG, "request permission success");
                    checkPrimission(params);
                }

                @Override
                public void onFailedCallBack() {
                    PLog.i(TAG, "request permission fail");
                    VideoRecordData data = new VideoRecordData("", 2);
                    JsApiReponse<VideoRecordData> reponse = new JsApiReponse<>(true, 0, "ok", data);
                    Safe.ifPresent(callback, cb -> cb.onResponse(reponse));
                }
            }, true, new String[]{Manifest.permission.CAMERA});
        } else {
            startRecord(params);

        }
    }

    private void startRecord(RenZhengParams params) {
        // The consumer gets the upload outcome from RecordManager. Any exception while responding
        // or hiding the tip is only printed, so it never reaches RecordManager.
        RecordManager recordManager = new RecordManager(params, (data) -> {
            try {
                final JsApiReponse<VideoRecordData> reponse = new JsApiReponse<>(true, 0, "ok", data);
                Safe.ifPresent(callback, (cb) -> {
                    cb.onResponse(reponse);
                });
                if (jsApiContext != null && jsApiContext.activity instanceof BaseActivity) {
                    ((BaseActivity) jsApiContext.activity).hideTip();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }, jsApiContext.activity);

        // Only a WebActivity host starts recording. With any other activity, the RecordManager is
        // built but nothing runs it.
        if (jsApiContext.activity != null && jsApiContext.activity instanceof WebActivity) {

            /*
            *　如果是荣耀手机、ab开关验证通过，使用新的录制页面
            * */
            if (AbTestManager.getBoolean("ab_try_fix_honor_record_14601", true) && RomOsUtil.isHonor()) {
                PLog.i(TAG, "startHonorRecord");
                ((WebActivity) jsApiContext.activity).startVideoRecordWithAb(jsApiContext.activity, recordManager);
            } else {
                ((WebActivity) jsApiContext.activity).startVideoRecord(jsApiContext.activity, recordManager);
            }
        }
    }

    /**
     * setContext must supply this before videoRecording runs, because startRecord reads its
     * activity.
     */
    private JsBridgeContext jsApiContext;

    @Override
    public void setContext(JsBridgeContext context) {
        this.jsApiContext = context;
    }

    public class RenZhengParams {

        public String sign;
        public int quality;
    }


    public static class VideoRecordData {

        public VideoRecordData(String url, int type) {
            this.downloadUrl = url;
            this.errorType = type;
        }

        public String downloadUrl;

        // 0 成功
        // 2 没有权限
        // 4视频上传失败
        public int errorType;
    }

}
