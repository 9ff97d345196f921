package com.valdanor.core.kv;

public interface KvStore {
    interface IKV extends KvStoreApi.KvStore {
    }
}
