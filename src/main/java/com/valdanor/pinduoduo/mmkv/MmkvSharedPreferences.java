package com.valdanor.pinduoduo.mmkv;

import android.content.SharedPreferences;

import com.tencent.mmkv.MMKVDataWithCode;

import java.util.Set;

/**
 * SharedPreferences and its editor in one interface, with extra MMKV accessors.
 * The coded variants return an empty result unless an implementation overrides them.
 */
public interface MmkvSharedPreferences extends SharedPreferences, SharedPreferences.Editor {
    /**
     * The defaults neither store nor read anything. Each call returns a new, empty
     * MMKVDataWithCode.
     */
    default MMKVDataWithCode putBooleanCoded(String key, boolean value) {
        return new MMKVDataWithCode();
    }

    /**
     * @see #putBooleanCoded(String, boolean)
     */
    default MMKVDataWithCode putStringCoded(String key, String value) {
        return new MMKVDataWithCode();
    }

    /**
     * @see #putBooleanCoded(String, boolean)
     */
    default MMKVDataWithCode getBooleanCoded(String key, boolean defaultValue) {
        // The default ignores defaultValue; it does not appear in the result.
        return new MMKVDataWithCode();
    }

    /**
     * @see #putBooleanCoded(String, boolean)
     */
    default MMKVDataWithCode getStringCoded(String key, String defaultValue) {
        return new MMKVDataWithCode();
    }

    /**
     * @see #putBooleanCoded(String, boolean)
     */
    default MMKVDataWithCode putLongCoded(String key, long value) {
        return new MMKVDataWithCode();
    }

    /**
     * @see #putBooleanCoded(String, boolean)
     */
    default MMKVDataWithCode getLongCoded(String key, long defaultValue) {
        return new MMKVDataWithCode();
    }

    /**
     * @see #putBooleanCoded(String, boolean)
     */
    default MMKVDataWithCode putIntCoded(String key, int value) {
        return new MMKVDataWithCode();
    }

    /**
     * @see #putBooleanCoded(String, boolean)
     */
    default MMKVDataWithCode getIntCoded(String key, int defaultValue) {
        return new MMKVDataWithCode();
    }

    /**
     * Imports the entries of the given SharedPreferences.
     *
     * @param sharedPreferences The SharedPreference to import
     * @return the number of imported entries
     */
    int importFrom(SharedPreferences sharedPreferences);

    /**
     * @param key The name of the preference to retrieve.
     * @return The value of the preference
     */
    String getRawString(String key);

    /**
     * @return key Array of keys currently stored
     */
    String[] allKeys();

    /**
     * @param key The name of the preference to retrieve.
     * @return The value of the preference
     * @see #getRawString(String)
     */
    Set<String> getRawStringSet(String key);

    /**
     * @param key The name of the preference
     * @return The size of the value for the given key
     */
    int getValueSize(String key);

    /**
     * The return type stays SharedPreferences.Editor, so a chain that continues after clear() or a
     * put method can no longer reach the MMKV accessors declared here.
     */
    @Override
    SharedPreferences.Editor clear();

    /**
     * @param key The name of the preference to retrieve.
     * @return The value of the preference
     * @see #getRawString(String)
     */
    long getRawLong(String key);

    /**
     * @param key The name of the preference to retrieve.
     * @return The value of the preference
     * @see #getRawString(String)
     */
    float getRawFloat(String key);

    /**
     * @return whether a given key exists in MMKV.
     */
    boolean containsKey(String key);

    /**
     * The getters keep the SharedPreferences contract: defValue is the result when the key is
     * absent.
     */
    @Override
    boolean getBoolean(String key, boolean defValue);

    @Override
    float getFloat(String key, float defValue);

    @Override
    int getInt(String key, int defValue);

    @Override
    long getLong(String key, long defValue);

    @Override
    String getString(String key, String defValue);

    @Override
    Set<String> getStringSet(String key, Set<String> defValues);

    /**
     * Because this interface is also the Editor, the same object handles both reads and writes.
     */
    @Override
    SharedPreferences.Editor putBoolean(String key, boolean value);

    @Override
    SharedPreferences.Editor putFloat(String key, float value);

    @Override
    SharedPreferences.Editor putInt(String key, int value);

    @Override
    SharedPreferences.Editor putLong(String key, long value);

    @Override
    SharedPreferences.Editor putString(String key, String value);

    @Override
    SharedPreferences.Editor putStringSet(String key, Set<String> values);

    @Override
    SharedPreferences.Editor remove(String key);
}
