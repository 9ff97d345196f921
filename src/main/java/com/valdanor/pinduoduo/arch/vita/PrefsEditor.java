package com.valdanor.pinduoduo.arch.vita;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Editor that keeps the pending writes in memory; commit and apply clear them.
 */
public class PrefsEditor implements SharedPreferences.Editor {

    private final Map<String, Object> pending = new HashMap<>();

    @Override
    public synchronized SharedPreferences.Editor putString(String key, String value) {
        pending.put(key, value);
        return this;
    }

    @Override
    public synchronized SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        pending.put(key, values == null ? null : new HashSet<>(values));
        return this;
    }

    @Override
    public synchronized SharedPreferences.Editor putInt(String key, int value) {
        pending.put(key, value);
        return this;
    }

    @Override
    public synchronized SharedPreferences.Editor putLong(String key, long value) {
        pending.put(key, value);
        return this;
    }

    @Override
    public synchronized SharedPreferences.Editor putFloat(String key, float value) {
        pending.put(key, value);
        return this;
    }

    @Override
    public synchronized SharedPreferences.Editor putBoolean(String key, boolean value) {
        pending.put(key, value);
        return this;
    }

    @Override
    public synchronized SharedPreferences.Editor remove(String key) {
        pending.remove(key);
        return this;
    }

    @Override
    public synchronized SharedPreferences.Editor clear() {
        pending.clear();
        return this;
    }

    @Override
    public synchronized boolean commit() {
        pending.clear();
        return true;
    }

    @Override
    public void apply() {
        commit();
    }
}
