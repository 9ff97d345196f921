package com.valdanor.pinduoduo.volantis;

import com.valdanor.core.storage.KvStoreApi;
import com.valdanor.core.storage.KvStoreProvider;

/**
 * Patch state kept in the "pdd_volantis_upgrade_conf" store shared with PatchStateStore and
 * UpgradeConfig: the downloaded patch path, the applied patch version and the report bookkeeping.
 */
public class PatchState {
    private static volatile PatchState instance;
    private final KvStoreApi.KvStore store;

    public static PatchState getInstance() {
        if (instance == null) {
            synchronized (PatchState.class) {
                if (instance == null) {
                    instance = new PatchState();
                }
            }
        }
        return instance;
    }

    private PatchState() {
        store = KvStoreProvider.getInstance().getStore("pdd_volantis_upgrade_conf", true);
    }

    public String getPatchPath() {
        return store.getString("patch_path", null);
    }

    public void setPatchPath(String patchPath) {
        store.putString("patch_path", patchPath);
    }

    /**
     * The same key as PatchStateStore.getPatchVersion.
     */
    public long getPatchVersion() {
        return store.getLong("patch_version", 0);
    }

    public String getReportRecord() {
        return store.getString("patch_report_record", null);
    }

    public void saveReportRecord(String record) {
        store.putString("patch_report_record", record);
    }

    public long getTransactionId() {
        return store.getLong("patch_transaction_id", 0);
    }

    public void setTransactionId(long transactionId) {
        store.putLong("patch_transaction_id", transactionId);
    }

    public long getLastReportVersionTime() {
        return store.getLong("last_report_version_time", 0);
    }

    public void setLastReportVersionTime(long time) {
        store.putLong("last_report_version_time", time);
    }
}
