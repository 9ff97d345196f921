/*
 * Key-value store contract the config code reads and writes through. Typed getters take a default
 * for a missing key, typed putters report success as a boolean, and the *WithCode pairs wrap each
 * outcome in MMKVDataWithCode.
 */
package com.valdanor.pinduoduo.arch.config;

import com.valdanor.pinduoduo.arch.config.bean.MMKVDataWithCode;

import java.util.Set;

public interface MyMMKV {

    void clear();

    Set<String> getStringSet(String key, Set<String> set);

    boolean putStringSet(String key, Set<String> set);

    /**
     * As DummyRcProvider shows, encode results carry a put state, and decode results also carry
     * the value as response data.
     */
    MMKVDataWithCode encodeStringWithCode(String key, String value);

    MMKVDataWithCode decodeStringWithCode(String key, String defaultValue);

    MMKVDataWithCode encodeBoolWithCode(String key, boolean value);

    MMKVDataWithCode decodeBoolWithCode(String key, boolean defaultValue);

    MMKVDataWithCode encodeLongWithCode(String key, long value);

    MMKVDataWithCode decodeLongWithCode(String key, long defaultValue);

    MMKVDataWithCode encodeIntWithCode(String key, int value);

    MMKVDataWithCode decodeIntWithCode(String key, int defaultValue);

    String get(String key, String defaultValue);

    String[] getAllKeys();

    boolean getBoolean(String key, boolean defaultValue);

    float getFloat(String key, float defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    boolean put(String key, String value);

    boolean putBoolean(String key, boolean value);

    boolean putFloat(String key, float value);

    boolean putInt(String key, int value);

    boolean putLong(String key, long value);

    /**
     * remove returns a String rather than a boolean; DummyRcProvider returns an empty string.
     */
    String remove(String key);
}
