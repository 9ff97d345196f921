/*
 * Supplies built-in fallback AB values, as Boolean suppliers or as ABItem objects, taken from the
 * generated BackupAbMap. The map comes from a loader wrapped in Functions.cache, which picks the
 * production or the test table. As a side effect, that loader also fills the static uid and
 * mall-id key sets, so readAbValue and readAbItem fetch the map before consulting those sets. A
 * second supplier, also wrapped in Functions.cache, yields the matching built-in version.
 */
package com.valdanor.pinduoduo.arch.config.internal.ab;

import android.app.Application;
import android.os.Looper;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeUnboxing;
import com.valdanor.pinduoduo.aop_defensor.SafeUtils;
import com.valdanor.pinduoduo.apt.ab.BackupAbMap;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Function;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class BackupAbFunction implements Function<String, Supplier<Boolean>> {
    private static final String TAG_BACKUP = "PinRC.BackupABFunction";
    private static Supplier<Boolean> alwaysTrue;

    /**
     * Starts empty and is replaced only when the backup map loads with entries. It is static, so a
     * load by any instance replaces it for all of them.
     */
    private static Set<String> uidAbKeys = new HashSet<>();

    private static Set<String> mallIdAbKeys = new HashSet<>();
    private static final int DEFAULT_TYPE = 2;
    /**
     * Shared by readAbValue and readAbItem. Only the first reads are logged, since getAndIncrement
     * returns 0 through 10 for the first eleven calls.
     */
    private final AtomicInteger callCount = new AtomicInteger(0);

    private Supplier<Map<String, Boolean>> backupValueMap = Functions.cache(
            new Supplier<Map<String, Boolean>>() {
                @Override
                public Map<String, Boolean> get() {
                    alwaysTrue = new Supplier<Boolean>() {
                        @Override
                        public Boolean get() {
                            return true;
                        }
                    };
                    long start = System.currentTimeMillis();
                    try {
                        Map<String, Boolean> backupMap;
                        boolean isProd = Foundation.instance().environment().isProd();
                        if (isProd) {
                            backupMap = BackupAbMap.getAbMap();
                        } else {
                            backupMap = BackupAbMap.getTestAbMap();
                        }
                        // An empty map is treated like a failure: the key sets keep their previous
                        // contents and the empty map is returned below.
                        if (!backupMap.isEmpty()) {
                            if (isProd) {
                                uidAbKeys = BackupAbMap.getUidAbKeys();
                                mallIdAbKeys = BackupAbMap.getMallIdAbKeys();
                            } else {
                                uidAbKeys = BackupAbMap.getTestUidAbKeys();
                                mallIdAbKeys = BackupAbMap.getTestMallIdAbKeys();
                            }
                            long costTime = System.currentTimeMillis() - start;
                            Logger.info(TAG_BACKUP, "backup ab get from map: " + costTime + " size: " + backupMap.size() + " uidTypeSet size: " + uidAbKeys.size());
                            ReportUtils.reportCostTime("ab-buildin-new", costTime);
                            return backupMap;
                        }
                    } catch (Throwable t) {
                        Logger.error(TAG_BACKUP, "BackupABFunction supplier exception ", t);
                        MReporter.report(ErrorCode.BackupParseError.code, "BackupABFunction parse failed " + SafeUtils.getMessage(t));
                    }
                    // Reached on an empty map or on any exception, so callers always get a
                    // non-null map and their lookups then yield null.
                    return Collections.emptyMap();
                }
            }
    );

    public BackupAbFunction(Application application) {

    }

    @Override
    public Supplier<Boolean> apply(String input) {
        return readAbValue(input);
    }


    /**
     * Chooses the online version in production and the test version otherwise, logging the cost
     * and reporting it as "ab-ver-parse".
     */
    private Supplier<Long> backupVersion = Functions.cache(
            new Supplier<Long>() {
                @Override
                public Long get() {
                    long start = System.currentTimeMillis();
                    boolean isProd = Foundation.instance().environment().isProd();
                    long version;
                    if (isProd) {
                        version = BackupAbMap.getOnlineVersion();
                    } else {
                        version = BackupAbMap.getTestVersion();
                    }
                    long costTime = System.currentTimeMillis() - start;
                    Logger.info(TAG_BACKUP, "BackupABVer cost time: " + costTime);
                    ReportUtils.reportCostTime("ab-ver-parse", costTime);
                    return version;
                }
            }
    );

    public Supplier<Long> getBackupABVer() {
        return backupVersion;
    }

    public Supplier<Boolean> readAbValue(String abKey) {
        if (callCount.getAndIncrement() <= 10) {
            Logger.info(TAG_BACKUP, "Read ab: %s. isMainThread: %s", abKey, Looper.getMainLooper() == Looper.myLooper());
        }
        // Fetching the map runs the loader that fills uidAbKeys, so the uid check below must stay
        // after this call.
        Boolean value = SafeUtils.getOrNull(backupValueMap.get(), abKey);

        // uid-scoped keys have no backup value while no user is known
        if (uidAbKeys.contains(abKey)) {
            // A key present in the map still gets no backup while the uid is empty. For example, a
            // uid-scoped key mapped to true, read with uid "", returns null.
            String uid = RemoteConfig.getRcProvider().provideUid();
            if (TextUtils.isEmpty(uid)) {
                return null;
            }
        }

        // null means no backup is available, either because the key is absent from the map or
        // because it was withheld above.
        if (value != null) {
            return Functions.just(value);
        } else {
            return null;
        }
    }

    public ABItem readAbItem(String abKey) {
        if (callCount.getAndIncrement() <= 10) {
            Logger.info(TAG_BACKUP, "Read ab: %s. isMainThread: %s", abKey, Looper.getMainLooper() == Looper.myLooper());
        }
        Boolean value = SafeUtils.getOrNull(backupValueMap.get(), abKey);
        // DEFAULT_TYPE is always overwritten by one of the branches below. A key in both sets gets
        // type 2 because the uid check comes first, and a key in neither set gets 1.
        int type = DEFAULT_TYPE;
        if (uidAbKeys.contains(abKey)) {
            type = 2;
        } else if (mallIdAbKeys.contains(abKey)) {
            type = 3;
        } else {
            type = 1;
        }
        // Unlike readAbValue, an empty uid does not hide the value here.
        if (value != null) {
            ABItem abItem = new ABItem();
            abItem.value = SafeUnboxing.unbox(value);
            abItem.type = type;
            return abItem;
        } else {
            return null;
        }
    }

    /**
     * Goes through the same loader as the two read methods.
     */
    public Map<String, Boolean> getBackupValueMap() {
        return backupValueMap.get();
    }

    /**
     * Returns the static set directly without fetching the map, so before any map read it is still
     * the initial empty set.
     */
    public Set<String> getBackupUidSet() {
        return uidAbKeys;
    }
}
