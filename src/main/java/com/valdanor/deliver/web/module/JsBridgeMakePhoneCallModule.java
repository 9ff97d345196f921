/*
 * Dials the phoneNumber taken from the page's JSON through PhoneUtil, using the activity captured
 * in setContext; the callback is never called.
 */
package com.valdanor.deliver.web.module;

import android.content.Context;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.web.JsBridgeContext;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.foundation.basekit.utils.PhoneUtil;

import org.json.JSONObject;

/**
 * 拨打电话
 */
public class JsBridgeMakePhoneCallModule implements JsContextAware {
    public static final String TAG = "Module_makePhoneCall";
    /**
     * The activity taken from the bridge context; it stays null until setContext runs.
     */
    private Context context;

    @JsInterface
    public void makePhoneCall(String paramStr, JsApiResponseCallback callback) {
        PLog.i(TAG, paramStr);
        try {
            JSONObject json = new JSONObject(paramStr);
            // A missing key gives an empty string, which is passed to the dialer unchanged.
            String phoneNumber = json.optString("phoneNumber");
            PhoneUtil.dialPhone(context, phoneNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setContext(JsBridgeContext jsContext) {
        context = jsContext.activity;
    }
}
