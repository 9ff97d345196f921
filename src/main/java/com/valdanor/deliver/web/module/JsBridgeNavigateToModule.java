/*
 * Handles the navigateTo bridge call from a web page: it parses the JSON params, takes the url
 * field and opens that route through UrlRouter for a result with request code 0. The whole raw
 * params string is passed along in a Bundle under "params". setContext must run first so the
 * activity is set, and the callback is never answered.
 */
package com.valdanor.deliver.web.module;

import android.os.Bundle;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.web.JsBridgeContext;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.foundation.basekit.router.UrlRouter;

import org.json.JSONObject;

/**
 * Web打开切面
 */
public class JsBridgeNavigateToModule implements JsContextAware {

    public static final String TAG = "Module_navigateTo";

    private JsBridgeContext mJsApiContext;

    @JsInterface
    public void navigateTo(String params, JsApiResponseCallback callback) {
        PLog.i(TAG, params + "");


        try {
            JSONObject jsonObject = new JSONObject(params);
            Bundle bundle = new Bundle();
            bundle.putString("params", params);
            // A missing url key gives an empty string from optString, which is still passed to the
            // router; any parse or routing exception is only printed.
            UrlRouter.getInstance().openWithBundleForResult(mJsApiContext.activity, jsonObject.optString("url"), bundle, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setContext(JsBridgeContext context) {
        mJsApiContext = context;
    }
}
