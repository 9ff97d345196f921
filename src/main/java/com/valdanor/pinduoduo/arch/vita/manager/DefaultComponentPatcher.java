/*
 * Applies diffs and extracts asset-packaged components for one component id, staging output in
 * {patchRootDir}/{compId} before promoting it. patchComponent hands the staging dir to the
 * ComponentManager. upgradeToUpgradingPool, and the new-dir branch of decompressAssetComp, instead
 * move staged files to {vitaDir}/{compId}/{version} and register them with the upgrading pool.
 * Each entry point takes a file-backed write lock named after the id's MD5, and the pool path
 * takes the file system's GC lock before it. Early returns release the locks taken so far, and
 * leftovers in a target dir are moved to trash before reuse.
 */
package com.valdanor.pinduoduo.arch.vita.manager;

import android.app.PddActivityThread;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.backup.BackupCallback;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fs.ComponentManager;
import com.valdanor.pinduoduo.arch.vita.fs.comp.ReadableVitaCompImpl;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VitaFileLock;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.module.ConfigMatcher;
import com.valdanor.pinduoduo.arch.vita.utils.AbTestUtils;
import com.valdanor.pinduoduo.arch.vita.utils.CheckResult;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.FileUtils;
import com.valdanor.pinduoduo.arch.vita.utils.NewDirCompUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils2;
import com.valdanor.pinduoduo.vita.patch.inner.DiffPatcher;
import com.valdanor.pinduoduo.vita.patch.md5.Md5Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DefaultComponentPatcher implements ComponentPatcher {
    private static final String ZIP_SUFFIX = ".zip";
    private static final String SEVEN_Z_SUFFIX = ".7z";
    private static final String BR_SUFFIX = ".br";
    private static final String MANIFEST_SUFFIX = ".manifest";
    private static final String COMPONENT_ASSET_DIR = "component";
    private static final String DEFAULT_VERSION = "0.0.0";
    private static final String LOG_TAG = "Vita.ComponentPatch";
    private static final String MSG_DIFF_MISSING = "diff file not exist";
    private static final String MSG_DIR_NAME_EMPTY = "remote dirName is empty";
    private static final String MSG_COPY_FAIL = "copy old file fail before patch";
    private static final String MSG_INVALID_DIFF_TYPE = "invalid diff type";
    private static final String MSG_UPGRADE_FAIL = "patch upgrade fail";
    private static final String MSG_POOL_UPGRADE_FAIL = "patch upgrade from upgrading pool fail";
    private static final String MSG_MOVE_FAIL = "move file from patch dir to real dir fail";

    private final String compId;
    /**
     * MD5 of compId, used to name the lock file {lockDir}/{md5}-patch.vlock so the file name has a
     * fixed form whatever characters compId contains.
     */
    private final String patchKey;
    private final File patchRootDir;
    /**
     * Write lock used by all three entry points; the two synchronized methods also serialize
     * within this instance, while upgradeToUpgradingPool relies on this lock and the GC lock
     * alone.
     */
    private final VitaFileLock patchLock;
    private final DiffPatcher patchEngine;
    private final File trashDir;
    private final ComponentManager componentManager;

    /**
     * Looks up the lock, diff engine and component manager from VitaContext once, so later calls
     * for this compId reuse the same instances.
     */
    public DefaultComponentPatcher(String compId, File patchRootDir) {
        this.compId = compId;
        this.patchKey = Md5Utils.md5(compId);
        this.patchRootDir = patchRootDir;
        this.patchLock = VitaFileLock.getInstance(new File(VitaContext.getLockFileDir(), this.patchKey + "-patch" + ".vlock"));
        this.trashDir = VitaContext.getVitaFileManager().getTrashDir();
        this.patchEngine = new DiffPatcher(VitaContext.getVitaCipher());
        this.componentManager = VitaContext.getModuleProvider().getComponentFileSystem().getComponentManager(compId);
    }

    @Override
    public synchronized boolean patchComponent(String diffDir, RemoteComponentInfo remoteComponentInfo, PatchCallback patchCallback) {
        // Waits up to 10000 ms for the patch lock, then takes the component manager lock whether
        // or not that succeeded, which is why the lock-failure branch releases the manager lock
        // too.
        boolean isLocked = this.patchLock.tryLockWriteTimeout("patchComponent", 10 * 1000L);
        this.componentManager.acquireLock("patchComponent");
        if (!isLocked) {
            Logger2.e(LOG_TAG, "lock fail when patch, stop patch");
            this.componentManager.releaseLock("patchComponent");
            return false;
        }

        File diffFileDir = new File(diffDir);
        // A missing path, or one whose File.length() is not positive, counts as no diff and ends
        // in onFailure with MSG_DIFF_MISSING.
        if (!SafeCollections.exists(diffFileDir) || diffFileDir.length() <= 0) {
            patchLock.unlockWrite("patchComponent");
            this.componentManager.releaseLock("patchComponent");
            patchCallback.onFailure(new Exception(MSG_DIFF_MISSING));
            return false;
        }

        // dirName is needed here only to build the fallback old-component path when there is no
        // local record.
        String dirName = remoteComponentInfo.dirName;
        if (TextUtils.isEmpty(dirName)) {
            Logger2.e(LOG_TAG, "[Stop Patch] dirName shouldn't be null.");
            patchLock.unlockWrite("patchComponent");
            this.componentManager.releaseLock("patchComponent");
            patchCallback.onFailure(new Exception(MSG_DIR_NAME_EMPTY));
            return false;
        }

        LocalComponentInfo patchComponentInfo = RemoteComponentInfo.toLocalComponentInfo(remoteComponentInfo);
        // If the remote version is not newer, both locks are released and true is returned without
        // any callback, treating the call as nothing to do.
        if (!isRemoteNewer(patchComponentInfo)) {
            Logger2.i(LOG_TAG, "local version is larger, stop patch");
            patchLock.unlockWrite("patchComponent");
            this.componentManager.releaseLock("patchComponent");
            return true;
        }

        LocalComponentInfo localComponentInfo = VitaContext.getModuleProvider().getLocalComponentRepo().getLocalComp(compId);
        // Patches against the installed copy under the component dir, or against
        // {componentDir}/{remote dirName} when nothing is installed; a local record with an empty
        // dirName makes getComponentDirPath return null, and that null is passed on to the engine.
        final String oldDirPath = localComponentInfo != null ? getComponentDirPath(localComponentInfo.dirName)
                : VitaContext.getComponentDir().getAbsolutePath() + File.separator + dirName;

        // 清理Patch目录下组件ID对应的文件夹
        String targetPatchDirAbsPath = patchRootDir + File.separator + compId;
        // Empties the staging dir so output from an earlier run cannot mix with this patch; any
        // leftover is reported as patchDirNotEmpty before being moved to trash.
        this.clearPatchDir(targetPatchDirAbsPath);

        // 通知patch开始
        patchCallback.onPatchStart(this.patchEngine);

        // Checked only after onPatchStart has fired, so a caller can see onPatchStart followed
        // directly by onFailure.
        final String diffType = remoteComponentInfo.diffType;
        if (TextUtils.isEmpty(diffType)) {
            Logger2.e(LOG_TAG, "diff type is empty");
            patchLock.unlockWrite("patchComponent");
            this.componentManager.releaseLock("patchComponent");
            patchCallback.onFailure(new Exception(MSG_INVALID_DIFF_TYPE));
            return false;
        }

        // Catches Throwable, including Errors raised by the engine, and wraps it in a
        // RuntimeException so onFailure always gets an Exception.
        try {
            // Only the exact strings "br" and "7z" pick those formats; any other non-empty
            // diffType goes to patchDefault.
            if ("br".equals(diffType)) {
                this.patchEngine.patchBr(oldDirPath, diffDir, targetPatchDirAbsPath,
                        remoteComponentInfo.securityLevel, remoteComponentInfo.securityKey);
            } else if ("7z".equals(diffType)) {
                this.patchEngine.patch7z(oldDirPath, diffDir, targetPatchDirAbsPath,
                        remoteComponentInfo.securityLevel, remoteComponentInfo.securityKey);
            } else {
                this.patchEngine.patchDefault(oldDirPath, diffDir, targetPatchDirAbsPath,
                        remoteComponentInfo.securityLevel, remoteComponentInfo.securityKey);
            }
            patchCallback.onPatched();
        } catch (Throwable tr) {
            Logger2.e(LOG_TAG, "patch exception", tr);
            patchLock.unlockWrite("patchComponent");
            this.componentManager.releaseLock("patchComponent");
            patchCallback.onFailure(new RuntimeException(tr));
            return false;
        }

        // 升级patch后的コンポーネント
        this.componentManager.releaseLock("patchComponent");
        // The manager lock was dropped just before this call while the patch lock stays held until
        // the outcome is known; on failure the CheckResult message is appended to
        // MSG_UPGRADE_FAIL.
        CheckResult checkResult = this.componentManager.upgradePatchComp(patchComponentInfo, targetPatchDirAbsPath);
        if (checkResult.success) {
            patchLock.unlockWrite("patchComponent");
            patchCallback.onSuccess();
            // The staging dir is moved to trash only on success; after a failed upgrade it stays
            // until the next run's clearPatchDir removes and reports it.
            this.cleanTempPatchFile(targetPatchDirAbsPath);
            return true;
        } else {
            patchLock.unlockWrite("patchComponent");
            patchCallback.onFailure(new Exception(MSG_UPGRADE_FAIL + ", " + checkResult.message));
            return false;
        }
    }

    @Override
    public boolean upgradeToUpgradingPool(String diffDir, boolean fromCurrentDir, RemoteComponentInfo remoteComponentInfo, PatchCallback patchCallback) {
        // 获取patch锁和gc锁，锁的顺序：必须先获取gc锁，再获取patch锁
        boolean canPatch = this.acquireGcLock("upgradeToUpgradingPool", 10 * 1000L);
        // acquireGcLock releases anything it took on failure, so this return needs no unlock and
        // sends no callback.
        if (!canPatch) {
            Logger2.e(LOG_TAG, "lock fail when upgrade using upgrading pool, stop patch");
            return false;
        }
        File diffFileDir = new File(diffDir);
        if (!SafeCollections.exists(diffFileDir) || diffFileDir.length() <= 0) {
            releaseGcLock("upgradeToUpgradingPool");
            patchCallback.onFailure(new Exception(MSG_DIFF_MISSING));
            return false;
        }

        LocalComponentInfo patchComponentInfo = RemoteComponentInfo.toLocalComponentInfo(remoteComponentInfo);
        // Same not-newer rule as patchComponent: release both locks and return true with no
        // callback.
        if (!isRemoteNewer(patchComponentInfo)) {
            Logger2.i(LOG_TAG, "local version is larger, stop patch");
            releaseGcLock("upgradeToUpgradingPool");
            return true;
        }

        // Each version gets its own directory; compId "foo" at version "2.1.0" gives dirName
        // foo/2.1.0 and target {vitaDir}/foo/2.1.0.
        patchComponentInfo.dirName = compId + File.separator + patchComponentInfo.version;
        patchComponentInfo.useNewDir = true;

        // {vitaDir}/{compId}/{version}
        final String dstDirPath = VitaContext.getVitaDir().getAbsolutePath() + File.separator + patchComponentInfo.dirName;
        LocalComponentInfo localComponentInfo = VitaContext.getModuleProvider().getLocalComponentRepo().getLocalComp(compId);

        String oldDirPath;
        // With no local record, oldDirPath is the same path as dstDirPath, which clearPatchDir has
        // just emptied.
        if (localComponentInfo == null) { // 没有老版本，清理目标目录
            this.clearPatchDir(dstDirPath);
            oldDirPath = VitaContext.getVitaDir().getAbsolutePath() + File.separator + patchComponentInfo.dirName;
        } else { // 先把老版本文件复制过来
            // New-dir installs are read from {vitaDir}/{dirName}, older ones from
            // {componentDir}/{dirName}.
            oldDirPath = localComponentInfo.useNewDir ? getVitaDirPath(localComponentInfo.dirName) : getComponentDirPath(localComponentInfo.dirName);

            this.clearPatchDir(dstDirPath);
            // 把老版本的文件拷贝到新的目录
            if (fromCurrentDir) {
                // Runs only when fromCurrentDir is set: the installed component's file list plus
                // {compId}.manifest is copied into the target; otherwise the target stays empty
                // after clearing.
                List<String> existFileList = new ReadableVitaCompImpl(localComponentInfo).listFiles();
                existFileList.add(compId + MANIFEST_SUFFIX);

                Logger2.i(LOG_TAG, "old version comp file size: %s", SafeCollections.size(existFileList));

                // A failed copy aborts before onPatchStart, releasing both locks and reporting
                // MSG_COPY_FAIL.
                boolean copyResult = FileUtils.copyFiles(existFileList, oldDirPath, dstDirPath);
                Logger2.i(LOG_TAG, "copy old version comp to new dir, result %s, compId %s", copyResult, compId);

                if (!copyResult) {
                    releaseGcLock("upgradeToUpgradingPool");
                    patchCallback.onFailure(new Exception(MSG_COPY_FAIL));
                    return false;
                }
            }

        }

        // 清理Patch目录下组件ID对应的文件夹
        String targetPatchDirAbsPath = patchRootDir + File.separator + compId;
        // The diff is still written to the shared staging dir first and moved into the versioned
        // target afterwards.
        this.clearPatchDir(targetPatchDirAbsPath);

        // 通知patch开始
        patchCallback.onPatchStart(this.patchEngine);

        // Like patchComponent, an empty diffType fails only after onPatchStart has already been
        // sent.
        final String diffType = remoteComponentInfo.diffType;
        if (TextUtils.isEmpty(diffType)) {
            Logger2.e(LOG_TAG, "diff type is empty");
            releaseGcLock("upgradeToUpgradingPool");
            patchCallback.onFailure(new Exception(MSG_INVALID_DIFF_TYPE));
            return false;
        }

        // Same format dispatch as patchComponent, but the old files come from oldDirPath chosen
        // above.
        try {
            if ("br".equals(diffType)) {
                this.patchEngine.patchBr(oldDirPath, diffDir, targetPatchDirAbsPath,
                        remoteComponentInfo.securityLevel, remoteComponentInfo.securityKey);
            } else if ("7z".equals(diffType)) {
                this.patchEngine.patch7z(oldDirPath, diffDir, targetPatchDirAbsPath,
                        remoteComponentInfo.securityLevel, remoteComponentInfo.securityKey);
            } else {
                this.patchEngine.patchDefault(oldDirPath, diffDir, targetPatchDirAbsPath,
                        remoteComponentInfo.securityLevel, remoteComponentInfo.securityKey);
            }
            patchCallback.onPatched();
        } catch (Throwable tr) {
            Logger2.e(LOG_TAG, "upgrade to upgrading pool exception", tr);
            releaseGcLock("upgradeToUpgradingPool");
            patchCallback.onFailure(new RuntimeException(tr));
            return false;
        }

        // Moving the staging dir into {vitaDir}/{compId}/{version} consumes it, so no
        // cleanTempPatchFile is needed on success.
        CheckResult moveResult = FileUtils.moveFile(targetPatchDirAbsPath, dstDirPath);
        if (!moveResult.success) {
            Logger2.e(LOG_TAG, "move file from patch dir to real dir fail, patch dir is %s, target dir is %s", targetPatchDirAbsPath, dstDirPath);
            releaseGcLock("upgradeToUpgradingPool");
            patchCallback.onFailure(new Exception(MSG_MOVE_FAIL + moveResult.message));
            return false;
        }
        // The component is registered with the upgrading pool first, then upgradeComp is asked to
        // promote that same LocalComponentInfo.
        VitaContext.getModuleProvider().getUpgradingPool().addUpgradingComp(compId, patchComponentInfo);
        // 升级patch后的コンポーネント
        CheckResult upgradeResult = VitaContext.getModuleProvider().getUpgradingPool().upgradeComp(patchComponentInfo);
        if (upgradeResult.success) {
            patchCallback.onSuccess();
        } else {
            releaseGcLock("upgradeToUpgradingPool");
            patchCallback.onFailure(new Exception(MSG_POOL_UPGRADE_FAIL + ", " + upgradeResult.message));
            return false;
        }
        // Both locks are held until the pool upgrade result is known and released on every path
        // out of the method.
        releaseGcLock("upgradeToUpgradingPool");
        return true;
    }

    @Override
    public synchronized boolean decompressAssetComp(LocalComponentInfo localComponentInfo, final BackupCallback backupCallback) {
        // Takes only the patch lock; failure returns false without touching backupCallback.
        boolean lockResult = this.patchLock.tryLockWriteTimeout("decompressAssetsComp", 10 * 1000L);
        if (!lockResult) {
            Logger2.e(LOG_TAG, "lock fail, stop decompress");
            return false;
        }

        ConfigMatcher matcher = VitaContext.getModuleProvider().getConfigMatcher();
        final String backupVersion = VitaContext.getVitaBackup().getVersion(compId);
        // The backup's version must exist and pass ConfigMatcher for this compId; otherwise error
        // 34 is reported with the version attached.
        if (null == backupVersion || !matcher.matchesPair(compId, backupVersion)) {
            Logger2.e(LOG_TAG, "backup comp version is not valid, compId: %s, version: %s", compId, backupVersion);
            VitaContext.getModuleProvider().getErrorTracker().report(compId, 34, "backup comp version invalid",
                    ConcurrentMapBuilder.of("compVer", backupVersion).build());
            patchLock.unlockWrite("decompressAssetsComp");
            return false;
        }

        // With forbid mode on, a forbidden component is rejected and reported under the same error
        // code 34.
        if (AbTestUtils.isForbidModeEnabled()
                && VitaContext.getModuleProvider().getForbidChecker().isForbidden(compId)) {
            Logger2.e(LOG_TAG, "backup comp hit forbid mode, compId: %s", compId);
            VitaContext.getModuleProvider().getErrorTracker().report(compId, 34, "backup comp hit forbid mode");
            patchLock.unlockWrite("decompressAssetsComp");
            return false;
        }

        // If the backup is not needed, nothing is extracted and the call counts as success.
        if (!VitaContext.getVitaBackup().needsUpdate(compId)) {
            Logger2.i(LOG_TAG, "local ver is newer than backup ver\uff0c compId: %s", compId);
            patchLock.unlockWrite("decompressAssetsComp");
            return true;
        }

        // 临时解压目录：{patchRootDir}/{compId}
        String finalPatchDir = patchRootDir.getAbsolutePath() + File.separator + compId;
        Logger2.i(LOG_TAG, "extractAssetCompToFile patchTempDir: %s", finalPatchDir);

        // 先清空目标目录
        this.clearPatchDir(finalPatchDir);
        // 解压-执行
        Extractor decompressExecutor = Extractor.EMPTY_EXTRACTOR;
        // reportStart is reached only after every check passes, so the earlier returns never
        // report start or fail.
        backupCallback.reportStart();
        try {
            String fileSuffix = "";
            // Lookup order is .br, .7z, .zip, then a plain folder named compId, and the first name
            // found under assets/component wins. If none is found, the empty extractor runs
            // on the bare compId path.
            if (this.isInAssets(compId + BR_SUFFIX)) {
                decompressExecutor = Extractor.BROTLI_ASSET_EXTRACTOR;
                fileSuffix = BR_SUFFIX;
            } else if (this.isInAssets(compId + SEVEN_Z_SUFFIX)) {
                decompressExecutor = Extractor.ASSET_EXTRACTOR;
                fileSuffix = SEVEN_Z_SUFFIX;
            } else if (this.isInAssets(compId + ZIP_SUFFIX)) {
                decompressExecutor = Extractor.ZIP_ASSET_EXTRACTOR;
                fileSuffix = ZIP_SUFFIX;
            } else if (this.isInAssets(compId)) {
                decompressExecutor = Extractor.DIR_EXTRACTOR;
                fileSuffix = "";
                Logger2.i(LOG_TAG, "flat assets comp:%s", compId);
            }

            long start = SystemClock.uptimeMillis();
            Logger2.i(LOG_TAG, "extractAssetCompToFile compKey: %s", compId);
            // The source path is relative to assets; compId "foo" found as foo.7z gives
            // "component/foo.7z", which ASSET_EXTRACTOR unpacks into the staging dir.
            decompressExecutor.extract(COMPONENT_ASSET_DIR + File.separator + compId + fileSuffix, finalPatchDir);
            Logger2.i(LOG_TAG, "extractAssetCompToFile finish compKey: %s, cost: %s", compId, SystemClock.uptimeMillis() - start);
        } catch (Exception e) {
            Logger2.e(LOG_TAG, "decompressAssetsToPatchDir err:%s", SafeCollections.getMessage(e));
            this.patchLock.unlockWrite("decompressAssetsComp");
            backupCallback.reportFail(SafeCollections.getMessage(e));
            return false;
        }

        // For new-dir components the caller's localComponentInfo is changed to dirName
        // {compId}/{version} with useNewDir set, then goes through the same move-and-pool steps as
        // upgradeToUpgradingPool.
        if (NewDirCompUtils.isNewDirComp(compId)) {
            localComponentInfo.dirName = compId + File.separator + localComponentInfo.version;
            localComponentInfo.useNewDir = true;
            String realCompDir = VitaContext.getVitaDir().getAbsolutePath() + File.separator + localComponentInfo.dirName;
            this.clearPatchDir(realCompDir);
            CheckResult moveResult = FileUtils.moveFile(finalPatchDir, realCompDir);
            if (!moveResult.success) {
                Logger2.e(LOG_TAG, "move file from patch dir to real dir fail, patch dir is %s, target dir is %s", finalPatchDir, realCompDir);
                patchLock.unlockWrite("decompressAssetsComp");
                backupCallback.reportFail("decompress asset comp fail, move file from patch dir to real dir fail. " + moveResult.message);
                return false;
            }
            VitaContext.getModuleProvider().getUpgradingPool().addUpgradingComp(compId, localComponentInfo);
            CheckResult upgradeResult = VitaContext.getModuleProvider().getUpgradingPool().upgradeComp(localComponentInfo);
            if (upgradeResult.success) {
                backupCallback.reportSuccess();
                patchLock.unlockWrite("decompressAssetsComp");
            } else {
                patchLock.unlockWrite("decompressAssetsComp");
                backupCallback.reportFail("decompress asset comp fail, upgradeFromUpgradingPool fail, " + upgradeResult.message);
                return false;
            }
        } else {
            // 尝试升级コンポーネント
            CheckResult upgradeResult = this.componentManager.upgradePatchComp(localComponentInfo, finalPatchDir);
            Logger2.i(LOG_TAG, "compId: %s, decompress assets upgrade result is %s", compId, upgradeResult.success);
            // Other components are upgraded in place by ComponentManager from the staging dir,
            // which is moved to trash only on success.
            if (upgradeResult.success) {
                patchLock.unlockWrite("decompressAssetsComp");
                backupCallback.reportSuccess();
                this.cleanTempPatchFile(finalPatchDir);
            } else {
                patchLock.unlockWrite("decompressAssetsComp");
                backupCallback.reportFail("decompress upgrade fail, " + upgradeResult.message);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false for null; otherwise compares the candidate version with the installed one
     * through VersionUtils2, using "0.0.0" when nothing is installed, so a first install of
     * "1.0.0" is compared against "0.0.0".
     */
    private boolean isRemoteNewer(LocalComponentInfo localComponentInfo) {
        if (localComponentInfo == null) {
            return false;
        }
        String oldVersion = this.getLocalVersion();
        Logger2.i(LOG_TAG, "compId: %s, version to be set is %s, local version is %s ",
                this.compId, localComponentInfo.version, oldVersion);
        return VersionUtils2.isNewerThan(localComponentInfo.version, oldVersion);
    }

    /**
     * Returns null for an empty dirName, so callers can receive a null old-dir path.
     */
    private String getComponentDirPath(String dirName) {
        if (TextUtils.isEmpty(dirName)) {
            Logger2.w(LOG_TAG, "getLocalComponentAbsPath dir is empty");
            return null;
        }

        return VitaContext.getComponentDir().getAbsolutePath() + File.separator + dirName;
    }

    /**
     * Same rule as getComponentDirPath, but rooted at the vita dir used by new-dir installs.
     */
    private String getVitaDirPath(String dirName) {
        if (TextUtils.isEmpty(dirName)) {
            Logger2.w(LOG_TAG, "getLocalComponentAbsPath dir is empty");
            return null;
        }

        return VitaContext.getVitaDir().getAbsolutePath() + File.separator + dirName;
    }

    private String getLocalVersion() {
        LocalComponentInfo localInfo = VitaContext.getModuleProvider().getLocalComponentRepo().getLocalComp(compId);
        if (localInfo == null) {
            return DEFAULT_VERSION;
        }
        return localInfo.version;
    }

    /**
     * Matches only top-level names under assets/component, by exact equality; a null listing or
     * IOException counts as absent, and each call lists the folder again.
     */
    private boolean isInAssets(String fileName) {
        try {
            String[] fileSet =
                    PddActivityThread.currentApplication().getApplicationContext().getAssets().list(COMPONENT_ASSET_DIR);

            if (null == fileSet) {
                return false;
            }

            for (String file : fileSet) {
                if (SafeCollections.equals(file, fileName)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            Logger2.e(LOG_TAG, "fail to verify asset file when decompress Assets component: ", e.getMessage());
            return false;
        }
    }

    /**
     * @param path 目录已存在时上报并移到回收目录
     */
    private void clearPatchDir(String path) {
        // An existing dir is reported as unexpected, then renamed into trash as
        // {name}_{currentMillis} so repeated moves of the same name do not collide; the rename
        // result is only logged before cleanUpInvalid runs.
        File targetDir = new File(path);
        if (!SafeCollections.exists(targetDir)) {
            return;
        }
        VitaContext.getErrorReporter().onCompUnexpected("patchDirNotEmpty", compId);
        File trash = VitaContext.getVitaFileManager().getTrashDir();
        boolean renameAndDeleteResult = targetDir.renameTo(new File(trash, targetDir.getName() + "_" + System.currentTimeMillis()));
        Logger2.i(LOG_TAG, "patchDir is not empty before patch, path is %s, patch file rename to trash %s", path, renameAndDeleteResult);
        VitaContext.getVitaFileManager().cleanUpInvalid();
    }

    private void cleanTempPatchFile(String tempPatchFileDir) {
        Logger2.i(LOG_TAG, "cleanTempPatchFile");
        // Same trash move as clearPatchDir but without the report, and a null or missing path is
        // simply skipped.
        if (null == tempPatchFileDir) {
            return;
        }
        File targetDir = new File(tempPatchFileDir);
        if (!SafeCollections.exists(targetDir)) {
            return;
        }
        File trash = VitaContext.getVitaFileManager().getTrashDir();
        boolean renameAndDeleteResult = targetDir.renameTo(new File(trash, targetDir.getName() + "_" + System.currentTimeMillis()));
        Logger2.i(LOG_TAG, "patch file rename to trash %s", renameAndDeleteResult);
        VitaContext.getVitaFileManager().cleanUpInvalid();

    }

    /**
     * Takes the GC lock first, then the patch lock with the time already spent subtracted: a 10000
     * ms budget where the GC lock took 3000 ms leaves 7000 ms for the patch lock. If the patch
     * lock fails, the GC lock is released so nothing stays held after a false return.
     */
    private boolean acquireGcLock(String className, long timeout) {
        long start = SystemClock.uptimeMillis();
        boolean gcLock = VitaContext.getModuleProvider().getComponentFileSystem().getGCLock().tryLockWriteTimeout(className, timeout);
        if (gcLock) {
            // 已经耗时的时间
            long alreadyCost = SystemClock.uptimeMillis() - start;
            boolean patchLock = this.patchLock.tryLockWriteTimeout(className, timeout - alreadyCost);
            if (patchLock) {
                return true;
            } else {
                VitaContext.getModuleProvider().getComponentFileSystem().getGCLock().unlockWrite(className); //拿到gcLock后补偿释放
                return false;
            }
        }
        return false;
    }

    /**
     * Releases both locks taken by acquireGcLock, so it belongs only on paths where that call
     * returned true.
     */
    private void releaseGcLock(String className) {
        VitaContext.getModuleProvider().getComponentFileSystem().getGCLock().unlockWrite(className);
        patchLock.unlockWrite(className);
    }
}
