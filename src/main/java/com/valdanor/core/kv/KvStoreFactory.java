package com.valdanor.core.kv;

/**
 * Same facade as com.valdanor.core.storage.KvStoreFactory.
 */
public class KvStoreFactory extends com.valdanor.core.storage.KvStoreFactory {
}
