package com.valdanor.core.storage;

/**
 * Opens named key-value stores; set on StorageInitializer. Instantiated by reflection, so
 * implementations need a public no-arg constructor.
 */
public interface StorageFactory {
    PreferenceStorage getStorage(String name, boolean isMultiProcess);

    interface PreferenceStorage {
        void putString(String key, String value);

        String getString(String key, String def);

        int getInt(String key, int def);

        boolean getBoolean(String key, boolean def);

        long getLong(String key, long def);

        void putBoolean(String key, boolean value);

        void putInt(String key, int value);

        void putLong(String key, long value);

        void remove(String key);

        String[] allKeys();
    }
}
