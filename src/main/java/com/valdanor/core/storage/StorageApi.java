package com.valdanor.core.storage;

public interface StorageApi {
    interface Store extends KvStoreApi.KvStore {
    }
}
