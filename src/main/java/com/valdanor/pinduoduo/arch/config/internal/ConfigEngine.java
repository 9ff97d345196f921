/*
 * Declares the operations of the engine behind remote config: initialize, updateExpKey, updateAb
 * and clearAll act on engine state, and getStores hands out a ConfigStores view. The interface
 * itself sets no call order.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import com.valdanor.pinduoduo.arch.config.internal.ab.ABItem;
import com.valdanor.pinduoduo.arch.config.internal.ab.AbNewStore;
import com.valdanor.pinduoduo.arch.config.internal.ab.BackupAbFunction;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpPairs;
import com.valdanor.pinduoduo.arch.config.internal.abexp.AbExpStore;
import com.valdanor.pinduoduo.arch.config.internal.abexp.AbExpStoreCache;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.config.internal.pair.ExpCommonStore;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

public interface ConfigEngine {
    void initialize();

    void updateExpKey(String pddConfig, boolean editUid);

    ConfigStores getStores();

    void updateAb(String key);

    void clearAll();

    /**
     * Bundles read access to the AB item and supplier, experiment cache and items, pair store,
     * experiment pairs, event dispatcher, new AB and experiment stores and backup AB function, so
     * callers reach each one through a single accessor object.
     */
    interface ConfigStores {
        ABItem getAbItem(String key);

        Supplier<Boolean> getAbSupplier(String key);

        AbExpStoreCache getAbExpCache();

        ABExpPairs.ABExpItem getExpItem(String key);

        ExpCommonStore getPairStore();

        ABExpPairs getExpPairs();

        EventDispatcher getEventDispatcher();

        AbExpStore getAbExpNewStore();

        AbNewStore getAbNewStore();

        BackupAbFunction getBackupAB();
    }
}
