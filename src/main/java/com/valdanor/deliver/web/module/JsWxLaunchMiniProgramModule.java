/*
 * Handles the wxLaunchMiniProgram JS call in three steps: it parses the JSON data into
 * WeixinMiniProgram, sends a WXLaunchMiniProgram request through an IWXAPI created for the
 * configured app id, and answers the page at once. The reply depends only on isWXAppInstalled and
 * not on what sendReq does: success with code 0, or failure with code 10001. setContext must run
 * before the call, because the API is created from mJsApiContext.activity.
 */
package com.valdanor.deliver.web.module;

import com.tencent.mars.xlog.PLog;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valdanor.deliver.web.JsBridgeContext;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.deliver.web.bean.JsApiReponse;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.foundation.basekit.utils.GsonUtil2;
import com.valdanor.foundation.basekit.utils.WeChatConfig;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 微信拉小程序 JSBridge
 */
public class JsWxLaunchMiniProgramModule implements JsContextAware {
    public static final String TAG = "Module_wxLaunchMiniProgram";

    //调用微信功能
    private JsBridgeContext mJsApiContext;

    //微信小程序参数
    private WeixinMiniProgram parameters;


    @JsInterface
    public void wxLaunchMiniProgram(String data, JsApiResponseCallback responseCallback) {
        PLog.i(TAG, "wxLaunchMiniProgram params: " + data);

        // Kept in a field, so each call overwrites the values left by the previous one.
        parameters = GsonUtil2.fromJson(data, WeixinMiniProgram.class);

        final IWXAPI api = WXAPIFactory.createWXAPI(mJsApiContext.activity, WeChatConfig.getAppId());
        // Read before sendReq, yet the request is sent whether or not the app is installed.
        boolean isInstalled = api.isWXAppInstalled();

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = parameters.userName; // 填小程序原始id
        req.path = parameters.path;    //拉起小程序页面的可带参路径，不填默认拉起小程序首页
        req.miniprogramType = parameters.miniProgramType; // 可选打开 开发版 体验版和 正式版

        api.sendReq(req);

        JSONObject callbackparams = new JSONObject();
        try {
            // The payload carries only an empty extMsg, the same for both outcomes.
            callbackparams.put("extMsg", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsApiReponse<JSONObject> resp = isInstalled?
                new JsApiReponse<>(true, 0, "", callbackparams)
                :
                new JsApiReponse<>(false, 10001, "wechat not installed", callbackparams);

        responseCallback.onResponse(resp);

    }

    @Override
    public void setContext(JsBridgeContext jsApiContext) {
        this.mJsApiContext = jsApiContext;
    }


    private class WeixinMiniProgram {
        public String userName;   //拉起的小程序的username
        public int miniProgramType;    // 拉起小程序的类型,0-正式版，1-测试版，2-体验版
        public String path;        //拉起小程序页面的可带参路径，不填默认拉起小程序首页
    }
}
