/*
 * Builds the WeChat API client and sends a pay request on behalf of MiniPayActivity. createApi is
 * shared with WXPayEntryActivity, so both use the app id from PaySDK and route SDK logs through
 * WxLogImpl.
 */
package com.valdanor.pinduoduo.app_pay_mini.wechat;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.app_pay_mini.PaySDK;
import com.valdanor.pinduoduo.app_pay_mini.WxLogImpl;
import com.valdanor.pinduoduo.env.AppEnv;

import org.json.JSONObject;

public class WxPayHelper {
    public static IWXAPI createApi(Context context) {
        String appId = PaySDK.getInstance().getWxAppId();
        // The context goes through AppEnv.wrapContext; the third argument turns on the SDK's
        // signature check.
        IWXAPI api = WXAPIFactory.createWXAPI(AppEnv.wrapContext(context), appId, true);
        api.setLogImpl(new WxLogImpl());
        return api;
    }

    /**
     * params must be non-null because optString is called on it directly; absent keys do not
     * throw. Returns two flags, registerApp then sendReq, and MiniPayActivity treats the request
     * as started only when both are true. The app is registered under PaySDK's id, not the appid
     * field of params.
     */
    public static boolean[] sendPayRequest(Context context, JSONObject params) {
        boolean[] results = new boolean[2];
        String sign = params.optString("sign");
        String timeStamp = params.optString("timestamp");
        String packageValue = params.optString("package");
        String nonceStr = params.optString("noncestr");
        String partnerId = params.optString("partnerid");
        String appid = params.optString("appid");
        String prepayId = params.optString("prepayid");

        PayReq req = new PayReq();
        req.appId = appid;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = packageValue;
        req.nonceStr = nonceStr;
        req.timeStamp = SafeCollections.safeString(timeStamp);
        req.sign = sign;
        IWXAPI api = createApi(context);
        results[0] = api.registerApp(PaySDK.getInstance().getWxAppId());
        results[1] = api.sendReq(req);
        return results;
    }
}
