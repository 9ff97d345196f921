/*
 * Maps keys of the form "HTTP status#business error code" to handlers. The map is filled once in
 * the static initializer, and callers look up a handler by building such a key from a response.
 */
package com.valdanor.pinduoduo.net_adapter.hera.specialcode;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.login.LoginSpecialCode40001Handler;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.riskcontrol.VerifyAuthTokenSpecialCodeHandler;

import java.util.HashMap;

public class SpecialCodeHandlerManager {
    private static HashMap<String, SpecialCodeHandler> handlers = new HashMap<>();
    private static String TAG = "SpecialCodeHandlerManager";

    static {
        SafeCollections.put(handlers, "200#54001", new VerifyAuthTokenSpecialCodeHandler());
        LoginSpecialCode40001Handler loginSpecialCode40001Handler = new LoginSpecialCode40001Handler();
        SafeCollections.put(handlers, "403#40001", loginSpecialCode40001Handler);//http return code 403, error code 40001
        SafeCollections.put(handlers, "429#40001", loginSpecialCode40001Handler);//http return code 429, error code 40001
        SafeCollections.put(handlers, "424#40001", loginSpecialCode40001Handler);//http return code 424, error code 40001
    }

    /**
     * Returns null for a null or empty key, or for any key without an entry such as "500#40001".
     * The three 40001 keys share one handler instance.
     */
    public static SpecialCodeHandler getHandler(String key) {
        if (!TextUtils.isEmpty(key)) {
            synchronized (SpecialCodeHandlerManager.class) {
                return SafeCollections.get(handlers, key);
            }
        } else {
            return null;
        }
    }
}
