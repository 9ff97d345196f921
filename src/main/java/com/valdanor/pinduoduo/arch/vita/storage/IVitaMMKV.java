package com.valdanor.pinduoduo.arch.vita.storage;

import android.content.SharedPreferences;

import java.util.Set;

/**
 * Key-value store handed out by IVitaProvider.provideMmkv: SharedPreferences and its editor in one
 * object, plus reads without a default value.
 */
public interface IVitaMMKV extends SharedPreferences, SharedPreferences.Editor {

    int importFromSharedPreferences(SharedPreferences sharedPreferences);

    String[] getAllKeys();

    Set<String> getStringSet(String key);

    boolean getBoolean(String key);

    float getFloat(String key);

    int getInt(String key);

    long getLong(String key);

    String getString(String key);

}
