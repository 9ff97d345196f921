package com.valdanor.core.kvstore;

import com.valdanor.core.storage.StorageManager;

/**
 * Another name for the storage facade.
 */
public class KvStoreManager {
    public static StorageManager getInstance() {
        return StorageManager.getInstance();
    }
}
