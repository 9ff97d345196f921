/*
 * Static switches that gate optional network optimizations, plus helpers that turn a JSON array
 * string into a list of non-empty strings. Each feature check requires both the master switch and
 * the feature's own flag. With the values assigned here, enabled is true but every feature flag is
 * false, so every check returns false.
 */
package com.valdanor.pinduoduo.net_base.hera;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 优化网络库相关功能开关总入口
 */
public class OptNetUtils {

    /**
     * Master switch: when false, every check below returns false whatever its own flag holds.
     */
    private static boolean enabled = true;
    private static boolean flagG = false;
    private static boolean flagF = false;
    private static boolean flagE = false;
    private static boolean flagD = false;
    private static boolean flagC = false;
    private static boolean flagB = false;


    public static boolean isFeatureGEnabled() {
        return enabled && flagG;
    }


    public static boolean isFeatureCEnabled() {
        return enabled && flagC;
    }

    public static boolean isFeatureBEnabled() {
        return enabled && flagB;
    }

    /**
     * Shared Gson instance for response parsing.
     */
    public static boolean useSharedGson() {
        return enabled && flagD;
    }

    /**
     * Cached AB flags instead of a lookup per request.
     */
    public static boolean useLazyAbFlag() {
        return enabled && flagE;
    }

    public static boolean isOptEnabled() {
        return enabled && flagF;
    }



    /**
     * Returns null, not an empty list, for null or empty input or malformed JSON. A parse error is
     * caught and logged. For example, "[\"a\",\"\",\"b\"]" gives [a, b].
     */
    public static List<String> parseStringList(String jsonStr){
        List<String> list = null;
        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                JSONArray jsonArray = new JSONArray(jsonStr);
                list = toStringList(jsonArray);
            }
        } catch (Throwable t) {
            Logger2.error("OptNetUtils", "convertJsonStr2ArrayList:error:%s", SafeCollections.getMessage(t));
        }
        return list;
    }


    public static List<String> toStringList(JSONArray jsonArray) {
        // A null array gives null rather than an empty list, matching how parseStringList signals
        // failure.
        if (jsonArray == null) {
            return null;
        }
        List<String> list = new ArrayList();
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            // Non-string items are converted to their text form, so 5 becomes "5". Empty strings
            // are dropped by the check below.
            String item = jsonArray.optString(i, null);
            if (!TextUtils.isEmpty(item)) {
                list.add(item);
            }
        }
        return list;
    }
}
