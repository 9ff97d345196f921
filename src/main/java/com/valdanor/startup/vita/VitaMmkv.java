package com.valdanor.startup.vita;

import android.content.SharedPreferences;

import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;

import java.util.Map;
import java.util.Set;

/**
 * Vita's key-value store over one MMKV file of the app.
 */
class VitaMmkv implements IVitaMMKV {
    private final MmkvSharedPreferences prefs;

    VitaMmkv(MmkvSharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public int importFromSharedPreferences(SharedPreferences sharedPreferences) {
        Map<String, ?> all = sharedPreferences.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                prefs.putString(entry.getKey(), (String) value);
            } else if (value instanceof Integer) {
                prefs.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                prefs.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Float) {
                prefs.putFloat(entry.getKey(), (Float) value);
            } else if (value instanceof Boolean) {
                prefs.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Set) {
                @SuppressWarnings("unchecked")
                Set<String> set = (Set<String>) value;
                prefs.putStringSet(entry.getKey(), set);
            }
        }
        prefs.apply();
        return all.size();
    }

    @Override
    public String[] getAllKeys() {
        return prefs.allKeys();
    }

    @Override
    public Set<String> getStringSet(String key) {
        return prefs.getStringSet(key, null);
    }

    @Override
    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    @Override
    public float getFloat(String key) {
        return prefs.getFloat(key, 0f);
    }

    @Override
    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    @Override
    public long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    @Override
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    @Override
    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    @Override
    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        return prefs.getStringSet(key, defValues);
    }

    @Override
    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    @Override
    public boolean contains(String key) {
        return prefs.contains(key);
    }

    @Override
    public SharedPreferences.Editor edit() {
        return this;
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        prefs.putString(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        prefs.putStringSet(key, values);
        return this;
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        prefs.putInt(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        prefs.putLong(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value) {
        prefs.putFloat(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        prefs.putBoolean(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor remove(String key) {
        prefs.remove(key);
        return this;
    }

    @Override
    public SharedPreferences.Editor clear() {
        prefs.clear();
        return this;
    }

    @Override
    public boolean commit() {
        return prefs.commit();
    }

    @Override
    public void apply() {
        prefs.apply();
    }
}
