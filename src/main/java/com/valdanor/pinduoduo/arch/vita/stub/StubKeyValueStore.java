/*
 * Key-value store whose reads ignore both the key and any default and return a fixed zero, false
 * or empty value, while every write and commit is forwarded to one PrefsEditor owned by the
 * instance. Reads never consult that editor, so a value just put cannot be read back here.
 */
package com.valdanor.pinduoduo.arch.vita.stub;

import android.content.SharedPreferences;

import com.valdanor.pinduoduo.arch.vita.PrefsEditor;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * key-value 存储的空实现，读取返回默认空值，写入交给 PrefsEditor
 */
public class StubKeyValueStore implements IVitaMMKV {

    /**
     * One editor per store; edit() and all put, remove and clear calls go to it, so chained calls
     * act on the same object.
     */
    private final PrefsEditor editor = new PrefsEditor();

    @Override
    public int importFromSharedPreferences(final SharedPreferences sharedPreferences) {
        // Reads nothing from the given preferences and reports zero entries imported.
        return 0;
    }

    @Override
    public boolean contains(final String key) {
        // False even right after putString for the same key, since writes stay in the editor.
        return false;
    }

    @Override
    public String[] getAllKeys() {
        return new String[0];
    }

    @Override
    public String getString(String key, String defaultValue) {
        // The default is ignored: getString("k", "x") returns "", and the numeric getters behave
        // alike, e.g. getInt("k", 5) gives 0.
        return "";
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        return new HashSet<>();
    }

    @Override
    public Set<String> getStringSet(String key) {
        return new HashSet<>();
    }

    @Override
    public int getInt(final String key, final int defaultValue) {
        return 0;
    }

    @Override
    public long getLong(final String key, final long defaultValue) {
        return 0;
    }

    @Override
    public float getFloat(final String key, final float defaultValue) {
        return 0;
    }

    @Override
    public boolean getBoolean(final String key, final boolean defaultValue) {
        return false;
    }

    @Override
    public Map<String, ?> getAll() {
        return new HashMap<>();
    }

    @Override
    public SharedPreferences.Editor edit() {
        // Always the same editor instance, not a new one per call.
        return editor;
    }

    @Override
    public boolean getBoolean(String key) {
        return false;
    }

    @Override
    public float getFloat(String key) {
        return 0;
    }

    @Override
    public int getInt(String key) {
        return 0;
    }

    @Override
    public long getLong(String key) {
        return 0;
    }

    @Override
    public String getString(String key) {
        return "";
    }

    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        return editor.putString(key,value);
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        return editor.putStringSet(key, values);
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        return editor.putInt(key, value);
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        return editor.putLong(key, value);
    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value) {
        return editor.putFloat(key, value);
    }

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        return editor.putBoolean(key, value);
    }

    @Override
    public SharedPreferences.Editor remove(String key) {
        return editor.remove(key);
    }

    @Override
    public SharedPreferences.Editor clear() {
        return editor.clear();
    }

    @Override
    public boolean commit() {
        // Returns whatever the editor reports; this store adds no persistence of its own.
        return editor.commit();
    }

    @Override
    public void apply() {
        editor.apply();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {

    }
}
