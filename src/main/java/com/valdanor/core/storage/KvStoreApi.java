package com.valdanor.core.storage;

public interface KvStoreApi {
    interface KvStore extends StorageFactory.PreferenceStorage {
    }
}
