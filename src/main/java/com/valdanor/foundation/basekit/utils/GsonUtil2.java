/*
 * Wraps one shared Gson instance to parse JSON into a given class and to serialize objects,
 * logging failures through Logger.
 */
package com.valdanor.foundation.basekit.utils;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.valdanor.core.log.Logger;

public class GsonUtil2 {
    private static final Gson gson = new Gson();

    /**
     * 将字符串解析成对象
     */
    public static <T> T fromJson(String json, Class<T> type) {
        if (type == null || TextUtils.isEmpty(json)) {
            return null;
        }

        // A null type or an empty json string returns null before parsing. Only
        // JsonSyntaxException is caught here; any other Gson exception reaches the caller.
        try {
            return gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            logError(e);
        }
        return null;
    }

    public static String toJson(Object object) {
        try {
            // Any exception during serialization is logged and turned into an empty string.
            return gson.toJson(object);
        } catch (Exception e) {
            logError(e);
            return "";
        }
    }

    private static void logError(Throwable e) {
        Logger.e("GsonUtil", Log.getStackTraceString(e));
    }

}
