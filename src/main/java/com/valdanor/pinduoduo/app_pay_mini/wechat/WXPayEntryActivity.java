/*
 * Receives the WeChat SDK's reply to a pay request, turns it into a PayResultInfo and hands it to
 * a single static WxPayCallback set by MiniPayActivity. Each instance builds an IWXAPI with the
 * app id from PaySDK. It then passes the incoming intent to the API, which dispatches it to onReq
 * or onResp, and finishes.
 */
package com.valdanor.pinduoduo.app_pay_mini.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.app_pay_mini.PaySDK;
import com.valdanor.pinduoduo.app_pay_mini.PayResultInfo;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    /**
     * Static so MiniPayActivity can set it before this activity exists; it is used once and then
     * nulled.
     */
    private static WxPayCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.i("Mini.Pay.WXPayEntryActivity", "onCreate");
        String appId = PaySDK.getInstance().getWxAppId();
        api = WxPayHelper.createApi(this);

        // Registration and intent handling come before finish so the reply is processed within
        // this single onCreate.
        api.registerApp(appId);
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger2.i("Mini.Pay.WXPayEntryActivity", "onNewIntent");
        super.onNewIntent(intent);
        // Reuses the api built in onCreate; setIntent keeps getIntent in step with the latest
        // reply.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Logger2.i("Mini.Pay.WXPayEntryActivity", "onReq:" + req);
    }

    @Override
    public void onResp(BaseResp resp) {
        try {
            Logger2.i("Mini.Pay.WXPayEntryActivity", "WXPayment onResp = " + resp.errCode);
            // 5: pay response
            if (resp.getType() == 5) {
                PayResultInfo payResultInfo = new PayResultInfo();
                payResultInfo.setPayType(PayResultInfo.PayType.WX);
                if (resp.errCode == 0) {
                    payResultInfo.setPayResult(1);
                } else if (-2 == resp.errCode) {
                    payResultInfo.setPayResult(3);
                } else {
                    payResultInfo.setPayResult(2);
                }
                payResultInfo.setPayResultCode(resp.errCode);
                payResultInfo.setPayResultString(resp.errStr);
                payResultInfo.setOpenId(resp.openId);

                // Nulling the callback after the call keeps a repeated reply from reaching the
                // listener twice.
                if (callback != null) {
                    callback.onResult(payResultInfo);
                    callback = null;
                }
            }
        } catch (Exception e) {
            Logger2.i("Mini.Pay.WXPayEntryActivity", e);
        }
        // Outside the try block, so the activity closes even when building or delivering the
        // result throws.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static void setCallback(WxPayCallback callback) {
        WXPayEntryActivity.callback = callback;
    }

    public interface WxPayCallback {
        void onResult(PayResultInfo payResultInfo);
    }
}
