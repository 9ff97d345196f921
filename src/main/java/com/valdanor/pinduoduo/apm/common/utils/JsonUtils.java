package com.valdanor.pinduoduo.apm.common.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdanor.pinduoduo.apm.common.ApmLogger;

/**
 * Gson helpers for report payloads and stored state. Failures are logged and give null.
 */
public class JsonUtils {
    private static final String TAG = "Papm.JsonUtils";
    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }

    public static String toJson(Object object) {
        if (object == null) {
            return null;
        }
        try {
            return GSON.toJson(object);
        } catch (Throwable e) {
            ApmLogger.warn(TAG, "toJson error.", e);
            return null;
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (Throwable e) {
            ApmLogger.warn(TAG, "fromJson error.", e);
            return null;
        }
    }
}
