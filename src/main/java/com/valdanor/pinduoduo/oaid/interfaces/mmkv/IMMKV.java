package com.valdanor.pinduoduo.oaid.interfaces.mmkv;

/**
 * One key-value module of the OAID module.
 */
public interface IMMKV {
    String getString(String key, String defaultValue);

    void putString(String key, String value);
}
