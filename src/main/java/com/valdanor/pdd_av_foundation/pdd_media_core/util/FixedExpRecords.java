/*
 * Collects the non-empty remote experiment values stored under exp_record_fixed_0 up to
 * exp_record_fixed_(maxCount-1) into a new map, keyed by those names.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util;

import android.text.TextUtils;

import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.IntConfigParser;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

import java.util.HashMap;
import java.util.Map;

public class FixedExpRecords {
    /**
     * Read once at class load, so with 4 the keys _0 through _3 are queried.
     */
    private static final int maxCount = IntConfigParser.parseInt(ConfigServiceProxy.getInstance().getConfiguration("camera.max_fixed_exp_cnt",  "4"), 4);

    public static Map<String, String> collect() {
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < maxCount; i++) {
            String key = "exp_record_fixed_" + i;
            String value = RemoteConfig.instance().getExpValue(key, "");
            // Empty values are left out, so the map holds only set keys and is empty when none are
            // set.
            if (!TextUtils.isEmpty(value)) {
                SafeCollections.put(result, key, (Object) value);
            }
        }
        return result;
    }
}
