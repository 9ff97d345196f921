package com.valdanor.core.kvstore;

import com.valdanor.core.storage.KvStoreApi;

public interface KvStore {
    interface Storage extends KvStoreApi.KvStore {
    }
}
