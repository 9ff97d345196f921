package com.valdanor.core.storage;

/**
 * Another name for the storage facade.
 */
public class KvStoreFactory {
    public static StorageManager getInstance() {
        return StorageManager.getInstance();
    }
}
