package com.valdanor.core.storage;

/**
 * Another name for the storage facade.
 */
public class PreferenceHelper {
    public static StorageManager getInstance() {
        return StorageManager.getInstance();
    }
}
