/*
 * Base class for the config engine that holds the AB and experiment stores and answers AB and
 * experiment lookups. Each store is built by its own Supplier wrapped with Functions.cache and is
 * reached only through get(), and the class exposes itself as the ConfigStores view. AB reads
 * choose between the new store and a backup store. An upgrade flag in the pair store selects the
 * new store outright; otherwise the backup is preferred while its version is ahead of the local
 * header version. Experiment reads filter the stored item by app version range and, when the item
 * asks for it, OS version. Reads from the backup also drive a main-process readiness flag kept
 * under stateLock.
 */
package com.valdanor.pinduoduo.arch.config.internal.trigger;

import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.ConfigEngine;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.UpdateManager;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABItem;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABWorker;
import com.valdanor.pinduoduo.arch.config.internal.ab.AbNewStore;
import com.valdanor.pinduoduo.arch.config.internal.ab.BackupAbFunction;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpPairs;
import com.valdanor.pinduoduo.arch.config.internal.abexp.AbExpStore;
import com.valdanor.pinduoduo.arch.config.internal.abexp.AbExpStoreCache;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.config.internal.pair.ExpCommonStore;
import com.valdanor.pinduoduo.arch.config.internal.report.GetValueReporter;
import com.valdanor.pinduoduo.arch.config.internal.util.Maps;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ContextTrigger implements ConfigEngine, ConfigEngine.ConfigStores {

    private static final String TAG = "PinRC.ContextTrigger";
    /**
     * Guards firstLaunchPending and mainProcessReady, which are written together in
     * updateMainProcessFlag and read in isMainProcessReady.
     */
    private final Object stateLock = new Object();
    private boolean firstLaunchPending = NullUnboxGuard.unboxBoolean(true);
    private boolean mainProcessReady = false;
    private final EventDispatcher eventDispatcher;
    private final Supplier<ExpCommonStore> pairStore;
    private final Supplier<BackupAbFunction> backupAbStore;
    private final Supplier<AbNewStore> abNewStoreSupplier;
    private final Supplier<AbExpStore> abExpNewStoreSupplier;
    private final Supplier<ABExpPairs> abExpPairs;
    private final Supplier<AbExpStoreCache> abExpStore;
    /**
     * Keys looked up in the pair store to decide whether the AB and experiment reads take the
     * upgraded path. They are read in the constructor and read again on demand while still empty.
     */
    private String abUpgradeFlag;
    private String expUpgradeFlag;


    /**
     * Wires the dispatcher, sets up the store suppliers and reads both flag keys from MUtils. It
     * then reports the wall-clock time all of this took under the context_trigger cost name.
     */
    ContextTrigger(EventDispatcher eventDispatcher) {
        long now = System.currentTimeMillis();
        this.eventDispatcher = eventDispatcher;
        this.pairStore = Functions.cache(new Supplier<ExpCommonStore>() {
            @Override
            public ExpCommonStore get() {
                return new ExpCommonStore();
            }
        });
        this.backupAbStore = Functions.cache(new Supplier<BackupAbFunction>() {
            @Override
            public BackupAbFunction get() {
                return new BackupAbFunction(Foundation.instance().app());
            }
        });
        abNewStoreSupplier = Functions.cache(new Supplier<AbNewStore>() {
            @Override
            public AbNewStore get() {
                return new AbNewStore();
            }
        });
        abExpNewStoreSupplier = Functions.cache(
                new Supplier<AbExpStore>() {
                    @Override
                    public AbExpStore get() {
                        return new AbExpStore();
                    }
                }
        );
        abExpPairs = Functions.cache(new Supplier<ABExpPairs>() {
            @Override
            public ABExpPairs get() {
                return new ABExpPairs();
            }
        });
        abExpStore = Functions.cache(
                new Supplier<AbExpStoreCache>() {
                    @Override
                    public AbExpStoreCache get() {
                        return new AbExpStoreCache();
                    }
                }
        );
        abUpgradeFlag = MUtils.getAppUpgradeFlagForAb();
        expUpgradeFlag = MUtils.getAppUpgradeFlagForExp();
        long cost = System.currentTimeMillis() - now;
        Logger.info(TAG, "ContextTrigger init cost time: " + cost);
        ReportUtils.reportCostTime("context_trigger", cost);
    }

    /**
     * Callbacks for subclasses; this class never calls them itself.
     */
    public abstract void onConfigUpdate(List<String> updated, Long version, String requestTag);

    public abstract void onKeyUpdate(String key);

    public abstract void onConfigCleared();

    /**
     * Returns the AB value as a Boolean supplier. If the pair store holds the string "true" under
     * abUpgradeFlag, the new store is used directly. Otherwise, when ABWorker's header version is
     * below the backup version, the backup value wins and the read is reported; a missing backup
     * value falls back to the new store. Example: header 5 and backup 7 read the backup, while
     * header 7 and backup 7 read the new store.
     */
    @Override
    public Supplier<Boolean> getAbSupplier(String key) {
        AbNewStore abNewStore = abNewStoreSupplier.get();
        // The flag key may have been empty at construction, so it is fetched again here before
        // use.
        if (TextUtils.isEmpty(abUpgradeFlag)) {
            abUpgradeFlag = MUtils.getAppUpgradeFlagForAb();
        }
        if(Objects.equals(pairStore.get().getString(abUpgradeFlag, ""), Boolean.TRUE.toString())){
            return toAbBooleanSupplier(key, abNewStore.getAbValue(key));
        }else{
            final long localAbVerAbVer = ABWorker.getHeaderVersion();
            final long backupAbVer = NullUnboxGuard.unboxLong(backupAbStore.get().getBackupABVer().get());
            if (localAbVerAbVer < backupAbVer) {
                // Readiness is updated only on the backup path, and before the backup is read.
                updateMainProcessFlag();
                Supplier<Boolean> supplier = backupAbStore.get().readAbValue(key);
                if (supplier == null) {
                    return toAbBooleanSupplier(key, abNewStore.getAbValue(key));
                }
                GetValueReporter.getReportGetAbValue().reportGetValue(key, supplier.get().toString(), false, true);
                return supplier;
            } else {
                return toAbBooleanSupplier(key, abNewStore.getAbValue(key));
            }
        }

    }

    /**
     * Makes the same store choice as getAbSupplier but returns the raw ABItem and does not report
     * the read. The new store's supplier is fetched up front so every branch can fall back to it.
     * Null means neither store has an item.
     */
    @Override
    public ABItem getAbItem(String key) {
        AbNewStore abNewStore = abNewStoreSupplier.get();
        if (TextUtils.isEmpty(abUpgradeFlag)) {
            abUpgradeFlag = MUtils.getAppUpgradeFlagForAb();
        }
        boolean upgradeAb = Objects.equals(pairStore.get().getString(abUpgradeFlag, ""), Boolean.TRUE.toString());
        Supplier<ABItem> abItemSupplier = abNewStore.getAbValue(key);
        if (upgradeAb) {
            return abItemSupplier != null ? abItemSupplier.get() : null;
        } else {
            final long localAbVerAbVer = ABWorker.getHeaderVersion();
            final long backupAbVer = NullUnboxGuard.unboxLong(backupAbStore.get().getBackupABVer().get());
            Logger.debug(TAG, "readAb localAbVerAbVer: %s; backupAbVer: %s", localAbVerAbVer, backupAbVer);
            if (localAbVerAbVer < backupAbVer) {
                updateMainProcessFlag();
                ABItem item = backupAbStore.get().readAbItem(key);
                if (item == null) {
                    return abItemSupplier != null ? abItemSupplier.get() : null;
                }
                return item;
            } else {
                return abItemSupplier != null ? abItemSupplier.get() : null;
            }
        }
    }

    /**
     * Turns an ABItem into a fixed Boolean supplier. No supplier or no item gives null. An
     * unhandled type, a type 2 item for another uid, or an exception gives a supplier that yields
     * null. Types 1 and 3 yield item.value, and type 0 always yields false.
     */
    private Supplier<Boolean> toAbBooleanSupplier(String key, final Supplier<ABItem> abItemSupplier) {
        if (abItemSupplier == null || abItemSupplier.get() == null) {
            return null;
        }
        Boolean finalBool = null;
        try {
            ABItem item = abItemSupplier.get();
            switch (item.type) {
                case 1:
                    finalBool = item.value;
                    break;
                case 3:
                    finalBool = item.value;
                    break;
                case 2:
                    // only valid for the uid the ab data belongs to
                    String customUid = RemoteConfig.getRcProvider().provideUid();
                    if (customUid != null && customUid.equals(ABWorker.getDataUid())) {
                        finalBool = item.value;
                    }
                    break;
                case 0:
                    finalBool = false;
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
            Logger.error(TAG, "checkAccount exception", t);
            Map<String, String> custom = new HashMap<>();
            SafeCollections.put(custom, "ab_key", key);
            SafeCollections.put(custom, "report_error", SafeCollections.getMessage(t));
            MReporter.reportError(ErrorCode.GetAbException.code, "getAbException", custom);
        }

        // The value is fixed at this point, so later store changes do not affect the returned
        // supplier.
        final Boolean captureFinalBool = finalBool;
        return new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return captureFinalBool;
            }
        };
    }

    /**
     * True only from the first backup-path AB read in the main process until the next such read.
     */
    public boolean isMainProcessReady() {
        synchronized (stateLock) {
            return mainProcessReady;
        }
    }

    /**
     * Only the main process changes the flags. The first call sets mainProcessReady to true and
     * clears firstLaunchPending; every later call sets mainProcessReady back to false. Example:
     * the first backup read gives true, and the second and later reads give false.
     */
    private void updateMainProcessFlag() {
        if (!MUtils.isMainProcess()) {
            return;
        }
        synchronized (stateLock) {
            if (firstLaunchPending) {
                firstLaunchPending = false;
                mainProcessReady = true;
            } else {
                mainProcessReady = false;
            }
        }

    }

    @Override
    public AbNewStore getAbNewStore() {
        return abNewStoreSupplier.get();
    }

    @Override
    public BackupAbFunction getBackupAB() {
        return backupAbStore.get();
    }

    @Override
    public AbExpStore getAbExpNewStore() {
        return abExpNewStoreSupplier.get();
    }

    @Override
    public final ABExpPairs getExpPairs() {
        return abExpPairs.get();
    }

    @Override
    public final ExpCommonStore getPairStore() {
        return pairStore.get();
    }

    @Override
    public final EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    @Override
    public final AbExpStoreCache getAbExpCache() {
        return abExpStore.get();
    }

    /**
     * Returns the experiment item or null. A missing, null or default wrapper gives null, and so
     * does any wrapper type other than 1. If the pair store's boolean under expUpgradeFlag is
     * true, the item is returned without filtering. Otherwise it must pass the app version range
     * in versionLimit and, when its dimension list includes "1", match the stored ROM version.
     */
    @Override
    public ABExpPairs.ABExpItem getExpItem(String key) {
        AbExpStore abExpNewStore = getAbExpNewStore();
        Supplier<ABExpPairs.ABExpItemWrapper> abExpItemWrapperSupplier = abExpNewStore.getAbValue(key);
        if (abExpItemWrapperSupplier == null) {
            return null;
        }
        ABExpPairs.ABExpItemWrapper abExpItemWrapper = abExpItemWrapperSupplier.get();
        if (abExpItemWrapper == null || abExpNewStore.isDefaultWrapper(abExpItemWrapper)) {
            return null;
        }
        if (abExpItemWrapper.type == 1) {
            if (TextUtils.isEmpty(expUpgradeFlag)) {
                expUpgradeFlag = MUtils.getAppUpgradeFlagForExp();
            }
            boolean upgradeExp = pairStore.get().getBoolean(expUpgradeFlag, false);
            ABExpPairs.ABExpItem abExpItem = abExpItemWrapper.abExpItem;
            if (upgradeExp) {
                return abExpItem;
            } else {
                String versionLimit = abExpItem.versionLimit;
                String dimension = abExpItem.dimension;
                // With neither a version limit nor a dimension set, no filtering applies.
                if (TextUtils.isEmpty(versionLimit)
                        && TextUtils.isEmpty(dimension)) {
                    return abExpItem;
                } else if (MUtils.matchesVersionRange(AppBuildConfig.getVersionName(), versionLimit)) {
                    if (TextUtils.isEmpty(dimension)) {
                        return abExpItem;
                    } else {
                        //不为空
                        String[] dimensions = SafeCollections.split(dimension, ",");
                        if(dimensions.length > 0){
                            // "1" marks the os version dimension
                            if (Arrays.asList(dimensions).contains("1")) {
                                String osVersion = Build.VERSION.RELEASE;
                                // A stored ROM version is read from MMKV under the prefixed
                                // ROM_VERSION key. When none is stored the item passes; otherwise
                                // the stored value must equal Build.VERSION.RELEASE exactly.
                                String dataOsVersion = Initializer.getMyMMKV().get("KEY_LOCAL_PROPERTY_PREFIX_MONICA" + UpdateManager.LocalProperty.ROM_VERSION.val, null);
                                if(!TextUtils.isEmpty(dataOsVersion)){
                                    if (TextUtils.equals(osVersion, dataOsVersion)) {
                                        return abExpItem;
                                    } else {
                                        Logger.warn(TAG, "get not meet osVersion exp, key is %s, value is %s", key, abExpItem);
                                        MReporter.reportErrorDetail(ErrorCode.NotMeetOsVerExp.code,
                                                "get not meet os ver exp",
                                                key,
                                                Maps.create("curOsVersion", osVersion)
                                                        .put("dataOsVersion", dataOsVersion)
                                                        .map());
                                        return null;
                                    }
                                }else {
                                    return abExpItem;
                                }
                            } else {
                                return abExpItem;
                            }
                        }else {
                            return abExpItem;
                        }
                    }
                } else {
                    Logger.warn(TAG, "get not meet app version exp, key is %s, value is %s", key, abExpItem);
                    MReporter.reportErrorDetail(ErrorCode.NotMeetAppVerExp.code,
                            "get not meet app ver exp",
                            key,
                            Maps.create("versionLimit", versionLimit)
                                    .map());
                    return null;
                }
            }

        } else {
            return null;
        }

    }

    /**
     * The engine is its own ConfigStores, so callers reaching the stores through this get the
     * getters above.
     */
    @Override
    public final ConfigStores getStores() {
        return this;
    }

}
