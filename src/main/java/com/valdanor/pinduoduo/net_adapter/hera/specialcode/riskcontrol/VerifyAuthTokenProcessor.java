/*
 * Keeps the latest risk-control verify token in static state shared by the request and response
 * paths. onApiSuccess parses a body as JSON. When its error_code is 54001 with a non-empty
 * verify_auth_token, it stores the token with its receive time and notifies the 54001 service.
 * getToken hands the token out only while it is younger than a configurable expiry.
 */
package com.valdanor.pinduoduo.net_adapter.hera.specialcode.riskcontrol;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.net_base.hera.AggregatedConfigManager;
import com.valdanor.pinduoduo.net_base.hera.OptNetUtils;

public class VerifyAuthTokenProcessor {
    private static String TAG = "VerifyAuthTokenProcessor";
    /**
     * 风控通用错误码
     */
    private static final int kVerifyAuthToken = 54001;
    /**
     * Both fields are written together under the class lock in setToken and read under it in
     * getToken, which keeps token and timestamp consistent.
     */
    private static String verifyAuthToken = null;
    private static long lastRecvTokenTime = 0L;

    public static void setToken(String token) {
        synchronized (VerifyAuthTokenProcessor.class) {
            verifyAuthToken = token;
            lastRecvTokenTime = System.currentTimeMillis();
        }

        Logger2.info(TAG, "refersh verifyAuthToken");
    }

    public static String getToken() {
        synchronized (VerifyAuthTokenProcessor.class) {
            // For example, the default config "1800" seconds gives 1,800,000 ms, so a token set at
            // time T is returned at T+29 min and null at T+31 min. The aggregated-config path
            // reads milliseconds directly.
            long expireTime;
            if (OptNetUtils.isFeatureCEnabled()) {
                expireTime = AggregatedConfigManager.getInstance().getLong(AggregatedConfigManager.AggregatedConfigKey.verify_auth_token_expire_mills, 30 * 60 * 1000L);
            } else {
                expireTime = NumberParser.parseLong(ConfigServiceProxy.getInstance().getConfiguration("risk_control.verify_auth_token_expire_sec", "1800"), 30 * 60L) * 1000L;
            }
            // lastRecvTokenTime stays 0 until the first setToken, so nothing is returned before a
            // token arrives.
            if (lastRecvTokenTime > 0 && (System.currentTimeMillis() - lastRecvTokenTime < expireTime)) {
                return verifyAuthToken;
            } else {
                return null;
            }
        }
    }

    public static boolean onApiSuccess(String url, String body) {
        String token = parseVerifyAuthTokenFromRespStr(url, body);
        // Only a non-empty token replaces the stored one; a 54001 body without a token leaves the
        // previous token and timestamp unchanged.
        boolean containVerifyAuthToken = !TextUtils.isEmpty(token);
        if (containVerifyAuthToken) {
            VerifyAuthTokenProcessor.setToken(token);
            SpecialCode54001ServiceHolder.getService().notifyToVerifyAuthToken(token);
            return true;
        }
        return false;
    }

    public static String parseVerifyAuthTokenFromRespStr(String url, String respStr) {
        if (TextUtils.isEmpty(respStr)) {
            return null;
        }

        String token = null;
        // Malformed JSON is caught and logged, and the method returns null.
        try {
            VerifyAuthTokenModel verifyAuthTokenModel = new Gson().fromJson(respStr, VerifyAuthTokenModel.class);
            if (verifyAuthTokenModel != null && verifyAuthTokenModel.error_code == kVerifyAuthToken) {
                Logger2.warn(TAG, "url:%s, VerifyAuthTokenProcessor received verify auth token ", url == null ? "null" : url);

                if (!TextUtils.isEmpty(verifyAuthTokenModel.verify_auth_token)) {
                    token = verifyAuthTokenModel.verify_auth_token;
                } else {
                    Logger2.error(TAG, "parse token error.");
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, "parseVerifyAuthTokenFromRespStr:error:%s", SafeCollections.getMessage(e));
        }
        return token;
    }

    /**
     * Gson target whose fields keep their JSON names; a missing error_code stays 0, so it never
     * matches 54001.
     */
    public static class VerifyAuthTokenModel {
        public int error_code;
        public String verify_auth_token;

        public VerifyAuthTokenModel() {
        }
    }
}
