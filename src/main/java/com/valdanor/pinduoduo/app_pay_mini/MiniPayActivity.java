/*
 * Runs one WeChat payment for a PaySDK.PayCallback. start stores the caller's callback in a static
 * field and launches this activity with the JSON request. doPay parses the request, registers a
 * listener with WXPayEntryActivity and sends the request through WxPayHelper. The outcome then
 * arrives from one of four sources: the WeChat listener, a timeout, a back press or a restore.
 * Every one of these ends in finishWithResult, which clears both static callbacks so the caller
 * hears onResult at most once.
 */
package com.valdanor.pinduoduo.app_pay_mini;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.app_pay_mini.wechat.WXPayEntryActivity;
import com.valdanor.pinduoduo.app_pay_mini.wechat.WxPayHelper;
import com.valdanor.pinduoduo.env.AppEnv;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class MiniPayActivity extends Activity {

    /**
     * Static so start can hand it over before the activity exists; it is set per payment and
     * nulled by finishWithResult.
     */
    private static PaySDK.PayCallback callback;
    /**
     * Set only by the WeChat listener; the timeout and back press check it so they never report
     * after a real result.
     */
    private final AtomicBoolean resultReceived = new AtomicBoolean(false);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int payType;
    private boolean firstResume = true;

    /**
     * Reports result -1 with the current payType when WeChat has not answered within the delay
     * posted by scheduleTimeout.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!resultReceived.get()) {
                PayResultInfo payResultInfo = new PayResultInfo();
                payResultInfo.setPayResult(-1);
                payResultInfo.setPayType(payType);
                payResultInfo.setPayResultString("overtime no callback");
                finishWithResult(payResultInfo);
            }
        }
    };

    /**
     * The callback must be stored before the launch because doPay reads it during onCreate; the
     * request travels as the extra_request string extra.
     */
    public static void start(Context context, String request, PaySDK.PayCallback payCallback) {
        setCallback(payCallback);
        Intent intent = new Intent(context, MiniPayActivity.class);
        intent.putExtra("extra_request", request);
        SensitiveApiGuard.startActivitySafe(context, intent);
    }

    public static void setCallback(PaySDK.PayCallback payCallback) {
        MiniPayActivity.callback = payCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null state means the activity was recreated, so the pay request is not sent again;
        // the payment is reported as WX with result -1.
        if (savedInstanceState == null) {
            doPay();
        } else {
            PayResultInfo payResultInfo = new PayResultInfo();
            payResultInfo.setPayType(PayResultInfo.PayType.WX);
            payResultInfo.setPayResult(-1);
            finishWithResult(payResultInfo);
        }
    }

    /**
     * Returns without finishing when no callback is set. Only type 2, the code PayType.WX maps to,
     * is sent. Any other type, a missing type (optInt gives 0) or a parse error reports
     * onPayStarted(false) and finishes with no result. For example, {"type":1} takes the else
     * branch.
     */
    private void doPay() {
        if (callback == null) {
            Logger2.e("Mini.Pay.MiniPayActivity", "no callback, return now");
            return;
        }

        try {
            String request = getIntent().getStringExtra("extra_request");
            JSONObject jsonObject = new JSONObject(request);
            payType = jsonObject.optInt("type");
            if (2 == payType) {
                // Registered before the request is sent so that a reply arriving through
                // WXPayEntryActivity finds the listener already in place.
                setWxCallback(new WXPayEntryActivity.WxPayCallback() {
                    @Override
                    public void onResult(PayResultInfo payResultInfo) {
                        resultReceived.set(true);
                        finishWithResult(payResultInfo);
                    }
                });
                boolean[] booleans = WxPayHelper.sendPayRequest(AppEnv.wrapContext(this),
                        jsonObject.optJSONObject("params"));
                // Counts as started only if both registerApp (index 0) and sendReq (index 1)
                // returned true.
                boolean successState = booleans[0] && booleans[1];
                callback.onPayStarted(successState);
                if (!successState) {
                    // not started
                    finishWithResult(null);
                }
            } else {
                // 只接入微信支付
                callback.onPayStarted(false);
                finishWithResult(null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onPayStarted(false);
            finishWithResult(null);
        }
    }

    /**
     * The first resume follows onCreate while WeChat is being opened. Later resumes mean the user
     * came back, so a 2000 ms wait for the reply starts then.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!firstResume) {
            scheduleTimeout();
        }
        firstResume = false;
    }

    /**
     * Pausing, for example while WeChat is in front, cancels any pending timeout, so only time
     * spent back in this activity is counted.
     */
    @Override
    protected void onPause() {
        super.onPause();
        cancelTimeout();

    }

    private void scheduleTimeout() {
        handler.postDelayed(timeoutRunnable, 2000L);
    }

    private void cancelTimeout() {
        handler.removeCallbacks(timeoutRunnable);
    }

    /**
     * The WeChat listener is cleared first so a late reply finds no listener, then the activity
     * closes with no transition animation.
     */
    private void finishWithResult(PayResultInfo payResultInfo) {
        clearWxCallback();
        finish();
        overridePendingTransition(0, 0);
        // A null result or an already used callback is only logged, and the callback is released.
        // This keeps onResult to one call.
        if (callback != null && payResultInfo != null) {
            callback.onResult(payResultInfo);
            callback = null;
        } else {
            Logger2.w("Mini.Pay.MiniPayActivity", "on pay result but no callback %s", payResultInfo);
            callback = null;
        }
    }

    /**
     * super is not called, so back closes the activity only through finishWithResult. Unless a
     * result already arrived, it reports result 3, the same value WXPayEntryActivity uses for a
     * user cancel.
     */
    @Override
    public void onBackPressed() {
        Logger2.i("Mini.Pay.MiniPayActivity", "onBackPress");
        if (!resultReceived.get()) {
            Logger2.i("Mini.Pay.MiniPayActivity", "no result when onDestroy");
            PayResultInfo payResultInfo = new PayResultInfo();
            payResultInfo.setPayType(payType);
            payResultInfo.setPayResult(3);
            payResultInfo.setPayResultString("on back pressed");
            finishWithResult(payResultInfo);
        }
    }

    private void setWxCallback(WXPayEntryActivity.WxPayCallback callback) {
        WXPayEntryActivity.setCallback(callback);
    }

    private void clearWxCallback() {
        WXPayEntryActivity.setCallback(null);
    }

}
