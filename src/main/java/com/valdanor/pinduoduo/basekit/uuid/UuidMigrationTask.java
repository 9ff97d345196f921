/*
 * Holds one device UUID per process and keeps it consistent across three stores: a multi-process
 * startup MMKV entry as the primary copy, a legacy SharedPreferences file, and DeviceConfig. In
 * the main or titan process, construction resolves the value in this order: the stored new UUID,
 * then the legacy copies (migrated into the primary store), then a fresh UUID generated under a
 * cross-process file lock. getUuid returns the cached field and re-reads the stores when it is
 * empty, with a one-time fallback generation. Failures and odd states are sent to the event
 * tracker under module 30303.
 */
package com.valdanor.pinduoduo.basekit.uuid;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.build.ProcessState;
import com.melvetor.android.common.util.IoUtils;
import com.melvetor.android.common.util.ProcessUtil;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.config.DeviceConfig;
import com.valdanor.pinduoduo.env.AppEnv;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;
import com.valdanor.pinduoduo.mmkv.config.ConfigType;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class UuidMigrationTask {
    private String uuid;
    /**
     * Guards the getUuid fallback so initUuidAlone runs at most once per instance, even under
     * concurrent calls.
     */
    private final AtomicBoolean uuidFallbackStarted = new AtomicBoolean(false);
    /**
     * Codes already reported. The list serves as its own lock and is copied as a snapshot in
     * reportError.
     */
    private final List<Integer> trackedCodes = new ArrayList<>();
    private final SharedPreferences utSharedPrefs = NewBaseApplication.getContext().getSharedPreferences("ut_sp", Context.MODE_PRIVATE);
    private final MmkvSharedPreferences utConfig = MmkvFactory.open("ut", true);
    /**
     * Primary store. Its migration_task_new_uuid key is read first on every path and is written
     * whenever a UUID is migrated or generated.
     */
    private final MmkvSharedPreferences startupConfig = MmkvFactory.openFromSource(ConfigType.Startup, "multi_process_cold_start_config", true);

    /**
     * Other processes skip resolution and leave uuid null, so their first getUuid call reads from
     * the stores instead.
     */
    private UuidMigrationTask() {
        if (ProcessState.isMainProcess()) {
            initUuid();
        } else if (ProcessState.isTitanProcess()) {
            initUuid();
        }
    }

    /**
     * The holder class is initialized on the first call, so the constructor and its storage work
     * run lazily and once, and concurrent first callers share one instance.
     */
    public static UuidMigrationTask getInstance() {
        return SingletonHolder.instance;
    }

    private void initUuid() {
        String newUuid = startupConfig.getRawString("migration_task_new_uuid");
        Logger2.info("Pdd.MigrationTask", "init new uuid: " + newUuid);
        if (!TextUtils.isEmpty(newUuid)) {
            uuid = newUuid;
        } else {
            String oldUuid = this.getOldUuid();
            Logger2.info("Pdd.MigrationTask", "init old uuid: " + oldUuid);
            if (!TextUtils.isEmpty(oldUuid)) {
                Logger2.info("Pdd.MigrationTask", "has old uuid, init mmkv only");
                // Migrates the legacy UUID into the primary store and sets a compatibility flag,
                // leaving the legacy stores unchanged.
                this.startupConfig.putString("migration_task_new_uuid", oldUuid);
                this.startupConfig.putBoolean("migration_task_mark_compatible", true);
                this.uuid = oldUuid;
            } else {
                boolean success = false;
                FileOutputStream fileOutputStream = null;
                try {
                    // the file lock keeps several processes from generating a uuid at the same time
                    File lockFile = new File(NewBaseApplication.getContext().getFilesDir(), "uuid_lock");
                    // tryLock does not block. It returns null if another process holds the lock,
                    // in which case success stays false and nothing is generated here.
                    fileOutputStream = new FileOutputStream(lockFile.getAbsoluteFile());
                    FileLock fileLock = fileOutputStream.getChannel().tryLock();
                    if (fileLock != null) {
                        // Reads again under the lock because another process may have written a
                        // UUID between the first read and getting the lock. Generating without
                        // this check could produce two different UUIDs.
                        newUuid = this.startupConfig.getRawString("migration_task_new_uuid");
                        if (!TextUtils.isEmpty(newUuid)) {
                            success = true;
                            this.uuid = newUuid;
                            Logger2.info("Pdd.MigrationTask", "has new uuid when get lock");
                        } else {
                            Logger2.info("Pdd.MigrationTask", "no new uuid, try init");
                            // generateUuid saves to all three stores before the lock is released.
                            newUuid = this.generateUuid();
                            success = true;
                        }
                    }
                } catch (Throwable e) {
                    Logger2.errorWithCause("Pdd.MigrationTask", "get file lock failed", e);
                    String errorMessage = SafeCollections.getMessage(e);
                    this.reportError(300004, errorMessage != null ? errorMessage : "null");
                    if (TextUtils.isEmpty(newUuid)) {
                        // When locking throws, generation falls back to initUuidAlone without the
                        // lock, and that method decides per process whether to generate.
                        newUuid = this.initUuidAlone();
                    }
                } finally {
                    // Closing the stream closes its channel, which releases the file lock.
                    IoUtils.closeQuietly(fileOutputStream);
                }
                if (!success) {
                    this.reportError(300001, "lock init conflict");
                    Logger2.error("Pdd.MigrationTask", "lock init, skip");
                }
                // If another process held the lock, newUuid is still the empty or null value read
                // at the start. In that case uuid stays empty and getUuid retries from the stores
                // later.
                this.uuid = newUuid;
            }
        }
    }

    private String generateUuid() {
        // The install token is reused as the UUID when present; otherwise a random version-4 UUID
        // string is used.
        String installToken = AppEnv.getInstallToken();
        if (TextUtils.isEmpty(installToken)) {
            installToken = UUID.randomUUID().toString();
        }
        Logger2.info("Pdd.MigrationTask", "generate new uuid: " + installToken);
        this.saveUuid(installToken);
        return installToken;
    }

    private String initUuidAlone() {
        String newUuid = startupConfig.getRawString("migration_task_new_uuid");
        if (!TextUtils.isEmpty(newUuid)) {
            return newUuid;
        }
        Logger2.info("Pdd.MigrationTask", "init uuid alone");
        Application app = PddActivityThread.currentApplication();
        // In the titan process a UUID is generated only when the main process is not running. If
        // the main process is running, an empty string is returned.
        if (ProcessState.isTitanProcess()) {
            boolean mainAlive = ProcessUtil.isProcessAlive(app, AppBuildConfig.packageNameAlt);
            if (!mainAlive) {
                Logger2.info("Pdd.MigrationTask", "init uuid alone when main process is not alive");
                reportError(300005, "init uuid when main process is not alive");
                return generateUuid();
            }
        } else if (ProcessState.isMainProcess()) {
            boolean titanAlive = ProcessUtil.isProcessAlive(app, AppBuildConfig.packageNameAlt + ":titan");
            Logger2.info("Pdd.MigrationTask", "init uuid alone in main process");
            reportError(300005, "init uuid, titan alive: " + titanAlive);
            return generateUuid();
        }
        return "";
    }

    private String getOldUuid() {
        String oldUuid = this.getUuidFromOld();
        if (!TextUtils.isEmpty(oldUuid)) {
            return oldUuid;
        } else {
            // When no legacy UUID exists, action7 is set to 1 in the ut store before the empty
            // string is returned.
            this.utConfig.putInt("action7", 1).apply();
            Logger2.infoFormat("Pdd.MigrationTask", "end old uuid: %s", oldUuid);
            return oldUuid;
        }
    }

    private String getUuidFromOld() {
        // Legacy lookup order is ut_sp first, then DeviceConfig. The result is never null; an
        // empty string means nothing was found.
        String oldUuid = SafeCollections.getString(this.utSharedPrefs, "new_uuid", "");
        Logger2.infoFormat("Pdd.MigrationTask", "old uuid from ut_sp: %s", oldUuid);
        if (!TextUtils.isEmpty(oldUuid)) {
            // Finding the UUID in ut_sp sends an event with code 40002 carrying the stored last
            // and current app versions.
            this.reportAppVersion("MigrationTask#getUuidFromOld");
            return oldUuid;
        } else {
            oldUuid = DeviceConfig.getInstance().getDeviceUuid();
            Logger2.infoFormat("Pdd.MigrationTask", "old uuid from baseKitPrefs: %s", oldUuid);
            return !TextUtils.isEmpty(oldUuid) ? oldUuid : "";
        }
    }

    private void saveUuid(String uuid) {
        Logger2.infoFormat("Pdd.MigrationTask", "update uuid: %s", uuid);
        // Updates the field and all three stores. The SharedPreferences write uses apply, so it is
        // committed to disk asynchronously.
        this.uuid = uuid;
        this.startupConfig.putString("migration_task_new_uuid", uuid);
        this.utSharedPrefs.edit().putString("new_uuid", uuid).apply();
        DeviceConfig.getInstance().setDeviceUuid(uuid);
    }

    public String getUuid() {
        // Each call tries the cached field, then the primary store, then the legacy stores, then a
        // single fallback generation. The first non-empty value is cached in the field.
        if (!TextUtils.isEmpty(this.uuid)) {
            return this.uuid;
        } else {
            String newUuid = this.startupConfig.getRawString("migration_task_new_uuid");
            if (!TextUtils.isEmpty(newUuid)) {
                this.uuid = newUuid;
                Logger2.infoFormat("Pdd.MigrationTask", "get 2 uuid, %s", newUuid);
                return newUuid;
            } else {
                newUuid = this.getUuidFromOld();
                if (!TextUtils.isEmpty(newUuid)) {
                    this.uuid = newUuid;
                    Logger2.infoFormat("Pdd.MigrationTask", "get 3 uuid, %s", newUuid);
                    return newUuid;
                } else {
                    this.reportError(300002, "lock init conflict");
                    Logger2.error("Pdd.MigrationTask", "no uuid, strange!");
                    // compareAndSet lets only the first caller that reaches this point try
                    // initUuidAlone. Any later call that finds no stored UUID returns null.
                    if (this.uuidFallbackStarted.compareAndSet(false, true)) {
                        String uuid = this.initUuidAlone();
                        if (!TextUtils.isEmpty(uuid)) {
                            this.uuid = uuid;
                            return uuid;
                        }
                    }

                    return null;
                }
            }
        }
    }

    private void reportError(int code, String errorMsg) {
        String tracked;
        synchronized (this.trackedCodes) {
            // The snapshot is taken before the code is added, so has_track lists only earlier
            // codes. For example, the first 300002 sends [] and a second 300002 sends [300002],
            // and the code is never added twice.
            tracked = new ArrayList<>(this.trackedCodes).toString();
            if (!this.trackedCodes.contains(code)) {
                this.trackedCodes.add(code);
            }
        }
        EventTracker.getInstance().module(30303).errorCode(code).errorMsg(errorMsg).payload("has_track", tracked).track();
    }

    private void reportAppVersion(String errorMsg) {
        String savedLastAppVersion = this.utConfig.getRawString("key_last_app_version");
        String savedNowAppVersion = this.utConfig.getRawString("key_now_app_version");
        EventTracker.getInstance().module(30303).errorCode(40002).errorMsg(errorMsg).payload("saved_last_app_version", savedLastAppVersion).payload("saved_now_app_version", savedNowAppVersion).track();
    }

    private static class SingletonHolder {
        private static final UuidMigrationTask instance = new UuidMigrationTask();
    }
}
