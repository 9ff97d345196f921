package com.valdanor.pinduoduo.mmkv;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Answers for a module that could not be opened at all: reads give the caller's default and
 * writes are dropped (commit reports false).
 */
class NoopPrefs implements MmkvSharedPreferences {
    @Override
    public int importFrom(SharedPreferences sharedPreferences) {
        return 0;
    }

    @Override
    public String getRawString(String key) {
        return null;
    }

    @Override
    public String[] allKeys() {
        return new String[0];
    }

    @Override
    public Set<String> getRawStringSet(String key) {
        return null;
    }

    @Override
    public int getValueSize(String key) {
        return 0;
    }

    @Override
    public SharedPreferences.Editor clear() {
        return this;
    }

    @Override
    public long getRawLong(String key) {
        return 0L;
    }

    @Override
    public float getRawFloat(String key) {
        return 0f;
    }

    @Override
    public boolean containsKey(String key) {
        return false;
    }

    @Override
    public Map<String, ?> getAll() {
        return Collections.emptyMap();
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return defValue;
    }

    @Override
    public float getFloat(String key, float defValue) {
        return defValue;
    }

    @Override
    public int getInt(String key, int defValue) {
        return defValue;
    }

    @Override
    public long getLong(String key, long defValue) {
        return defValue;
    }

    @Override
    public String getString(String key, String defValue) {
        return defValue;
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        return defValues;
    }

    @Override
    public boolean contains(String key) {
        return false;
    }

    @Override
    public Editor edit() {
        return this;
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // Nothing here ever changes.
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
    }

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        return this;
    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value) {
        return this;
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        return this;
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        return this;
    }

    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        return this;
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        return this;
    }

    @Override
    public SharedPreferences.Editor remove(String key) {
        return this;
    }

    @Override
    public boolean commit() {
        return false;
    }

    @Override
    public void apply() {
    }
}
