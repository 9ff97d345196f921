/*
 * Splits a set of changed keys into batches whose summed string lengths stay under a limit. The
 * limit is read from an experiment during class initialisation and refreshed by a key-change
 * listener. The static method is synchronized, so batching runs one call at a time.
 */
package com.valdanor.pinduoduo.arch.config.dispatch;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.util.MUtils;

import java.util.HashSet;
import java.util.Set;

public class LimitSizeConsumer {

    private static final String LOG_TAG = "PinRC.LimitSizeConsumer";

    /**
     * 90 << 10 = 92160, the same value as the string fallback below.
     */
    private static int limitSize = 90 << 10;

    static {
        limitSize = MUtils.parseIntOrDefault(RemoteConfig.instance().getExpValue("remote_config_broadcast_size_limit_7050", "92160"), 92160);
        Logger2.info(LOG_TAG, "set dispatch limit size to %s", limitSize);
        RemoteConfig.staticRegisterExpKeyChangedListener("remote_config_broadcast_size_limit_7050", false, () -> {
            String sc = RemoteConfig.instance().getExpValue("remote_config_broadcast_size_limit_7050", "92160");
            // The comparison uses the string form, so the value is re-parsed only when it differs
            // from the current limit.
            if (!SafeCollections.equals(String.valueOf(limitSize), sc)) {
                limitSize = MUtils.parseIntOrDefault(sc, 92160);
                Logger2.info(LOG_TAG, "dispatch limit size changed to %s", limitSize);
            }
        });
    }

    synchronized public static void dispatchInBatches(Set<String> changeSet, PartChangeCallback partChangeCallback) {
        if (changeSet == null || changeSet.isEmpty()) {
            return;
        }

        if (partChangeCallback == null) {
            return;
        }

        int accumulatedSize = 0;
        Set<String> partChangeSet = new HashSet<>();

        for (String change : changeSet) {
            // Empty or null keys are skipped and add nothing to the size.
            if (TextUtils.isEmpty(change)) continue;
            // Example with limit 92160: accumulated 92000 plus a 200-char key gives 92200 ≥ 92160.
            // The current batch is emitted, and the key starts a new batch. If the batch is still
            // empty when a key alone reaches the limit, the callback receives an empty set.
            if (accumulatedSize + SafeCollections.length(change) >= limitSize) {
                // The same set instance is cleared right after the callback, so a callback that
                // keeps the batch must copy it.
                partChangeCallback.onPartChange(partChangeSet);
                Logger2.info(LOG_TAG, "partChangeSet size is %s", partChangeSet.size());
                partChangeSet.clear();
                accumulatedSize = 0;
            }

            accumulatedSize += SafeCollections.length(change);
            partChangeSet.add(change);
        }

        if (!partChangeSet.isEmpty()) {
            partChangeCallback.onPartChange(partChangeSet);
            Logger2.info(LOG_TAG, "partChangeSet size is %s", partChangeSet.size());
        }
    }

    public interface PartChangeCallback {
        void onPartChange(Set<String> part);
    }
}
