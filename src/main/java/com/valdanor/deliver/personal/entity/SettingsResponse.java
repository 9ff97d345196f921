/*
 * Settings response whose data holds an untyped map from setting key to value, so callers must
 * check and cast each value themselves.
 */
package com.valdanor.deliver.personal.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.HashMap;

/**
 * 设置相关的response
 */
public class SettingsResponse extends BaseHttpEntity {

    @SerializedName("data")
    public SettingsData data;

    public static class SettingsData {
        /**
         * Under Gson's default handling, JSON numbers in an Object map arrive as Double, so a
         * setting sent as 1 reads back as 1.0.
         */
        @SerializedName("settings")
        public HashMap<String, Object> settings;
    }
}
