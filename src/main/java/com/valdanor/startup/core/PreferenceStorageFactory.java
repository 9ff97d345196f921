/*
 * Opens key-value storage backed by MMKV. getStorage opens the named store with the multi-process
 * flag and wraps it. The wrapper forwards each get, put, remove and key listing one to one, with
 * no caching or conversion. Defaults and write behaviour are therefore whatever
 * MmkvSharedPreferences provides.
 */
package com.valdanor.startup.core;

import com.valdanor.core.storage.StorageFactory;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;

public class PreferenceStorageFactory implements StorageFactory {

    @Override
    public PreferenceStorage getStorage(String name, boolean isMultiProcess) {
        // Nothing is cached here, so two calls with the same name give two wrappers.
        MmkvSharedPreferences storage = MmkvFactory.open(name, isMultiProcess);
        return new PreferenceStorageWrapper(storage);
    }


    /**
     * Holds one MMKV store for its whole life; the reference is final and set only by the
     * constructor.
     */
    private static class PreferenceStorageWrapper implements PreferenceStorage {
        private final MmkvSharedPreferences storage;

        private PreferenceStorageWrapper(MmkvSharedPreferences storage) {
            this.storage = storage;
        }

        @Override
        public void putString(String key, String value) {
            // Writes go straight to the store; this interface has no separate commit or apply
            // step.
            storage.putString(key, value);
        }

        @Override
        public String getString(String key, String def) {
            return storage.getString(key, def);
        }

        @Override
        public int getInt(String key, int def) {
            return storage.getInt(key, def);
        }

        @Override
        public boolean getBoolean(String key, boolean def) {
            return storage.getBoolean(key, def);
        }

        @Override
        public long getLong(String key, long def) {
            return storage.getLong(key, def);
        }

        @Override
        public void putBoolean(String key, boolean value) {
            storage.putBoolean(key, value);
        }

        @Override
        public void putInt(String key, int value) {
            storage.putInt(key, value);
        }

        @Override
        public void putLong(String key, long value) {
            storage.putLong(key, value);
        }

        @Override
        public void remove(String key) {
            storage.remove(key);
        }

        @Override
        public String[] allKeys() {
            // Returns the store's key array as is.
            return storage.allKeys();
        }
    }
}
