package com.android.base.common.util;

import com.google.gson.Gson;

public final class JsonUtils {
    private static final Gson GSON = new Gson();

    /**
     * JSON text of object, e.g. a report map; String.valueOf when Gson cannot serialise it.
     */
    public static String toJson(Object object) {
        try {
            return GSON.toJson(object);
        } catch (Throwable e) {
            return String.valueOf(object);
        }
    }
}
