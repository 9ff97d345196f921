package com.valdanor.pinduoduo.mmkv;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/**
 * A module kept in a platform SharedPreferences file, used when MMKV can't be opened. Puts made
 * on this object are applied at once, as they are with MMKV; edit() hands out the file's own
 * editor.
 */
class SharedPreferenceProxy implements MmkvSharedPreferences {
    private final SharedPreferences sp;
    private final MmkvModuleInfo moduleInfo;

    SharedPreferenceProxy(SharedPreferences sp, MmkvModuleInfo moduleInfo) {
        this.sp = sp;
        this.moduleInfo = moduleInfo;
    }

    @Override
    public int importFrom(SharedPreferences sharedPreferences) {
        int count = 0;
        SharedPreferences.Editor editor = sp.edit();
        for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Set) {
                editor.putStringSet(key, (Set<String>) value);
            } else {
                continue;
            }
            count++;
        }
        editor.apply();
        return count;
    }

    private Object raw(String key) {
        return sp.getAll().get(key);
    }

    @Override
    public String getRawString(String key) {
        Object value = raw(key);
        return value instanceof String ? (String) value : null;
    }

    @Override
    public String[] allKeys() {
        return sp.getAll().keySet().toArray(new String[0]);
    }

    @Override
    public Set<String> getRawStringSet(String key) {
        Object value = raw(key);
        return value instanceof Set ? (Set<String>) value : null;
    }

    @Override
    public int getValueSize(String key) {
        String value = getRawString(key);
        return value == null ? 0 : value.length();
    }

    @Override
    public SharedPreferences.Editor clear() {
        sp.edit().clear().apply();
        return this;
    }

    @Override
    public long getRawLong(String key) {
        Object value = raw(key);
        return value instanceof Long ? (Long) value : 0L;
    }

    @Override
    public float getRawFloat(String key) {
        Object value = raw(key);
        return value instanceof Float ? (Float) value : 0f;
    }

    @Override
    public boolean containsKey(String key) {
        return sp.contains(key);
    }

    @Override
    public Map<String, ?> getAll() {
        return sp.getAll();
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue) {
        return sp.getFloat(key, defValue);
    }

    @Override
    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        return sp.getLong(key, defValue);
    }

    @Override
    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        return sp.getStringSet(key, defValues);
    }

    @Override
    public boolean contains(String key) {
        return sp.contains(key);
    }

    @Override
    public Editor edit() {
        return sp.edit();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        sp.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        sp.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
        return this;
    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value) {
        sp.edit().putFloat(key, value).apply();
        return this;
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
        return this;
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        sp.edit().putLong(key, value).apply();
        return this;
    }

    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        sp.edit().putString(key, value).apply();
        return this;
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        sp.edit().putStringSet(key, values).apply();
        return this;
    }

    @Override
    public SharedPreferences.Editor remove(String key) {
        sp.edit().remove(key).apply();
        return this;
    }

    @Override
    public boolean commit() {
        return true;
    }

    @Override
    public void apply() {
    }

    @Override
    public String toString() {
        return "SharedPreferenceProxy{" + moduleInfo + '}';
    }
}
