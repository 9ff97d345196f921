package com.valdanor.pinduoduo.basekit.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger2;

import java.util.List;

/**
 * Gson parsing that gives null instead of throwing for empty or malformed text.
 */
public class JsonUtils {
    private static final String TAG = "JsonUtils";
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            Logger2.error(TAG, "fromJson %s error: %s", clazz, e.getMessage());
            return null;
        }
    }

    public static <T> List<T> parseList(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return GSON.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
        } catch (Exception e) {
            Logger2.error(TAG, "parseList %s error: %s", clazz, e.getMessage());
            return null;
        }
    }
}
