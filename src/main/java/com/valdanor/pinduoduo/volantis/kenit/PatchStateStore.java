/*
 * Typed getters and setters over the pdd_volantis_upgrade_conf key-value store for kenit patch
 * state. It holds the installed, patching and mark versions, the last reported patch file md5, a
 * load-result flag and two JSON retry records. Reads of absent keys return 0, false or null. Every
 * instance opens the same named store, so the getInstance singleton and directly constructed
 * instances see the same data.
 */
package com.valdanor.pinduoduo.volantis.kenit;

import com.valdanor.core.storage.KvStoreApi;
import com.valdanor.core.storage.KvStoreProvider;

public class PatchStateStore {
    private static PatchStateStore instance;
    private final KvStoreApi.KvStore store;

    public static PatchStateStore getInstance() {
        if (instance == null) {
            synchronized(PatchStateStore.class) {
                if (instance == null) {
                    instance = new PatchStateStore();
                }
            }
        }
        return instance;
    }

    /**
     * Public as well as reached through getInstance; KenitPatchManager constructs its own
     * instance.
     */
    public PatchStateStore() {
        store = KvStoreProvider.getInstance().getStore("pdd_volantis_upgrade_conf", true);
    }

    public static final String PATCHING_VERSION = "patching_version";
    public static final String MARK_PATCH_VERSION = "mark_patch_version";

    public static final String PATCH_FILE_MD5="patch_file_md5";

    public static final String PATCH_VERSION = "patch_version";

    /**
     * Version currently being installed; 0 when unset.
     */
    public long getPatchingVersion() {
        return store.getLong(PATCHING_VERSION, 0);
    }

    public void setPatchingVersion(long patchingVersion) {
        store.putLong(PATCHING_VERSION, patchingVersion);
    }

    public void setMarkPatchVersion(long version) {
        store.putLong(MARK_PATCH_VERSION, version);
    }

    /**
     * Compared by KenitPatchManager.onPatchAction, where 0 means no mark.
     */
    public long getMarkPatchVersion() {
        return store.getLong(MARK_PATCH_VERSION, 0);
    }

    public void clearPatchingVersion() {
        store.remove(PATCHING_VERSION);
    }

    public String getPatchFileMd5() {
        return store.getString(PATCH_FILE_MD5, null);
    }

    public void setPatchFileMd5(String patchFileMd5) {
        store.putString(PATCH_FILE_MD5, patchFileMd5);
    }

    public void clearPatchLoadVersion() {
        store.remove("patch_load_version");
    }

    public long getPatchVersion() {
        return store.getLong(PATCH_VERSION, 0);
    }

    public void setPatchVersion(long patchVersion) {
        store.putLong(PATCH_VERSION, patchVersion);
    }

    public void clearPatchVersion() {
        store.remove(PATCH_VERSION);
    }

    public boolean getTinkerLoadResult() {
        return store.getBoolean("boolean_tinker_load_result", false);
    }

    public void setTinkerLoadResult(boolean isTinkerLoadSuccess) {
        store.putBoolean("boolean_tinker_load_result", isTinkerLoadSuccess);
    }

    /**
     * Retry records are JSON strings holding patchVersion and failedCount. Load and install
     * failures use separate keys, and only the install record has a clear method.
     */
    public String getTinkerLoadRetryInfo() {
        return store.getString("tinker_load_retry_info", null);
    }

    public void setTinkerLoadRetryInfo(String info) {
        store.putString("tinker_load_retry_info", info);
    }

    public String getTinkerRetryInfo() {
        return store.getString("tinker_retry_info", null);

    }

    public void setTinkerRetryInfo(String info) {
        store.putString("tinker_retry_info", info);
    }

    public void clearTinkerRetryInfo() {
        store.remove("tinker_retry_info");

    }

}
