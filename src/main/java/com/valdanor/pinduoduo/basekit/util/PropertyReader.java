package com.valdanor.pinduoduo.basekit.util;

import android.os.PddSystemProperties;

/**
 * System properties; "" for an unset one.
 */
public class PropertyReader {
    private static final PropertyReader INSTANCE = new PropertyReader();

    public static PropertyReader getInstance() {
        return INSTANCE;
    }

    public String get(String key) {
        return PddSystemProperties.get(key);
    }
}
