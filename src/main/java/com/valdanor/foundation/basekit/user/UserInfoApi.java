/*
 * Two requests to the user endpoints. fetchUserInfo GETs the user profile, passes every parsed
 * response to UserPrefs before forwarding it, and hands raw failures straight through.
 * checkDeliveryCodeShow POSTs a form with a business type and a fixed source. It sends a parsed
 * response whose success flag is false down the raw-error path, so the caller's onResult only ever
 * sees successful entities from this request.
 */
package com.valdanor.foundation.basekit.user;

import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;

public class UserInfoApi {

    public static void fetchUserInfo(ParsedCallback<UserInfoResponse> callback) {
        HttpUtils.get("/api/logistics_roubaix/user/info", null,
                new ParsedCallback<UserInfoResponse>() {
                    @Override
                    public void onResult(int statusCode, UserInfoResponse r) {
                        // Runs for every parsed result, including one whose success flag is false,
                        // and always before the caller's onResult.
                        UserPrefs.saveUserInfo(r);
                        Safe.ifPresent(callback, c -> c.onResult(statusCode, r));
                    }

                    @Override
                    public void onRawResult(int statusCode, String errorCode) {
                        // Raw failures are forwarded unchanged and nothing is saved, so a failed
                        // fetch leaves UserPrefs as it was.
                        Safe.ifPresent(callback, c -> c.onRawResult(statusCode, errorCode));
                    }
                });
    }

    public static void checkDeliveryCodeShow(String deliveryCodeUrl, ParsedCallback<BaseHttpEntity> callback) {
        Map<String, String> params = new HashMap<>();
        // The argument named deliveryCodeUrl is sent under the form key delivery_biz_type. That
        // key shares its name with a field of UserInfoResponse.DeliveryCodeInfo.
        SafeCollections.put(params, "delivery_biz_type", deliveryCodeUrl);
        // source is always the literal "101"; callers cannot change it.
        SafeCollections.put(params, "source", "101");
        HttpUtils.postWithBody("/api/logistics_roubaix/user/delivery/code/show/check", null, params,
                new ParsedCallback<BaseHttpEntity>() {
                    @Override
                    public void onResult(int statusCode, BaseHttpEntity r) {
                        if (r.success) {
                            Safe.ifPresent(callback, c -> c.onResult(statusCode, r));
                        } else {
                            // A business failure has an HTTP status but is reported the way a raw
                            // error is, with the server's errorMsg in the errorCode slot. Callers
                            // therefore handle both kinds of failure in onRawResult.
                            Safe.ifPresent(callback, c -> c.onRawResult(statusCode, r.errorMsg));
                        }
                    }

                    @Override
                    public void onRawResult(int statusCode, String errorCode) {
                        Safe.ifPresent(callback, c -> c.onRawResult(statusCode, errorCode));
                    }
                });

    }
}
