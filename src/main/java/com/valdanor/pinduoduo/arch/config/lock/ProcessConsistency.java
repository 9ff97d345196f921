/*
 * Keeps experiment values consistent across the app's processes. The process that wins the
 * exclusive file lock rewrites a shared key-value store from the current experiment values, and
 * lookups that cannot get that lock read the store instead of their own fresh value. getValue is
 * the only entry point: it memoizes answers per process in valueCache, and on a miss either reads
 * the store under a read lock or, as the writer, calls syncConsistentKeys and then steps down to a
 * read lock. The AB switch bypasses all of this.
 */
package com.valdanor.pinduoduo.arch.config.lock;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.RcFileLock;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ProcessConsistency {
    private static final String TAG = "PinRC.ProcessConsistency";
    private final static ProcessConsistency INSTANCE = new ProcessConsistency();
    /**
     * Holds the keys written by syncConsistentKeys; getValue reads it with the process's own value
     * as the fallback.
     */
    private final static MyMMKV kvStore;
    /**
     * Per-process memo of answers. Once a key is here, getValue returns it without touching the
     * lock or the store, and this class never removes entries.
     */
    private final static Map<String, String> valueCache = new ConcurrentHashMap<>();

    static {
        kvStore = RemoteConfig.getRcProvider().createKv(
            "proc_consistent", true
        ).get();
    }

    private ProcessConsistency() {

    }

    public static ProcessConsistency getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that lock transitions and cache fills in one process happen one caller at a
     * time.
     */
    synchronized public String getValue(String key, String expVersionFromServer) {
        // An empty key cannot be looked up, so the server value passes straight through uncached.
        if (TextUtils.isEmpty(key)) {
            return expVersionFromServer;
        }

        String cacheValue = SafeCollections.get(valueCache, key);
        if (cacheValue != null) {
            return cacheValue;
        }

        // Computed before the lock logic so it serves both as the bypass result and as the
        // fallback when the store lacks the key.
        String realExpVersion = RemoteConfig.instance().getExpValue(key, expVersionFromServer);

        // When the switch is on, the real value is returned and not cached, so turning the switch
        // off later takes effect on the next miss.
        if (AbTestManager.getBoolean("ab_disable_process_consistent", false)) {
            Logger2.i(TAG, "disable process consistent, return real value: %s", realExpVersion);
            return realExpVersion;
        }

        RcFileLock fileLock = RcFileLock.get();
        // Read branch: either a read lock is already reported, or another holder blocks the write
        // lock. Only the process that gets the write lock may rewrite the store.
        if (fileLock.isReadLocked() || !fileLock.tryLockWrite()) {
            boolean acquired = fileLock.lockRead();
            // A key the writer did not store yields this process's own value, which is then fixed
            // in the cache.
            String versionFromLocal = kvStore.get(key, realExpVersion);
            SafeCollections.put(valueCache, key, versionFromLocal);

            // Even when the read lock fails, the value read is still cached and returned; the
            // failure is only logged and reported.
            if (acquired) {
                Logger2.i(TAG, "not the only process of app,  get exp from mmkv key: %s, value: %s", key, versionFromLocal);
            } else {
                Logger2.e(TAG, "unexpected lock read failed");
                MReporter.reportError(ErrorCode.TryLockReadFailed.code, "lock read failed", key);
            }
            return versionFromLocal;
        } else {
            // Writer branch: rewrite the store first, so the read just below sees fresh values.
            syncConsistentKeys();
            // 当前是唯一的进程且获取到了写锁，更新本地的版本
            String newValue = kvStore.get(key, realExpVersion);
            Logger2.i(TAG, "is the only process of app, get and save the latest key: %s, value: %s", key, newValue);
            // Give up the exclusive lock and take a read lock, so this process joins the readers;
            // the value is returned even if that fails.
            fileLock.unlock();
            if (!fileLock.tryLockRead()) {
                Logger2.e(TAG, "unexpected try lock read failed");
                MReporter.reportError(ErrorCode.TryLockReadFailed.code, "try lock read failed", key);
            }
            // Cached only if syncConsistentKeys stored this key; other keys are recomputed on the
            // next call.
            return newValue;
        }
    }

    /**
     * Replaces the store's contents with current values for the keys listed in config entry
     * config.process_consistent_keys_with_def_value, a JSON array such as
     * [{"key":"k","defVal":"0"}].
     */
    private void syncConsistentKeys() {
        String consistentKeys = RemoteConfig.instance().get(
                "config.process_consistent_keys_with_def_value", ""
        );


        // A missing or empty config, or a list that parses to nothing, leaves the old store
        // untouched.
        if (TextUtils.isEmpty(consistentKeys)) return;

        Set<KeyItem> keyItems = GsonUtil.fromJson(
                consistentKeys,
                new TypeToken<Set<KeyItem>>() {
                }.getType()
        );

        if (keyItems == null || keyItems.isEmpty()) return;

        // first clear key value maps in mmkv(clear old consistent keys)
        String[] allKeys = kvStore.getAllKeys();
        if (allKeys != null) {
            for (String key : allKeys) {
                if (!TextUtils.isEmpty(key)) {
                    kvStore.remove(key);
                }
            }
        }


        for (KeyItem item : keyItems) {
            // Entries lacking key or defVal are skipped; a null experiment value also leaves the
            // key out, so getValue falls back to each process's own value for it.
            if (item == null || item.key == null || item.defVal == null) continue;
            String expValue = RemoteConfig.instance().getExpValue(item.key, item.defVal);
            Logger2.i(TAG, "enableConsistentKey: %s, with value: %s", item.key, expValue);

            if (expValue == null) continue;
            kvStore.put(item.key, expValue);
            SafeCollections.put(valueCache, item.key, expValue);
        }

    }

    /**
     * One entry of the config list. equals and hashCode over both fields let the parsed Set drop
     * exact duplicates, while two entries with the same key but different defVal both stay and the
     * one processed last overwrites the store.
     */
    public static class KeyItem {
        @SerializedName("key") public String key;
        @SerializedName("defVal") public String defVal;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            KeyItem item = (KeyItem) o;
            return Objects.equals(key, item.key) &&
                    Objects.equals(defVal, item.defVal);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, defVal);
        }
    }
}
