/*
 * Starts a payment for a web page: the request string is handed unchanged to PaySDK together with
 * the context's activity. The SDK's result code and string are relayed back in a PayResult. The
 * bridge reply always reports success with code 0, so the page must read the outcome from
 * PayResult rather than the reply flag.
 */
package com.valdanor.deliver.web.module;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.web.JsBridgeContext;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.deliver.web.bean.JsApiReponse;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.foundation.uikit.utils.ServiceEnv;
import com.valdanor.pinduoduo.app_pay_mini.PayResultInfo;
import com.valdanor.pinduoduo.app_pay_mini.PaySDK;

public class JsBridgeWxPayModule implements JsContextAware {
    public static final String TAG = "Module_wxPay";
    private JsBridgeContext mJsApiContext;

    @JsInterface
    public void wxPay(String name, final JsApiResponseCallback callback) {
        PLog.i(TAG, name + "");

        // The staging environment selects the staging key, and any other environment selects the
        // regular one. The app id is set on the shared PaySDK instance before each call.
        String appKey = ServiceEnv.isStagingEnv() ? "WX_APP_ID_STAGING" : "WX_APP_ID";
        PLog.i(TAG, "appKey:" + appKey);
        PaySDK.getInstance().setWxAppId(appKey);
        // mJsApiContext must have been set through setContext first, or this dereference fails.
        PaySDK.getInstance().callWxPay(mJsApiContext.activity, name, new PaySDK.PayCallback() {

            @Override
            public void onPayStarted(boolean isStarted) {
                // Only logs whether the SDK started. No reply is sent here, so the page hears back
                // only from onResult.
                PLog.i(TAG, "onExecute=%s", isStarted);
            }

            @Override
            public void onResult(PayResultInfo result) {
                PayResult payResult = new PayResult();
                PLog.i(TAG, result.toString());
                payResult.result = result.getPayResult();
                payResult.payResultString = result.getPayResultString();
                // Success here means only that a result arrived. A failed or cancelled payment
                // still replies true and 0, with the detail in payResult.
                JsApiReponse<PayResult> reponse = new JsApiReponse<>(
                        true, 0, "success", payResult);
                callback.onResponse(reponse);
            }
        });
    }

    @Override
    public void setContext(final JsBridgeContext context) {
        this.mJsApiContext = context;
    }

    public static class PayResult {
        public int result;
        public String payResultString;
    }
}
