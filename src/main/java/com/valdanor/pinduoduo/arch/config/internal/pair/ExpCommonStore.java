/*
 * Wraps a key-value store named exp_common_data, obtained from the RemoteConfig provider. String,
 * long and boolean reads and writes are passed straight through, and clear empties the store;
 * nothing is cached here.
 */
package com.valdanor.pinduoduo.arch.config.internal.pair;

import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

/**
 * exp的common数据存储
 */
public class ExpCommonStore {
    /**
     * Obtained once in the constructor, but the store is fetched through get() on every call.
     */
    private final Supplier<MyMMKV> kvSupplier;

    public ExpCommonStore() {
        this.kvSupplier = RemoteConfig.getRcProvider().createKv("exp_common_data", true);
    }

    public void putString(String key, String value) {
        kvSupplier.get().put(key, value);
    }

    public String getString(String key, String defVal) {
        return kvSupplier.get().get(key, defVal);
    }

    public void clear() {
        kvSupplier.get().clear();
    }

    public void putLong(String key, long value) {
        kvSupplier.get().putLong(key, value);
    }

    public long getLong(String key,long def){
        return kvSupplier.get().getLong(key, def);
    }

    public void putBoolean(String key, boolean value) {
        kvSupplier.get().putBoolean(key, value);
    }

    public boolean getBoolean(String key, boolean def) {
        return kvSupplier.get().getBoolean(key, def);
    }
}
