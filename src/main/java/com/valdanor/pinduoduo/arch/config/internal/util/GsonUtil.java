/*
 * Wraps one shared Gson instance so JSON conversion never throws to the caller: failures are
 * logged and become an empty string when serializing or null when parsing.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdanor.core.log.Logger2;

import java.lang.reflect.Type;

public class GsonUtil {
    private static final String GSON_TAG = "PinRC.GsonUtil";

    private static Gson gson = new Gson();

    /**
     * A null input and a serialization failure both give "", so callers cannot tell the two apart.
     */
    public static String toJson(Object object) {
        if (object == null) {
            return "";
        }

        try {
            return gson.toJson(object);
        } catch (Exception e) {
            Logger2.error(GSON_TAG, "toJson exception", e);
            return "";
        }
    }

    /**
     * Takes a full Type, such as a generic list type, which a Class cannot express; a null type,
     * empty text and malformed JSON all return null.
     */
    public static <T> T fromJson(String json, Type type) {
        if (type == null || TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            Logger2.error(GSON_TAG, "fromJson exception", e);
            return null;
        }
    }

    /**
     * Same contract as the Type overload, but keyed by a plain class.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (clazz == null || TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            return gson.fromJson(json, clazz);
        } catch (Exception e) {
            Logger2.error(GSON_TAG, "fromJson class exception", e);
            return null;
        }
    }

}
