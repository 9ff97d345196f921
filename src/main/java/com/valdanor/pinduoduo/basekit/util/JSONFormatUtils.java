/*
 * Wraps Gson to convert between JSON and Java objects without letting errors escape. Each failure
 * is logged with its stack trace and turned into null, an empty string, or a default instance.
 * Parsing from a string on the main thread is timed, and a warning is logged when it takes over 50
 * ms. Typed parsing goes through a second Gson instance built with complex map key support, while
 * the other conversions use the plain instance.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONFormatUtils {
    private static final Gson gson = new Gson();
    /**
     * Used only by the fromJsonWithType overloads.
     */
    private static final Gson complexKeyGson = new GsonBuilder().enableComplexMapKeySerialization().create();

    public static Gson getGson() {
        return gson;
    }

    public static HashMap<String, String> json2Map(JSONObject json) {
        if (json != null) {
            return fromJsonWithType(json, new TypeToken<HashMap<String, String>>() {
            });
        }

        return null;
    }

    /**
     * Prints the JSONObject to text and reparses it through the String overload, so that
     * overload's fallbacks apply.
     */
    public static <T> T fromJson(JSONObject json, Class<T> classOf) {
        if (classOf == null || json == null) {
            return null;
        }

        return fromJson(json.toString(), classOf);
    }

    public static <T> T fromJson(String jsonStr, Class<T> classOf) {
        T result = null;
        if (classOf == null || TextUtils.isEmpty(jsonStr)) {
            return result;
        }

        try {
            long startTime = SystemClock.elapsedRealtime();
            result = gson.fromJson(jsonStr, classOf);
            long duration = SystemClock.elapsedRealtime() - startTime;
            // Only main-thread calls are reported, because a slow parse there stalls the UI. The
            // warning includes the whole input string.
            if (duration > 50L && Looper.getMainLooper() == Looper.myLooper()) {
                Logger2.warn("JSONFormatUtils", jsonStr + " fromJson consume " + duration);
            }
        } catch (JsonSyntaxException e) {
            logError(e);
            try {
                result = classOf.newInstance();
            } catch (java.lang.InstantiationException ie) {
                logError(ie);
            } catch (IllegalAccessException ie) {
                logError(ie);
            }
        } catch (Throwable e) {
            logError(e);
        }

        return result;
    }

    public static <T> T fromJson(JsonElement jsonElement, Class<T> classOf) {
        T result = null;
        if (classOf == null || jsonElement == null) {
            return result;
        }

        try {
            result = gson.fromJson(jsonElement, classOf);
        } catch (JsonSyntaxException e) {
            logError(e);
            try {
                result = classOf.newInstance();
            } catch (java.lang.InstantiationException ie) {
                logError(ie);
            } catch (IllegalAccessException ie) {
                logError(ie);
            }
        } catch (Throwable e) {
            logError(e);
        }

        return result;
    }

    /**
     * Returns an empty string, not null, when serialization throws.
     */
    public static String toJson(Object src) {
        try {
            return gson.toJson(src);
        } catch (Throwable e) {
            logError(e);
        }
        return "";
    }

    public static <T> List<T> fromJson2List(String jsonStr, Class<T> classOf) {
        List<T> result = new ArrayList<>(0);
        if (TextUtils.isEmpty(jsonStr)) {
            return result;
        }

        // Parsed through the String overload, so malformed input falls back to an empty JsonArray
        // made by newInstance, and the result is an empty list.
        JsonArray array = fromJson(jsonStr, JsonArray.class);
        if (array != null && array.size() > 0) {
            for (int i = 0, S = array.size(); i < S; i++) {
                // An element of the wrong shape becomes a default instance and is kept. Only
                // elements that convert to null, such as a JSON null, are dropped.
                T itemObj = JSONFormatUtils.fromJson(array.get(i), classOf);
                if (itemObj != null) {
                    result.add(itemObj);
                }
            }
        }

        return result;
    }

    private static void logError(Throwable th) {
        Logger2.error("JSONFormatUtils", Log.getStackTraceString(th));
    }

    public static <T> T fromJsonWithType(JSONObject json, TypeToken<T> type) {
        T result = null;
        if (json != null) {
            result = fromJsonWithType(json.toString(), type);
        }

        return result;
    }

    /**
     * Unlike fromJson, every failure, including malformed input, returns null rather than a
     * default instance.
     */
    public static <T> T fromJsonWithType(String jsonStr, TypeToken<T> type) {
        T result = null;
        if (jsonStr != null) {
            try {
                long startTime = SystemClock.elapsedRealtime();
                result = complexKeyGson.fromJson(jsonStr, type.getType());
                long duration = SystemClock.elapsedRealtime() - startTime;
                if (duration > 50L && Looper.getMainLooper() == Looper.myLooper()) {
                    Logger2.warn("JSONFormatUtils", jsonStr + " json2Map consume " + duration);
                }
            } catch (Throwable th) {
                logError(th);
            }
        }

        return result;
    }

    /**
     * Only JSON objects convert; arrays, primitives and null give null. The element is copied by
     * printing it and reparsing the text.
     */
    public static JSONObject jsonElementToJSONObject(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return null;
        } else {
            try {
                return new JSONObject(element.toString());
            } catch (JSONException e) {
                logError(e);
            }
            return null;
        }
    }
}
