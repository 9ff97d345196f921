package com.valdanor.core.experiment;

import com.valdanor.core.storage.StorageManager;

/**
 * Serves experiment values kept in named key-value stores (getConfig), through the storage
 * facade.
 */
public class ExperimentService {
    public static StorageManager getInstance() {
        return StorageManager.getInstance();
    }
}
