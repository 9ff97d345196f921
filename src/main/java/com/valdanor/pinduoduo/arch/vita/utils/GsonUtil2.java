/*
 * Wraps one shared Gson instance so serializing and parsing never throw to the caller: toJson
 * gives an empty string for null input or a failure, and both fromJson forms give null for a null
 * type, empty text or a parse error, logging the exception. The Type form serves generic targets
 * built from a TypeToken, such as a list of strings, and the Class form plain classes.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdanor.core.log.Logger2;

import java.lang.reflect.Type;

public class GsonUtil2 {

    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }

    public static String toJson(Object object) {
        if (object == null)
            return "";
        try {
            return GSON.toJson(object);
        } catch (Exception e) {
            Logger2.e("Vita.GsonUtil", "toJson exception", e);
            return "";
        }
    }

    public static <T> T fromJson(String json, Type type) {
        if (type == null || TextUtils.isEmpty(json))
            return null;
        try {
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            Logger2.e("Vita.GsonUtil", "fromJson type exception", e);
            return null;
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        if (clazz == null || TextUtils.isEmpty(json))
            return null;
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            Logger2.e("Vita.GsonUtil", "fromJson class exception", e);
            return null;
        }
    }
}
