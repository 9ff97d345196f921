package com.valdanor.foundation.basekit.secure;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.storage.SecurePrefs;
import com.valdanor.foundation.basekit.utils.ProcessUtil;
import com.valdanor.foundation.basekit.utils.PmmReportUtil;
import com.valdanor.foundation.uikit.utils.ServiceEnv;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.oaid.OaidManager;
import com.valdanor.pinduoduo.secure.SecureNative;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts device and account secure data. Flags in the reply can trigger follow-up requests to the
 * extra-data endpoint.
 */
public class SecureHttpCallUtil {
     /**
      * Process-wide flags. The "javah" and "mma" follow-ups are sent at most once per process,
      * however many replies enable them.
      */
     private static boolean javahRequested ;
    private static boolean mmaRequested ;

    /**
     * dataType is sent as "scene". Returns null when native generation yields an empty string or
     * output that is not valid JSON.
     */
    public static String buildSecureRequestBody(Context context,int dataType) {
        Map<String, String> params = new HashMap<>();
        SafeCollections.put(params, "scene", String.valueOf(dataType));
        SafeCollections.put(params, "uid", AppContext.getInstance().getAccountManager().getUid());
        SafeCollections.put(params, "pddid", SecurePrefs.getPddId());
        SafeCollections.put(params, "cookie", SecurePrefs.getApiUid());
        SafeCollections.put(params, "app_version", AppBuildInfo.getVersionName());
        SafeCollections.put(params, "oaid", OaidManager.getInstance().getOaid());
        // Only the key set is logged, so the values stay out of the log.
        PLog.d("SecureHttpCallUtil", "secure params keys: " + params.keySet());
        String result = SecureNative.generateSecureData(context, params);
        String data = null;
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // platform and name are added after native generation, so they are not part of the
                // input to SecureNative.
                jsonObject.put("platform", "android");
                jsonObject.put("name", "pdd_pickup");
                data = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Logger2.e("SecureHttpCallUtil", "generate data is empty");
        }

        return data;
    }

    /**
     * data_type is included only when hasDataType is true. The scene-1 follow-up sends none.
     */
    private static String buildExtraRequestBody(Context context,boolean hasDataType ,int dataType) {
        Map<String, String> params = new HashMap<>();
        SafeCollections.put(params, "uid", AppContext.getInstance().getAccountManager().getUid());
        SafeCollections.put(params, "pddid", SecurePrefs.getPddId());
        SafeCollections.put(params, "app_name", "pdd_pickup");
        if (hasDataType){
            SafeCollections.put(params, "data_type", String.valueOf(dataType));
        }
        SafeCollections.put(params, "platform", "android");
        return SecureNative.generateExtraData(context, params);
    }

    public static void requestSecureInfo(Context context, int scene) {
        // The secure data comes from the security library alone: without it nothing is sent.
        if (SecureNative.isLibraryLoaded()) {
            postSecureInfo(context, scene);
        } else {
            Logger2.w("SecureHttpCallUtil", "security library not loaded, scene %d not sent", scene);
        }
        // Scene 5 reschedules itself every 20 minutes (1000 * 60 * 20 = 1,200,000 ms), whether or
        // not this call succeeded. This class never cancels it.
        if (scene==5){
            ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "SecureHttpCallUtil#requestExtraInfo", () -> requestDelayedInfo(context), 1000 * 60 * 20);
        }

    }

    private static void postSecureInfo(Context context, int scene) {
        // The callback only stores the returned pddid and may fire follow-ups. Failures are logged
        // and nothing else happens.
        QuickCall.ofBusiness(ServiceEnv.getApiUrl() + "/api/phantom/fbdbpuedv/iurdxkfyb")
                .headers(HttpUtils.buildHeaders())
                .postJson(buildSecureRequestBody(context, scene))
                .tag(null)
                .build()
                .enqueue(new QuickCall.Callback<MetaInfoResponse>() {
                    @Override
                    public void onResponse(Response<MetaInfoResponse> response) {
                        Logger2.e("SecureHttpCallUtil", "success, scene: " + scene);
                        // body() may also be null, and handleResponse ignores that case.
                        if (response != null) {
                            handleResponse(response.body(), context, scene);
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        PLog.d("SecureHttpCallUtil", Log.getStackTraceString(e));
                    }
                });
    }
    private static void requestDelayedInfo(Context context) {
        requestSecureInfo(context, 5);
    }

    /**
     * A non-null pddid is stored first. Scene 1 always triggers an untyped extra request. An
     * ext_data flag equal to 1 triggers a typed one: 5 on every reply, 12 and 16 once per process.
     */
    private static void handleResponse(MetaInfoResponse body, Context context, int scene) {
        if (body != null) {
            if (body.getPddId() != null) {
                SecurePrefs.setPddId(body.getPddId());
            }
            if (scene ==1){
                requestExtraInfo(context,false,0);
            }
                if (body.getExtData().has("type_5_config")) {
                    if (body.getExtData().get("type_5_config").getAsInt() == 1) {
                        requestExtraInfo(context, true, 5);
                    }
                }

                if (!javahRequested &&body.getExtData().has("javah")) {
                    if (body.getExtData().get("javah").getAsInt() == 1) {
                        javahRequested=true;
                        requestExtraInfo(context, true, 12);
                    }
                }
                if (!mmaRequested &&body.getExtData().has("mma")) {
                    if (body.getExtData().get("mma").getAsInt() == 1) {
                        mmaRequested=true;
                        requestExtraInfo(context, true, 16);

                    }
                }

        }
    }

    /**
     * Runs on an IO-pool task. Exceptions from building or enqueueing are logged and reported with
     * the process suffix, not propagated. The enqueue has no callback, so the reply is ignored.
     */
    private static void requestExtraInfo(Context context, boolean hasDataType, int dataType) {
        PLog.i("SecureHttpCallUtil", "requestExtraInfo2 hasDataType: " + hasDataType + ", dataType: " + dataType);
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "SecureHttpCallUtil#requestExtraInfo", new Runnable() {
            @Override
            public void run() {
                try {
                    QuickCall.ofBusiness(ServiceEnv.getApiUrl() + "/api/phantom/gbdbpdv/extra")
                            .headers(HttpUtils.buildHeaders())
                            .postJson(buildExtraRequestBody(context, hasDataType, dataType))
                            .tag(null)
                            .build()
                            .enqueue();
                } catch (Exception e) {
                    PLog.e("SecureHttpCallUtil", Log.getStackTraceString(e));
                    Map<String,String> extra= new HashMap<>();
                    SafeCollections.put(extra,"progress_name", ProcessUtil.getProcessSuffix(context));
                    PmmReportUtil.reportUpgradeEvent("requestExtraInfo_crash", Log.getStackTraceString(e), extra, new HashMap(), null, null);
                }
            }
        });

    }
}
