/*
 * Keeps the latest verify-auth token in static state, filled from a "captcha_auth_verify_result"
 * message or from an API response body whose error_code equals kVerifyAuthToken. setToken records
 * the token with its receipt time under the class lock, and getToken returns it only while the
 * configured lifetime has not passed and the Apollo switch is on. onApiSuccess also broadcasts a
 * freshly parsed token through MessageCenter.
 */
package com.valdanor.pinduoduo.basekit.http.interceptor;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.apollo.Apollo;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;

public class VerifyAuthTokenProcessor {
    public final static int kVerifyAuthToken = 54001;
    private static String TAG = "VerifyAuthTokenProcessor";
    private static String verifyAuthToken = null;
    private static long lastRecvTokenTime = 0;
    private static CaptchaTokenReceiver receiver = new CaptchaTokenReceiver();

    public static class CaptchaTokenReceiver implements MessageReceiver {

        @Override
        public void onReceive(Message2 msg) {
            if ("captcha_auth_verify_result".equals(msg.name)) {
                // A payload without a non-empty VerifyAuthToken entry leaves the stored token
                // untouched.
                if (msg.payload == null) return;
                String verifyToken = msg.payload.optString("VerifyAuthToken", "");
                PLog.i(TAG, "updateToken, empty:" + TextUtils.isEmpty(verifyToken));
                if (!TextUtils.isEmpty(verifyToken))
                    setToken(verifyToken);
            }
        }
    }

    private static void setToken(String token) {
        // Token and timestamp change together under the class lock, which getToken also takes, so
        // a reader never pairs a new token with an old time.
        synchronized (VerifyAuthTokenProcessor.class) {
            verifyAuthToken = token;
            lastRecvTokenTime = System.currentTimeMillis();
        }
    }

    public static String getToken() {
        if (!Apollo.getInstance().isEnabled("ab_verify_auth_token_4400", true)) {
            PLog.i(TAG, "getToken abtest miss.");
            return null;
        }
        synchronized (VerifyAuthTokenProcessor.class) {
            // 当无新请求刷token时，前端缓存token的有效期
            long verifyAuthTokenExpireMillis = NumberParser.parseLong(Apollo.getInstance().getConfiguration("risk_control.verify_auth_token_expire_sec", "1800"), 1800) * 1000;
            // No token yet (time 0) or one at least as old as the lifetime yields null; with 1800
            // s, a token received 1,799 s ago is returned, at 1,800 s it is not.
            if (lastRecvTokenTime <= 0 || System.currentTimeMillis() - lastRecvTokenTime >= verifyAuthTokenExpireMillis)
                return null;
            return verifyAuthToken;
        }
    }


    public static class VerifyAuthTokenModel {
        public int error_code;
        public String verify_auth_token;
    }

    public static CaptchaTokenReceiver getReceiver() {
        return receiver;
    }


    public static void onApiSuccess(String url, String body) {
        String verifyAuthToken = parseVerifyAuthTokenFromRespStr(url, body);
        if (!TextUtils.isEmpty(verifyAuthToken)) {
            VerifyAuthTokenProcessor.setToken(verifyAuthToken);
            Message2 msg = new Message2("rkct_verify_auth_token");
            msg.put("verify_auth_token", verifyAuthToken);
            MessageCenter.getInstance().send(msg);
        }
    }

    /**
     * Returns the token only when the body deserialises with error_code 54001 and a non-empty
     * verify_auth_token; empty bodies, other codes and parse exceptions give null.
     */
    public static String parseVerifyAuthTokenFromRespStr(String url, String body){
        if (!Apollo.getInstance().isEnabled("ab_verify_auth_token_4400", true)) {
            PLog.i(TAG, "onApiSuccess abtest miss.");
        }
        if (TextUtils.isEmpty(body))
            return null;
        try {
            VerifyAuthTokenModel model = new Gson().fromJson(body, VerifyAuthTokenModel.class);
            if (model != null && model.error_code == kVerifyAuthToken) {
                PLog.w(TAG, "url:%s, VerifyAuthTokenProcessor body:%s ", url==null?"null":url, body);
                boolean verify_auth_token_got = !TextUtils.isEmpty(model.verify_auth_token);
                if ( verify_auth_token_got ) {
                    return model.verify_auth_token;
                } else
                    PLog.e(TAG, "parse token error.");
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    public static boolean checkHitRiskControl(String url, String body) {
        // A response counts as a risk-control hit only when it carries a usable token.
        return !TextUtils.isEmpty(parseVerifyAuthTokenFromRespStr(url, body));
    }
}
