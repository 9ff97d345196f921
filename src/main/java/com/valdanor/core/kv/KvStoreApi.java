package com.valdanor.core.kv;

/**
 * Same API as com.valdanor.core.storage.KvStoreApi; KvStoreApi.KvStore is the same type.
 */
public interface KvStoreApi extends com.valdanor.core.storage.KvStoreApi {
}
