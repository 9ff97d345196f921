/*
 * Carries AB-test changed keys from the writer to change listeners through a persisted string set.
 * putChangedKeys replaces the stored set, gated by a cached experiment flag. The global listener
 * installed by registerUpdateListener reacts only to version-3 changes. It reads that set on a
 * background pool task and notifies each key's listeners, on the UI thread or inline. Both paths
 * share the store that getKv creates lazily.
 */
package com.valdanor.pinduoduo.arch.config.dispatch;

import android.util.Pair;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.ExpKeyChangeListener;
import com.valdanor.pinduoduo.arch.config.GlobalListener;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Iterator;
import java.util.Set;

public class ChangedKeyManager {

    private static final String LOG_TAG = "PinRC.ChangedKeyManager";

    /**
     * Created on first getKv call and reused afterwards; putChangedKeys and the update listener
     * share it.
     */
    private static MyMMKV kv;
    private static final String CHANGED_KEYS_KEY = "abtest_changed_keys";

    /**
     * Null until isUseMmkvNotify first runs; after that it holds the cached flag for the rest of
     * the process.
     */
    private static Boolean useMmkvNotify;

    public static void registerUpdateListener(ListenerManager listenerManager) {
        Logger2.info(LOG_TAG, "[registerUpdateListener] register abtest update listener");
        listenerManager.addGlobalListener(new GlobalListener() {
            @Override
            public void onVerChanged(int version, String fullVersion) {
                // Other version values belong to other kinds of updates and are ignored here.
                if (version != 3) {
                    return;
                }

                Logger2.info(LOG_TAG, "[registerUpdateListener] on abtest updated");
                ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#ExpAbKeyChangeConsumer", () -> {
                    // The stored set is read but never removed here, so a later version-3 event
                    // re-notifies the same keys unless putChangedKeys has replaced them.
                    Set<String> changedKeys = getKv().getStringSet(CHANGED_KEYS_KEY, null);
                    if (changedKeys == null) {
                        return;
                    }
                    Logger2.info(LOG_TAG, "[registerUpdateListener] changedKeys size: %s", changedKeys.size());

                    for (String key : changedKeys) {
                        Iterator iterator = SafeCollections.iterator(listenerManager.getExpKeyChangeListeners(key));
                        while (iterator.hasNext()) {
                            Pair onExpKeyChangeListenerPair = (Pair) iterator.next();
                            // The pair's first element is the run-on-main-thread flag. True posts
                            // onExpKeyChange as a UI task; otherwise it runs directly on this pool
                            // thread.
                            if (NullUnboxGuard.unboxBoolean((Boolean) onExpKeyChangeListenerPair.first)) {
                                ThreadPool.getInstance().uiTask(ThreadBiz.BS, "RemoteConfig#ExpAbKeyChangeConsumer", ((ExpKeyChangeListener) onExpKeyChangeListenerPair.second)::onExpKeyChange);
                                Logger2.info(LOG_TAG, "[registerUpdateListener] main thread on key changed: %s", key);
                            } else {
                                ((ExpKeyChangeListener) onExpKeyChangeListenerPair.second).onExpKeyChange();
                                Logger2.info(LOG_TAG, "[registerUpdateListener] sub thread on key changed: %s", key);
                            }
                        }
                    }
                });
            }
        });
    }

    public static void putChangedKeys(Set<String> changedKeys) {
        if (!isUseMmkvNotify()) {
            Logger2.error(LOG_TAG, "[putChangedKeys] disable use mmkv to notify changed, return");
            return;
        }
        // The old set is removed before the empty check, so a null or empty input clears stale
        // keys instead of leaving the previous batch to be re-notified.
        getKv().remove(CHANGED_KEYS_KEY);
        if (changedKeys == null || changedKeys.isEmpty()) {
            return;
        }
        getKv().putStringSet(CHANGED_KEYS_KEY, changedKeys);
        Logger2.info(LOG_TAG, "[putChangedKeys] put keys size is %s", changedKeys.size());
    }

    private static MyMMKV getKv(){
        if (kv == null)
            kv = RemoteConfig.getRcProvider().createKv("changed_keys", true).get();
        return kv;
    }

    /**
     * Reads the experiment once, defaulting to true, and caches the result. Later changes to the
     * experiment value are not picked up in this process.
     */
    public static boolean isUseMmkvNotify() {
        if (useMmkvNotify != null) return NullUnboxGuard.unboxBoolean(useMmkvNotify);
        return NullUnboxGuard.unboxBoolean(useMmkvNotify = AbTestManager.getBoolean("config_use_mmkv_notify_key_changed_7500", true));
    }
}
