package com.valdanor.pinduoduo.mmkv;

import android.content.SharedPreferences;

import com.tencent.mmkv.MMKVDataWithCode;

import java.util.Map;
import java.util.Set;

/**
 * Handed out when a module is opened before MmkvFactory.init has given a context. Each call goes
 * to the module once it can be opened; until then calls are answered as by NoopPrefs.
 */
class SafeDelegatingPreferences implements MmkvSharedPreferences {
    private static final MmkvSharedPreferences NOOP = new NoopPrefs();

    private final MmkvModuleInfo moduleInfo;
    private final String subName;
    private final boolean lazy;
    private volatile MmkvSharedPreferences target;

    SafeDelegatingPreferences(MmkvModuleInfo moduleInfo, String subName, boolean lazy) {
        this.moduleInfo = moduleInfo;
        this.subName = subName;
        this.lazy = lazy;
    }

    private MmkvSharedPreferences target() {
        if (target == null && MmkvFactory.appContext != null) {
            synchronized (this) {
                if (target == null) {
                    target = MmkvFactory.openModuleInternal(moduleInfo, subName, lazy);
                }
            }
        }
        return target != null ? target : NOOP;
    }

    @Override
    public MMKVDataWithCode putBooleanCoded(String key, boolean value) {
        return target().putBooleanCoded(key, value);
    }

    @Override
    public MMKVDataWithCode putStringCoded(String key, String value) {
        return target().putStringCoded(key, value);
    }

    @Override
    public MMKVDataWithCode getBooleanCoded(String key, boolean defaultValue) {
        return target().getBooleanCoded(key, defaultValue);
    }

    @Override
    public MMKVDataWithCode getStringCoded(String key, String defaultValue) {
        return target().getStringCoded(key, defaultValue);
    }

    @Override
    public MMKVDataWithCode putLongCoded(String key, long value) {
        return target().putLongCoded(key, value);
    }

    @Override
    public MMKVDataWithCode getLongCoded(String key, long defaultValue) {
        return target().getLongCoded(key, defaultValue);
    }

    @Override
    public MMKVDataWithCode putIntCoded(String key, int value) {
        return target().putIntCoded(key, value);
    }

    @Override
    public MMKVDataWithCode getIntCoded(String key, int defaultValue) {
        return target().getIntCoded(key, defaultValue);
    }

    @Override
    public int importFrom(SharedPreferences sharedPreferences) {
        return target().importFrom(sharedPreferences);
    }

    @Override
    public String getRawString(String key) {
        return target().getRawString(key);
    }

    @Override
    public String[] allKeys() {
        return target().allKeys();
    }

    @Override
    public Set<String> getRawStringSet(String key) {
        return target().getRawStringSet(key);
    }

    @Override
    public int getValueSize(String key) {
        return target().getValueSize(key);
    }

    @Override
    public SharedPreferences.Editor clear() {
        return target().clear();
    }

    @Override
    public long getRawLong(String key) {
        return target().getRawLong(key);
    }

    @Override
    public float getRawFloat(String key) {
        return target().getRawFloat(key);
    }

    @Override
    public boolean containsKey(String key) {
        return target().containsKey(key);
    }

    @Override
    public Map<String, ?> getAll() {
        return target().getAll();
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return target().getBoolean(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue) {
        return target().getFloat(key, defValue);
    }

    @Override
    public int getInt(String key, int defValue) {
        return target().getInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        return target().getLong(key, defValue);
    }

    @Override
    public String getString(String key, String defValue) {
        return target().getString(key, defValue);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        return target().getStringSet(key, defValues);
    }

    @Override
    public boolean contains(String key) {
        return target().contains(key);
    }

    @Override
    public Editor edit() {
        return target().edit();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        target().registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        target().unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        return target().putBoolean(key, value);
    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value) {
        return target().putFloat(key, value);
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        return target().putInt(key, value);
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        return target().putLong(key, value);
    }

    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        return target().putString(key, value);
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        return target().putStringSet(key, values);
    }

    @Override
    public SharedPreferences.Editor remove(String key) {
        return target().remove(key);
    }

    @Override
    public boolean commit() {
        return target().commit();
    }

    @Override
    public void apply() {
        target().apply();
    }
}
