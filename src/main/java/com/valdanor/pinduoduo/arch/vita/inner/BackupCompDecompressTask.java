/*
 * Puts one component's bundled backup copy in place, at most once per instance until an attempt
 * throws. copyStarted marks that an attempt has begun and finished marks that one completed
 * without throwing; both public entry points hold the same lock, so they never overlap.
 * DecompressTaskManager hands out instances per key and keeps reusing one until finished is true.
 * During the file work the key is added to the manager's blacklist and removed in a finally block.
 * Any Throwable resets copyStarted so a later call retries, and a failure event is reported;
 * otherwise a cost event is reported.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.CompIndexHelper;
import com.valdanor.pinduoduo.arch.vita.LocalCompRepository;
import com.valdanor.pinduoduo.arch.vita.backup.VitaBackupMonitorImpl;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class BackupCompDecompressTask {
    private static final String TAG = "Vita.BackupCompDecompressTask";
    /**
     * Cleared only when an attempt throws. Because callers serialize on lock, a second caller
     * waits for the first, then sees true and returns true without doing any work.
     */
    private final AtomicBoolean copyStarted = new AtomicBoolean(false);
    /**
     * Set after an attempt completes without throwing, whatever the install or copy result was.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    private final Object lock = new Object();

    public boolean getCurrentStatus() {
        return finished.get();
    }

    /**
     * Copies only when the on-disk version equals the component's version and backupType is 2. In
     * every other non-throwing case it just marks the task finished and reports the cost.
     */
    public boolean copyAssetsOnDemand(IVitaComponent vitaComponent) {
        synchronized (lock) {
            if (vitaComponent == null) {
                Logger2.warn(TAG, "copyAssetsDataOnDemand vitaComponent is null");
                return false;
            }
            String compKey = vitaComponent.uniqueName();
            if (TextUtils.isEmpty(compKey)) {
                Logger2.warn(TAG, "copyAssetsDataOnDemand compKey is empty");
                return false;
            }

            if (copyStarted.get()) {
                Logger2.info(TAG, "copyAssetsDataOnDemand getTask compKey: %s", compKey);
                return true;
            }
            // Always succeeds here, since the lock is held and copyStarted was just read as false.
            copyStarted.compareAndSet(false, true);
            try {
                long curTime = System.currentTimeMillis();
                LocalCompRepository fileManager = VitaContext.getVitaFileManager();
                String absCompDir = VitaContext.getVitaFileManager().resolveCompPath(compKey);
                if (VitaUtils.isSameVersion(absCompDir, vitaComponent.version()) && vitaComponent.backupType() == 2) {
                    Logger2.info(TAG, "copyAssetsDataOnDemand need copy : %s", compKey);
                    // The key is blacklisted while files and the stored record change, and is
                    // removed once the record is saved or the copy fails.
                    VitaContext.getVitaManager().addBlacklistComps(compKey);
                    try {
                        fileManager.isCompVersionMatched("component" + File.separator + compKey,
                                VitaContext.getDirForComponent(compKey).getAbsolutePath() + File.separator + vitaComponent.dirName());

                        // The stored record is built from the component and saved before the
                        // blacklist entry is removed.
                        VitaContext.getModuleProvider().getLocalComponentRepo().addLocalComp(LocalComponentInfo.fromVitaComponent(vitaComponent));
                    } finally {
                        VitaContext.getVitaManager().removeBlacklistComps(compKey);
                    }
                    // The index is upgraded only on the copy branch, after the blacklist entry has
                    // been removed.
                    CompIndexHelper.getInstance().upgradeCompIndex(vitaComponent.dirName(), compKey, vitaComponent.version());
                }
                finished.set(true);

                long time = System.currentTimeMillis() - curTime;
                // The cost is reported on both branches, including when no copy was needed and the
                // time is close to zero.
                DecompressTaskManager.reportDecompressCost(compKey, time, vitaComponent.backupType()); //上报copy时间
                Logger2.info(TAG, "copyAssetsDataOnDemand cost time: %d", time);
                return true;

            } catch (Throwable e) {
                Logger2.error(TAG, "copyAssetsDataOnDemand exception", e);
                // Reset so the next call on this same task instance attempts the work again.
                copyStarted.set(false);
                DecompressTaskManager.reportDecompressFailure(compKey, SafeCollections.getMessage(e), vitaComponent.backupType());
                return false;
            }
        }
    }

    /**
     * Returns the install result when extraction runs, true when extraction is skipped or an
     * earlier attempt already started, and false on an invalid component or a thrown error.
     */
    public boolean applyAssetComps(IVitaComponent backupComp, String name) {
        synchronized (lock) {
            if (backupComp == null || TextUtils.isEmpty(backupComp.uniqueName())) {
                Logger2.warn(TAG, "applyAssetComps backupComp is null");
                return false;
            }

            String compKey = backupComp.uniqueName();
            if (!copyStarted.get()) {
                copyStarted.compareAndSet(false, true);
                // stays true when extraction is skipped
                boolean result = true;
                try {
                    String absCompDir = VitaContext.getVitaFileManager().resolveCompPath(compKey);
                    boolean isCompAvailable = VitaContext.getVitaFileManager().isCompAvailable(backupComp);
                    // Extraction is skipped only when the component is available and its on-disk
                    // version differs. Not available gives true; available with the same version
                    // gives true; available with a different version gives false.
                    boolean needExtract = !(isCompAvailable && !VitaUtils.isSameVersion(absCompDir, backupComp.version()));
                    Logger2.info(TAG, "applyAssetComps needExtract: %b compkey: %s", needExtract, compKey);
                    if (needExtract) {
                        long curTime = System.currentTimeMillis();

                        VitaContext.getVitaManager().addBlacklistComps(compKey);
                        boolean extracted = VitaContext.getVitaBackup().install(backupComp, new VitaBackupMonitorImpl(compKey, name));
                        Logger2.info(TAG, "applyAssetComps result: %b", extracted);
                        long time = System.currentTimeMillis() - curTime;
                        DecompressTaskManager.reportDecompressCost(compKey, time, backupComp.backupType());
                        // The index upgrade below runs even when install returned false.
                        result = extracted;
                        CompIndexHelper.getInstance().upgradeCompIndex(backupComp.dirName(), compKey, backupComp.version());
                    }
                    // Marked finished even when install returned false, so later callers get true
                    // from the else branch.
                    finished.set(true);
                    return result;
                } catch (Throwable e) {
                    Logger2.error(TAG, "applyAssetComps exception", e);
                    copyStarted.set(false);
                    DecompressTaskManager.reportDecompressFailure(compKey, SafeCollections.getMessage(e), backupComp.backupType());
                    return false;
                } finally {
                    // Runs on every path through the try, including when extraction was skipped
                    // and the key was never blacklisted.
                    VitaContext.getVitaManager().removeBlacklistComps(compKey);
                }
            } else {
                Logger2.info(TAG, "copyAssetsDataOnDemand getTask compKey: %s", compKey);
                return true;
            }

        }
    }

}
