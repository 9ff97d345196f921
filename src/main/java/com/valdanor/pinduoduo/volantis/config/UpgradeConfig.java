/*
 * Persists one long, the current internal number, in the key-value store named
 * pdd_volantis_upgrade_conf, which PatchStateStore also opens; getInstance lazily builds one
 * shared instance under the class lock.
 */
package com.valdanor.pinduoduo.volantis.config;

import com.valdanor.core.storage.KvStoreApi;
import com.valdanor.core.storage.KvStoreProvider;

/** 升级配置项 */
public class UpgradeConfig {
    private static UpgradeConfig instance;
    private final KvStoreApi.KvStore store;

    public UpgradeConfig() {
        store = KvStoreProvider.getInstance().getStore("pdd_volantis_upgrade_conf", true);
    }

    public static synchronized UpgradeConfig getInstance() {
        if (instance == null) {
            instance = new UpgradeConfig();
        }
        return instance;
    }

    public long getCurrentInternalNo() {
        // Returns 0 when the key has never been written.
        return store.getLong("current_internal_no", 0L);
    }

    public void setCurrentInternalNo(long currentInternalNo) {
        this.store.putLong("current_internal_no", currentInternalNo);
    }
}
