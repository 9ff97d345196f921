package com.valdanor.core.storage;

/**
 * Another name for the storage facade.
 */
public class KvStoreProvider {
    public static StorageManager getInstance() {
        return StorageManager.getInstance();
    }

    public static StorageManager instance() {
        return StorageManager.getInstance();
    }
}
