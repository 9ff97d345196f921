package com.valdanor.core.kv;

public interface KeyValue {
    interface Store extends KvStoreApi.KvStore {
    }
}
