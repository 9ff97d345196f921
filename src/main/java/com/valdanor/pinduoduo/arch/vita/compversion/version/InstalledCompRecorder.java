/*
 * Performs a one-time migration that writes an "install" version record into the version table for
 * each locally installed component. Completion is stored as a boolean in MMKV and cached in
 * compInsertFlag. The snapshot of local components is taken in the constructor only while that
 * flag is false. scheduleMigration posts migrate with a 10-second delay, and other code may call
 * migrate directly. The synchronized method, the file write lock and a second flag check together
 * keep the inserts from running twice.
 */
package com.valdanor.pinduoduo.arch.vita.compversion.version;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.arch.vita.database.VitaDatabaseProvider;
import com.valdanor.pinduoduo.arch.vita.database.version.VitaVersionInfo;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VitaFileLock;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstalledCompRecorder {
    private static final String logTag = "Vita.InstalledCompRecorder";
    private final IVitaMMKV mmkv = VitaContext.getModuleProvider().getMmkv();
    private final VitaDatabaseProvider database;
    private final VitaFileLock migrationLock = VitaFileLock
            .getInstance(new File(VitaContext.getLockFileDir(), "installed_comp_record.vlock"));
    /**
     * Null when the flag was already set at construction. migrate only reads it after finding the
     * flag unset, and a cached true never reverts, so it is non-null whenever it is iterated.
     */
    Collection<LocalComponentInfo> localComps;
    private Boolean compInsertFlag;

    public InstalledCompRecorder(VitaDatabaseProvider database) {
        this.database = database;
        if (!isMigrated()) {
            localComps = VitaContext.getModuleProvider().getLocalComponentRepo().getAllLocalComps();
        }
    }

    public void scheduleMigration() {
        if (!isMigrated()) {
            HandlerBuilder.shareHandler(ThreadBiz.BS)
                    .postDelayed("InstalledCompRecorder#delayCheckMigration", this::migrate, 10000L);
        }
    }

    private boolean isMigrated() {
        // A cached true is trusted without reading MMKV. A false or missing value is read again on
        // each call, so a flag written elsewhere is seen on the next check.
        if (compInsertFlag == null || !NullUnboxGuard.unboxBoolean(compInsertFlag)) {
            compInsertFlag = mmkv.getBoolean("vita_version_is_comp_insert", false);
        }
        return NullUnboxGuard.unboxBoolean(compInsertFlag);
    }

    private void markMigrated() {
        compInsertFlag = true;
        mmkv.putBoolean("vita_version_is_comp_insert", true);
    }

    public synchronized void migrate() {
        if (isMigrated()) {
            return;
        }
        // If the lock is not obtained within 10000 ms, the call returns without migrating. The
        // flag stays unset, so a later call tries again.
        if (migrationLock.tryLockWriteTimeout("migration", 10000L)) {
            try {
                // double check
                if (!isMigrated()) {
                    Logger.info(logTag, "do migration");
                    List<VitaVersionInfo> installRecords = new ArrayList<>();
                    for (LocalComponentInfo localComp : localComps) {
                        VitaVersionInfo version = new VitaVersionInfo(localComp, "install");
                        installRecords.add(version);
                    }
                    database.safelyVersionDao().insertAll(installRecords);
                    // The flag is set only after insertAll returns. An exception therefore leaves
                    // it unset, and the next call repeats the migration.
                    markMigrated();
                    Logger.info(logTag, "migration complete");
                }
            } catch (Exception e) {
                // Failures are logged and reported to the error tracker rather than rethrown, so
                // callers continue even when the migration fails. The finally block releases the
                // lock in both cases.
                Logger.error(logTag, SafeFormatUtils.safeFormat("on catch exception in %s", "migration"), e);
                Map<String, String> param = new HashMap<>();
                SafeCollections.put(param, "exception", e.toString());
                VitaContext.getErrorTracker().track(37, "migration", param);
            } finally {
                migrationLock.unlockWrite("migration");
            }
        }
    }
}
