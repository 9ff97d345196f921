package com.valdanor.core.kv;

import com.valdanor.core.storage.StorageManager;

/**
 * Another name for the storage facade.
 */
public class KvProvider {
    public static StorageManager getInstance() {
        return StorageManager.getInstance();
    }
}
