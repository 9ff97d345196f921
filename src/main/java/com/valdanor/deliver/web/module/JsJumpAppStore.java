package com.valdanor.deliver.web.module;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.web.JsBridgeContext;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.foundation.basekit.http.HttpCall;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.utils.GsonUtil2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;

/**
 * 跳转到应用市场对应应用详情
 */
public class JsJumpAppStore implements JsContextAware {
    public static final String TAG = "Module_openPddDetailInStore";

    /**
     * Stays null until setContext is called.
     */
    private JsBridgeContext jsApiContext;

    @Override
    public void setContext(JsBridgeContext jsApiContext) {
        this.jsApiContext = jsApiContext;
    }

    /**
     * 跳转到应用市场对应应用详情页
     */
    @JsInterface
    public void openPddDetailInStore(String data, JsApiResponseCallback callback) {
        // The checks run in this order and the first match wins. A ROM that matches none skips the
        // market and goes straight to the HTTP fallback.
        if (RomOsUtil.isMiui()) {
            launchAppDetail("com.xiaomi.market");
        } else if (RomOsUtil.isOppo()) {
            launchAppDetail("com.oppo.market");
        } else if (RomOsUtil.isVivo()) {
            launchAppDetail("com.bbk.appstore");
        } else if (RomOsUtil.isEmui()) {
            launchAppDetail("com.huawei.appmarket");
        } else {
            openLinkBySystem();
        }
    }

    /**
     * 跳转到应用市场对应应用详情页
     */
    public void launchAppDetail(String appPkg) {
        try {
            //market://details?id= 为启动应用市场的URI格式
            Uri uri = Uri.parse("market://details?id=com.valdanor.pinduoduo");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(appPkg)) {
                intent.setPackage(appPkg);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SensitiveApiGuard.startActivitySafe(jsApiContext.activity, intent);
        } catch (Exception e) {
            e.printStackTrace();
            PLog.i(TAG, Log.getStackTraceString(e));
            openLinkBySystem();
        }

    }

    /**
     * 若查询到手机里没有应用市场，则跳转以下链接到浏览器下载拼多多
     */
    private void openLinkBySystem() {
        HttpCall.newBuilder("https://meta.pinduoduo.com/api/app/v1/pack/latest?appId=com.valdanor.pinduoduo&platform=Android&subType=main")
                .get()
                .headers(HttpUtils.buildHeaders())
                .build().enqueue(new ParsedCallback<String>() {
            @Override
            public void onRawResult(int requestCode, String resp) {
                // Only logs the raw response; no page is opened on this path.
                PLog.i(TAG, "onFailure:" + resp);
            }

            @Override
            public void onResult(int requestCode, String resp) {
                PLog.i(TAG, "onResponse:" + resp);
                JsonObject responseObject =  GsonUtil2.fromJson(resp, JsonObject.class);
                // If parsing returns null or the object has no url field, the call ends with
                // nothing opened.
                if (null != responseObject && responseObject.has("url")) {
                    String defineUrl = responseObject.get("url").getAsString();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(defineUrl));
                    SensitiveApiGuard.startActivitySafe(jsApiContext.activity, intent);
                }
            }
        });
    }
}
