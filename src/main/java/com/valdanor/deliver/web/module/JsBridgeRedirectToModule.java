/*
 * Handles the redirectTo bridge call: it reads the url field from the JSON params, opens it
 * through UrlRouter from the current activity, then finishes that activity so the new page
 * replaces the web page. Errors are only printed, and the callback is never answered.
 */
package com.valdanor.deliver.web.module;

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
public class JsBridgeRedirectToModule implements JsContextAware {

    public static final String TAG = "Module_redirectTo";

    private JsBridgeContext mJsApiContext;

    @JsInterface
    public void redirectTo(String params, JsApiResponseCallback callback) {
        PLog.i(TAG, params + "");

        PLog.i(TAG, params + "");

        try {
            JSONObject jsonObject = new JSONObject(params);
            UrlRouter.getInstance().open(mJsApiContext.activity, jsonObject.optString("url"));
            // finish runs after open, so the activity is still alive when the router starts the
            // next screen; if open throws, the activity stays.
            mJsApiContext.activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setContext(JsBridgeContext context) {
        mJsApiContext = context;
    }
}
