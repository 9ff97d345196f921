/*
 * Handles the web page's login bridge call by either broadcasting a logout message or routing to
 * the login screen, depending on an A/B flag. It never invokes the callback, so the page gets no
 * response in either case.
 */
package com.valdanor.deliver.web.module;

import android.os.Bundle;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.web.JsBridgeContext;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;

import org.json.JSONObject;

/**
 * 重新登录
 */
public class JsBridgeLoginModule implements JsContextAware {

    public static final String TAG = "Module_login";
    /**
     * Stored by setContext; only the routing branch reads its activity, so that branch needs
     * setContext to have run first.
     */
    private JsBridgeContext mJsApiContext;
    @JsInterface
    public void login(String paramStr, JsApiResponseCallback callback) {
        PLog.i(TAG, "" + paramStr);
        try {
            JSONObject json = new JSONObject(paramStr);
            String userName = json.optString("username");
            // optString yields an empty string for a missing key, so the bundle always holds both
            // entries.
            String redirectUrl = json.optString("redirectUrl");
            Bundle bundle = new Bundle();
            bundle.putString("userName", userName);
            bundle.putString("redirectUrl", redirectUrl);
            // When the flag reads true, the message_login_out message goes through MessageCenter
            // instead of routing, and the user name and redirect URL play no part.
            if (AbTestManager.getBoolean("ab_wait_rm_js_logout_12600", true)) {
                MessageCenter.getInstance().send(new Message2("message_login_out"));
            } else {
                UrlRouter.getInstance().buildRouter("login_activity").with(bundle).go(mJsApiContext.activity);
            }
        } catch (Exception e) {
            // Malformed JSON is only printed; no navigation or response follows.
            e.printStackTrace();
        }
    }

    @Override
    public void setContext(JsBridgeContext jsContext) {
        mJsApiContext = jsContext;
    }
}
