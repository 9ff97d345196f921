/*
 * Process-wide singleton that holds the WeChat app id and starts MiniPayActivity for a pay
 * request. The id must be set through setWxAppId before callWxPay is called. WxPayHelper and
 * WXPayEntryActivity read the id back from here.
 */
package com.valdanor.pinduoduo.app_pay_mini;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;

public class PaySDK {

    private static volatile PaySDK instance;

    private String wxAppId;

    private PaySDK() {
    }

    /**
     * Double-checked locking: the volatile field makes the instance built inside the lock visible
     * to threads that skip the lock.
     */
    public static PaySDK getInstance() {
        if (instance == null) {
            synchronized (PaySDK.class) {
                if (instance == null) {
                    instance = new PaySDK();
                }
            }
        }
        return instance;
    }

    public void setWxAppId(String appId) {
        wxAppId = appId;
    }

    public String getWxAppId() {
        return wxAppId;
    }

    /**
     * If the app id is empty or the launch throws, the callback gets onPayStarted(false) and no
     * activity runs; otherwise MiniPayActivity reports the start and the result.
     */
    public void callWxPay(Context context, String request, PayCallback callback) {
        if (TextUtils.isEmpty(wxAppId)) {
            Logger2.e("Mini.Pay.PaySDK", "[callWxPay] wx app id is empty, should invoke initPaySDK");
            callback.onPayStarted(false);
            return;
        }
        try {
            MiniPayActivity.start(context, request, callback);
        } catch (Exception exception) {
            Logger2.i("Mini.Pay.PaySDK", exception);
            callback.onPayStarted(false);
        }
    }

    public interface PayCallback {

        void onResult(PayResultInfo payResultInfo);

        void onPayStarted(boolean started);
    }
}
