/*
 * Static helpers that assemble full URLs and a common header set, then send GET or JSON POST
 * requests through HttpCall to a ParsedCallback. Each request helper builds a fresh header map and
 * a new HttpCall. Header values such as the access token and the static authToken are therefore
 * read at send time. HttpCall's risk handling uses isRiskResponse to recognise one fixed endpoint.
 */
package com.valdanor.foundation.basekit.http;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.secure.StationSecureManager;
import com.valdanor.foundation.basekit.storage.SecurePrefs;
import com.valdanor.foundation.uikit.utils.ServiceEnv;
import com.valdanor.foundation.uikit.utils.UserAgentHelper;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.quickcall.Response;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HttpUtils {

    /**
     * The access token is read twice: once for the AccessToken header and once for the cookie,
     * which is added only when the token is non-empty. The staging header is added only when
     * ServiceEnv.getEnv() returns 1, and VerifyAuthToken only when authToken is non-empty.
     */
    public static HashMap<String, String> buildHeaders() {
        HashMap<String, String> hashMap = new HashMap<>();
        SafeCollections.safePut(hashMap, "Content-Type", "application/json;charset=UTF-8");
        SafeCollections.safePut(hashMap, "Referer", "Android");
        SafeCollections.safePut(hashMap, "iris-context-uid", "90001");
        if (ServiceEnv.getEnv() == 1) {
            SafeCollections.safePut(hashMap, "X-Canary-Staging", "staging");
        }
        SafeCollections.safePut(hashMap, "AccessToken", AppContext.getInstance().getAccountManager().getAccessToken());
        SafeCollections.safePut(hashMap, "User-Agent", UserAgentHelper.getUserAgent());
        String token = AppContext.getInstance().getAccountManager().getAccessToken();
        if (!TextUtils.isEmpty(token)) {
            SafeCollections.safePut(hashMap, "cookie", "SUB_PASS_ID=" + token);
        }
        SafeCollections.safePut(hashMap, "ETag", SecurePrefs.getPddId());
        SafeCollections.safePut(hashMap, "anti-content", StationSecureManager.getInstance().getSecureToken(PddActivityThread.getApplication()));
        if (!TextUtils.isEmpty(authToken)) {
            SafeCollections.safePut(hashMap, "VerifyAuthToken", authToken);
        }
        return hashMap;
    }

    public static String buildUrl(String path, Map<String, String> params) {
        return buildFullUrl(path, true, params);
    }

    /**
     * Query pairs are appended verbatim in map iteration order, with no URL encoding. Example:
     * path "/a" with {x=1, y=2} gives base + "/a?x=1&y=2". After the first pair, numEntry 1 < size
     * 2 adds "&"; after the second, 2 < 2 adds nothing. Null or empty params leave the URL without
     * "?".
     */
    private static String buildFullUrl(String path, boolean addEndPoint, Map<String, String> params) {
        StringBuilder stringBuilder = new StringBuilder();
        if (addEndPoint) {
            stringBuilder.append(ServiceEnv.getTakeApiUrl());
        }
        stringBuilder.append(path);
        if (params != null && SafeCollections.safeSize(params) > 0) {
            stringBuilder.append("?");
            int size = SafeCollections.safeSize(params);
            int numEntry = 0;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                stringBuilder.append(key);
                stringBuilder.append("=");
                stringBuilder.append(value);
                numEntry++;
                if (numEntry < size) {
                    stringBuilder.append("&");
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Passes null params, so the URL has no query string.
     */
    public static void get(String path, Object tag, ParsedCallback<?> callback) {
        HttpCall.newBuilder(buildUrl(path, null)).get().headers(buildHeaders()).tag(tag).build().enqueue(callback);
    }

    public static void getWithParams(String path, Object tag, Map<String, String> params, ParsedCallback<?> callback) {
        HttpCall.newBuilder(buildUrl(path, params)).get().headers(buildHeaders()).tag(tag).build().enqueue(callback);
    }


    public static void postWithBody(String path, Object tag, Map<String, String> params, ParsedCallback<?> callback) {
        HttpCall.newBuilder(buildUrl(path, null)).headers(buildHeaders()).postJson(params).tag(tag).build().enqueue(callback);
    }

    public static void postJsonBody(String path, Object tag, String params, ParsedCallback<?> callback) {
        HttpCall.newBuilder(buildUrl(path, null)).headers(buildHeaders()).postJsonString(params).tag(tag).build().enqueue(callback);
    }

    /**
     * Values are converted by org.json's JSONObject constructor, then sent as the string body.
     */
    public static void postJsonObject(String path, Object tag, Map<String, Object> jsonParams, ParsedCallback<?> callback) {
        JSONObject jsonObject = new JSONObject(jsonParams);
        HttpCall.newBuilder(buildUrl(path, null)).headers(buildHeaders()).postJsonString(jsonObject.toString()).tag(tag).build().enqueue(callback);
    }

    /**
     * When non-empty, it is sent as the VerifyAuthToken header by every later buildHeaders call.
     */
    public static String authToken;

    /**
     * Compares the exact request URL string with the URL built for one path. A request whose URL
     * carries a query string or a different base does not match. Any exception while reading the
     * URL returns false.
     */
    public static boolean isRiskResponse(Response<String> response) {
        List<String> riskUrl = Collections.singletonList(buildUrl("/api/logistics_roubaix/user/modifyMobile/smsCaptcha", null));
        try {
            if (riskUrl.contains(response.rawResponse().request().url().toString())) {
                PLog.i("RequestUtil", "hit riskUrl");
                return true;
            }
        } catch (Exception e) {
            PLog.i("RequestUtil", "parse error");
            return false;
        }
        return false;
    }
}
