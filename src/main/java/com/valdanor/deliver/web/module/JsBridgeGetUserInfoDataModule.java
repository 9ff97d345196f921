/*
 * Answers the getUserInfo bridge call with the signed-in account's post flag, uid, user name and
 * mobile number from the account manager, plus the site-invite flag from user preferences, always
 * as a success with code 0.
 */
package com.valdanor.deliver.web.module;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.deliver.web.bean.JsApiReponse;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.storage.UserPrefs;

/**
 * 获取用户登录信息
 */
public class JsBridgeGetUserInfoDataModule implements JsContextAware {

    public static final String TAG = "Module_getUserInfo";

    /**
     * Sent as the response data, so these field names become the keys the page reads.
     */
    public static class JsUserInfo {

        public boolean isPostFlag;
        public String uid;  // uid
        public String username; // 用户名
        public String mobile;   //  手机号码
        public boolean isSiteInviteFlag;

    }

    @JsInterface
    public void getUserInfo(String paramStr, JsApiResponseCallback callback){
        // The parameter string is only logged; nothing in it changes the result.
        PLog.i(TAG, "" + paramStr);
        JsUserInfo jsUserInfo = new JsUserInfo();
        jsUserInfo.isPostFlag=AppContext.getInstance().getAccountManager().isPostFlag();
        jsUserInfo.uid=AppContext.getInstance().getAccountManager().getUid();
        jsUserInfo.username=AppContext.getInstance().getAccountManager().getUserName();
        jsUserInfo.mobile=AppContext.getInstance().getAccountManager().getMobile();
        jsUserInfo.isSiteInviteFlag=UserPrefs.isSiteInvite();
        // The raw JsApiReponse type carries the user object as data, with the message success.
        JsApiReponse jsApiReponse =new JsApiReponse(true,0,"success",jsUserInfo);
        callback.onResponse(jsApiReponse);
    }

}
