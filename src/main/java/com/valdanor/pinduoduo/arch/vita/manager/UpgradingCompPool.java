/*
 * Keeps a persistent pool of components staged for upgrade, stored as JSON in an MMKV store keyed
 * by the caller's pattern. upgradeComp promotes an entry into the local component list after an
 * md5 check of its files. A listener on the local component repo clears the pool entry after each
 * successful add, update, replace or removal; for new-layout components it also deletes the stale
 * directory and reports the mode. migrateLocalComps copies selected old-layout components into
 * uniqueName/version directories, stages them here and sends them through upgradeComp.
 * processUpgradingComps retries whatever is still staged.
 */
package com.valdanor.pinduoduo.arch.vita.manager;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.fs.comp.VitaComp;
import com.valdanor.pinduoduo.arch.vita.fs.localcomp.LocalComponentRepo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.arch.vita.utils.CheckResult;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.FileUtils;
import com.valdanor.pinduoduo.arch.vita.utils.GsonUtil2;
import com.valdanor.pinduoduo.arch.vita.utils.Md5CheckerReader;
import com.valdanor.pinduoduo.arch.vita.utils.NewDirCompUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils2;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.storage.StorageUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpgradingCompPool implements UpgradingPool {
    private static final String TAG = "Vita.UpgradingCompPool";
    /**
     * MMKV persists to disk, so staged entries survive process restarts and can be retried by
     * processUpgradingComps.
     */
    private final IVitaMMKV upgradingStore = VitaContext.getVitaProvider().provideMmkv("vita-upgrading-comp-pool", true, null);

    private static final String RESULT_SUCC = "succ";
    private static final String RESULT_FAIL = "fail";

    /**
     * Reported as failType: lock when the component cannot be loaded, copy when a file copy fails,
     * check when upgradeComp fails.
     */
    private static final String STAGE_COPY = "copy";
    private static final String STAGE_CHECK = "check";
    private static final String STAGE_LOCK = "lock";

    private UpgradeReporter reporter;

    /**
     * Each callback ignores failed operations and clears the pool entry first, so a completed
     * change is not retried from the pool.
     */
    private final LocalComponentRepo.ComponentListener compListener = new LocalComponentRepo.ComponentListener() {
        @Override
        public void onComponentAdded(LocalComponentInfo info, boolean success) {
            if (!success) {
                return;
            }

            String compId = info.getCompId();
            removeUpgradingComp(compId);

            // Adds in the old layout are neither reported nor cleaned up.
            if (!info.useNewDir) {
                return;
            }
            // A fresh install has no previous version, so "0" is reported as the old version.
            reporter.reportUpdate(info.uniqueName, UpgradeReporter.UpgradeMode.NULL_TO_NEW, "0", info.version);
        }

        @Override
        public void onComponentUpdated(LocalComponentInfo oldCompInfo, LocalComponentInfo newCompInfo, boolean success) {
            if (!success) {
                return;
            }
            removeUpgradingComp(newCompInfo.getCompId());

            // With both sides in the old layout there is nothing in the new layout to clean and
            // nothing to report.
            if (!oldCompInfo.useNewDir && !newCompInfo.useNewDir) {
                return;
            }
            // Checked before any report, so blacklisted components skip both reporting and
            // deletion in all three remaining cases.
            if (NewDirCompUtils.isCleanBlacklisted(newCompInfo.getCompId())) {
                Logger2.info(TAG, "hit clean blacklist, skip delete files, compId: %s", newCompInfo.getCompId());
                return;
            }
            // New to old: the previous version's directory sits under the Vita dir and is cleared
            // directly.
            if (oldCompInfo.useNewDir && !newCompInfo.useNewDir) {
                Logger2.info(TAG, "onCompUpgrade, newToOld, delete old component file, old compId: %s, dir: %s", oldCompInfo.uniqueName, oldCompInfo.dirName);

                reporter.reportUpdate(newCompInfo.uniqueName, UpgradeReporter.UpgradeMode.NEW_TO_OLD, oldCompInfo.version, newCompInfo.version);
                File dirFile = new File(VitaContext.getVitaDir() + File.separator + oldCompInfo.dirName);
                StorageUtils.clearDir(dirFile, "com.valdanor.pinduoduo.arch.vita.patch.DefaultUpgradingCompPool");
                return;
            }
            // Old to new: the previous files are in the old layout, so they are removed through
            // the file manager's deleteCompDir instead of clearDir.
            if (!oldCompInfo.useNewDir && newCompInfo.useNewDir) {
                Logger2.info(TAG, "onCompUpgrade, oldToNew, delete old component file, old compId: %s, dir: %s", oldCompInfo.uniqueName, oldCompInfo.dirName);
                reporter.reportUpdate(newCompInfo.uniqueName, UpgradeReporter.UpgradeMode.OLD_TO_NEW, oldCompInfo.version, newCompInfo.version);
                VitaContext.getVitaFileManager().deleteCompDir(oldCompInfo.dirName);
                return;
            }
            // Both new: the directory named by the old info is cleared after reporting.
            reporter.reportUpdate(newCompInfo.uniqueName, UpgradeReporter.UpgradeMode.NEW_TO_NEW, oldCompInfo.version, newCompInfo.version);
            // component file in new dir
            File dirFile = new File(VitaContext.getVitaDir() + File.separator + oldCompInfo.dirName);
            StorageUtils.clearDir(dirFile, "com.valdanor.pinduoduo.arch.vita.patch.DefaultUpgradingCompPool");
            Logger2.info(TAG, "onCompUpgrade, newToNew, delete old dir %s", dirFile.getAbsolutePath());
        }

        @Override
        public void onComponentReplaced(LocalComponentInfo oldCompInfo, LocalComponentInfo newCompInfo, boolean success) {
            if (!success) {
                return;
            }
            removeUpgradingComp(newCompInfo.getCompId());

            // A replace reports nothing and skips the blacklist check; only a new-layout old
            // directory is cleared.
            if (!oldCompInfo.useNewDir) {
                return;
            }

            File dirFile = new File(VitaContext.getVitaDir() + File.separator + oldCompInfo.dirName);
            StorageUtils.clearDir(dirFile, "com.valdanor.pinduoduo.arch.vita.patch.DefaultUpgradingCompPool");
            Logger2.info(TAG, "onCompDowngrade, delete old dir %s", dirFile.getAbsolutePath());
        }

        @Override
        public void onComponentRemoved(LocalComponentInfo info, boolean success) {
            if (!success) {
                return;
            }

            String compId = info.getCompId();
            removeUpgradingComp(compId);

            // Only new-layout directories are cleared here; old-layout files are left alone.
            if (!info.useNewDir) {
                return;
            }
            File dirFile = new File(VitaContext.getVitaDir() + File.separator + info.dirName);

            // 删除新目录下面的组件文件
            StorageUtils.clearDir(dirFile, "com.valdanor.pinduoduo.arch.vita.patch.DefaultUpgradingCompPool");
            Logger2.info(TAG, "onCompRemove, delete dir %s", dirFile.getAbsolutePath());
        }
    };

    /**
     * Registering the listener makes pool cleanup follow every change the repo reports for as long
     * as this pool exists.
     */
    public UpgradingCompPool() {
        VitaContext.getModuleProvider().getLocalComponentRepo().addListener(compListener);
        reporter = new VitaUpgradeReporter();
    }

    @Override
    public void addUpgradingComp(String pattern, LocalComponentInfo compInfo) {
        // An empty pattern is ignored. A second add with the same pattern overwrites the stored
        // JSON, so only the latest info is kept.
        if (TextUtils.isEmpty(pattern)) {
            return;
        }
        upgradingStore.putString(pattern, GsonUtil2.toJson(compInfo));
        Logger2.info(TAG, "addUpgradingComp: %s", compInfo);
    }


    @Override
    public void removeUpgradingComp(String pattern) {
        if (TextUtils.isEmpty(pattern)) {
            return;
        }
        upgradingStore.remove(pattern);
        Logger2.info(TAG, "removeUpgradingComp: %s", pattern);
    }

    /**
     * 判断某个组件的版本是否需要升级：
     * 1. 如果升级池中不存在该组件，则不需要升级；如果本地组件列表中不存在该组件，则需要升级。
     * 2. 如果新版本和本地版本相同，则不需要升级。
     * 3. 如果新版本高于本地版本，则需要升级，反之不需要升级。
     *
     * @param pattern    uniqueName
     * @param newVersion 新版本的版本号
     */
    @Override
    public boolean isUpgradeAvailable(String pattern, String newVersion) {
        // A staged entry with no local counterpart counts as available. Otherwise the staged
        // version must be strictly newer: staged 1.2 against local 1.2 gives false.
        if (TextUtils.isEmpty(pattern) || TextUtils.isEmpty(newVersion)) {
            return false;
        }

        LocalComponentInfo upgradingComp = getUpgradingComp(pattern);
        if (upgradingComp == null) {
            return false;
        }

        LocalComponentInfo localComp = VitaContext.getModuleProvider().getLocalComponentRepo().getLocalComp(pattern);
        if (localComp == null) {
            return true;
        }
        return VersionUtils2.isNewerThan(upgradingComp.version, localComp.version);
    }

    /**
     * 根据uniqueName获取记录的本地升级目录信息
     *
     * @param pattern 组件标识
     * @return 本地升级目录中组件信息
     */
    @Override
    public LocalComponentInfo getUpgradingComp(String pattern) {
        if (TextUtils.isEmpty(pattern)) {
            return null;
        }

        // Decodes the JSON written by addUpgradingComp back into a LocalComponentInfo.
        String json = upgradingStore.getString(pattern);
        return GsonUtil2.fromJson(json, LocalComponentInfo.class);
    }

    @Override
    public List<LocalComponentInfo> getAllUpgradingComp() {
        // Returns null rather than an empty list when the store has no keys. Entries that decode
        // to null are dropped from the result.
        String[] keys = upgradingStore.getAllKeys();
        if (keys == null || keys.length == 0) {
            return null;
        }

        List<LocalComponentInfo> upgradingComps = new ArrayList<>();
        for (String key : keys) {
            LocalComponentInfo comp = getUpgradingComp(key);
            if (comp != null) {
                upgradingComps.add(comp);
            }
        }
        Logger2.info(TAG, "getAllUpgradingComp, size is %s", SafeCollections.size(upgradingComps));
        return upgradingComps;
    }

    @Override
    public void processUpgradingComps() {
        List<LocalComponentInfo> upgradingComps = getAllUpgradingComp();
        if (upgradingComps == null || SafeCollections.size(upgradingComps) == 0) {
            return;
        }

        Logger2.info(TAG, "process upgrading comp, size is %s", SafeCollections.size(upgradingComps));
        Iterator iterator = SafeCollections.iterator(upgradingComps);
        while (iterator.hasNext()) {
            LocalComponentInfo info = (LocalComponentInfo) iterator.next();
            // Failures are only logged; this loop never removes an entry, so a failed one stays
            // staged for the next call.
            boolean ret = upgradeComp(info).success;
            Logger2.info(TAG, "process upgrading comp ret %s, compId is %s, version is %s", ret, info.getCompId(), info.version);
        }
    }

    /**
     * 根据LocalComponentInfo进行insert或update操作，用来更新本地组件列表，内部会进行md5校验
     * 建议调用时使用同步锁，避免多个线程同时调用，导致并发问题
     *
     * @param compInfo 组件信息
     * @return 升级结果
     */
    @Override
    public CheckResult upgradeComp(LocalComponentInfo compInfo) {
        String compId = compInfo.getCompId();

        String vitaDir = VitaContext.getVitaDir().getAbsolutePath();
        String compDir = vitaDir + File.separator + compInfo.dirName;
        // use absolute files dir first, if it is empty, use comp dir
        String compFileDirName = !TextUtils.isEmpty(compInfo.getAbsFilesDir()) ? compInfo.getAbsFilesDir() : compDir;

        File compFileDir = new File(compFileDirName);
        Logger2.info(TAG, "compFileDir is %s", compFileDir.getAbsolutePath());
        // Creates the directory if it is missing, so the md5 check runs against an existing
        // directory.
        if (!SafeCollections.exists(compFileDir)) {
            compFileDir.mkdirs();
        }

        // 对升级目录的文件进行md5 check
        Md5Checker md5Checker = Md5CheckerReader.read(new File(new File(VitaContext.getVitaDir(), compInfo.dirName), compId + ".md5checker").getAbsolutePath());
        if (md5Checker == null) {
            Logger2.error(TAG, "compId: %s, md5 checker is null", compInfo.uniqueName);
            return CheckResult.of(false, "md5 checker is null");
        }

        Pair<Boolean, String> checkRes = md5Checker.validateMd5(compFileDir);
        Logger2.info(TAG, "compId: %s, md5 check result is %s", compId, checkRes.first);

        // A failed check is sent to the error reporter with the checker's message and returned as
        // a failure, and the local list is left untouched.
        if (!NullUnboxGuard.unboxBoolean(checkRes.first)) {
            Logger2.error(TAG, "md5 check exception");
            Map<String, String> extra = ConcurrentMapBuilder
                    .of("errMsg", checkRes.second)
                    .build();
            VitaContext.getErrorReporter().onCompUnexpected("upgradeFromUpgradingPoolMd5CheckFail", compId, extra);
            return CheckResult.of(false, "md5 check failed, " + checkRes.second);
        }

        // The fixed message travels with the result whatever the boolean is, so it only means
        // something when the upgrade returned false.
        return CheckResult.of(VitaContext.getModuleProvider().getComponentFileSystem().getComponentManager(compId).upgradeLocalCompInfo(compInfo), "upgradeLocalCompInfo failed");
    }

    // 修复locallist中洗房数据
    @Override
    public void migrateLocalComps() {
        Logger2.info(TAG, "begin do migrate");
        long startTime = System.currentTimeMillis();
        Collection<LocalComponentInfo> localComponentInfoList = VitaContext.getModuleProvider().getLocalComponentRepo().getAllLocalComps();
        if (localComponentInfoList.isEmpty()) {
            Logger2.info(TAG, "do migrate, localComponentInfoList is empty");
            return;
        }

        Set<LocalComponentInfo> shouldMigrate = new HashSet<>();

        int oldDirCompSum = 0;
        // Counts old-layout components and selects those NewDirCompUtils marks for migration; the
        // set removes duplicate infos.
        for (LocalComponentInfo localComp : localComponentInfoList) {
            if (localComp.useNewDir) continue;
            oldDirCompSum++;
            if (NewDirCompUtils.isMigrateComp(localComp.uniqueName)) {
                shouldMigrate.add(localComp);
            }
        }

        // Sent even when nothing is selected. Example: 10 local components, 4 in the old layout, 1
        // selected gives 10, 4, 1.
        reporter.reportMigrateSummary(localComponentInfoList.size(), oldDirCompSum, shouldMigrate.size());

        if (shouldMigrate.isEmpty()) {
            Logger2.info(TAG, "do migrate, shouldMigrate is empty");
            return;
        }

        Logger2.info(TAG, "do migrate comp size: %s", shouldMigrate.size());
        // Components are migrated one after another on the calling thread. The end log runs after
        // each one and shows the time elapsed since migration began.
        for (LocalComponentInfo localComp : shouldMigrate) {
            if (localComp == null) continue;
            migrateComp(localComp);
            long endTime = System.currentTimeMillis();
            Logger2.info(TAG, "end do migrate, migrate comp size is %s, cost time %s ms", shouldMigrate.size(), (endTime - startTime));
        }
    }

    // 迁移单个组件
    private void migrateComp(LocalComponentInfo localComp) {
        // curLocalComp is the object whose dirName and useNewDir are changed below and then
        // staged.
        LocalComponentInfo curLocalComp = LocalComponentInfo.copyLocalComponentInfo(localComp);
        Logger2.info(TAG, "begin new migrate comp: %s", curLocalComp.uniqueName);
        // The loaded component is held until release(). A null result is reported as a lock
        // failure, and every later exit path releases it.
        VitaComp vitaComp = VitaManager.get().loadCompSync(curLocalComp.getCompId());
        if (vitaComp == null) {
            Logger2.info(TAG, "end migrate comp, vitaComp is null, compId: %s", curLocalComp.uniqueName);
            reporter.reportMigrateResult(curLocalComp.uniqueName, UpgradingCompPool.RESULT_FAIL, curLocalComp.version, UpgradingCompPool.STAGE_LOCK, "lock_failed");
            return;
        }
        // Scan-debug components are skipped without a migrate result report.
        if (vitaComp.isScanDebug()) {
            Logger2.info(TAG, "end migrate comp, skip scan debugger comp, compId: %s", curLocalComp.uniqueName);
            vitaComp.release();
            return;
        }
        if (curLocalComp.useNewDir) {
            Logger2.warn(TAG, "end migrate comp, comp has use new dir, skip migrate, compId: %s", curLocalComp.uniqueName);
            vitaComp.release();
            return;
        }
        List<String> fileAbsPartNames = vitaComp.listFiles();
        // For these packages the file list is replaced with an empty one, so only the manifest and
        // md5checker below are copied.
        if (VitaUtils.isV64OrV7aPackage(curLocalComp.uniqueName)) {
            fileAbsPartNames = new ArrayList<>();
        }

        fileAbsPartNames.add(vitaComp.getCompId() + ".manifest");
        fileAbsPartNames.add(vitaComp.getCompId() + ".md5checker");

        final String oldDirName = curLocalComp.dirName;
        // Example: uniqueName foo and version 1.2 give foo/1.2 as the new directory under the Vita
        // dir.
        String newDirName = curLocalComp.uniqueName + File.separator + curLocalComp.version;

        // A leftover target directory from an earlier attempt is moved aside first, so the copy
        // starts from an empty directory.
        moveDirToTrash(newDirName);

        boolean copyRet = true;
        Iterator iterator = SafeCollections.iterator(fileAbsPartNames);
        while (iterator.hasNext()) {
            String fileName = (String) iterator.next();
            // Sources are read from the component dir and targets written under the Vita dir.
            String oldPath = VitaContext.getComponentDir() + File.separator + curLocalComp.dirName + File.separator + fileName;
            String newPath = VitaContext.getVitaDir() + File.separator + newDirName + File.separator + fileName;
            final File oldFile = new File(oldPath);
            final File newFile = new File(newPath);
            // Stops at the first failed copy; files already copied stay in the new directory.
            if (!FileUtils.copyFile(oldFile, newFile).success) {
                copyRet = false;
                Logger2.error(TAG, "end migrate comp, fail to copy file, compId: %s, file name: %s", vitaComp.getCompId(), fileName);
                break;
            }
        }

        // Released before staging, since the files are now copied.
        vitaComp.release();

        if (!copyRet) {
            Logger2.error(TAG, "end migrate comp, fail to copy file, compId is %s", curLocalComp.uniqueName);
            reporter.reportMigrateResult(curLocalComp.uniqueName, UpgradingCompPool.RESULT_FAIL, curLocalComp.version, UpgradingCompPool.STAGE_COPY, "copy_failed");
            return;
        }

        // Switches the info to the new layout and stages it before upgrading. If upgradeComp
        // fails, the entry stays in the pool for processUpgradingComps to retry.
        curLocalComp.dirName = newDirName;
        curLocalComp.useNewDir = true;

        this.addUpgradingComp(curLocalComp.uniqueName, curLocalComp);

        CheckResult ret = upgradeComp(curLocalComp);

        if (!ret.success) {
            Logger2.error(TAG, "end migrate comp, fail to upgrade from upgrading pool, compId is %s", curLocalComp.uniqueName);
            reporter.reportMigrateResult(curLocalComp.uniqueName, UpgradingCompPool.RESULT_FAIL, curLocalComp.version, UpgradingCompPool.STAGE_CHECK, ret.message);
            return;
        }

        // 执行到这里说明修复 success 了
        this.removeUpgradingComp(curLocalComp.uniqueName);
        reporter.reportMigrateResult(curLocalComp.uniqueName, UpgradingCompPool.RESULT_SUCC, curLocalComp.version, "", "");
        Logger2.info(TAG, "end migrate comp: %s, result: success", curLocalComp.uniqueName);
        // Blacklisted components keep their old-layout files after a successful migration.
        if (NewDirCompUtils.isCleanBlacklisted(curLocalComp.uniqueName)) {
            Logger2.info(TAG, "hit clean blacklist, skip delete files after migrate, compId: %s", curLocalComp.uniqueName);
            return;
        }
        // delete old comp files
        HandlerBuilder.shareHandler(ThreadBiz.BS).post("VitaManager#delayVitaGc", new Runnable() {
            @Override
            public void run() {
                Logger2.info(TAG, "do migrate asyn, delete old component file, old comp dir %s", oldDirName);
                VitaContext.getVitaFileManager().deleteCompDir(oldDirName);
            }
        });
    }

    /**
     * Moves an existing directory into the trash under its name plus a millisecond timestamp, so
     * repeated moves do not clash. A failed rename is only logged, and trash cleanup runs
     * afterwards.
     */
    private void moveDirToTrash(String dirName) {
        File dstDirFile = new File(VitaContext.getVitaDir() + File.separator + dirName);
        if (!SafeCollections.exists(dstDirFile)) {
            return;
        }
        // move this dir to trash
        File trashDir = VitaContext.getVitaFileManager().getTrashDir();
        File dstFileInTrash = new File(trashDir, dstDirFile.getName() + "_" + System.currentTimeMillis());
        boolean renamed = dstDirFile.renameTo(dstFileInTrash);
        Logger2.info(TAG, "dir is not empty before migrate, dir is %s, file rename to trash %s", dirName, renamed);
        // clean up the trash
        VitaContext.getVitaFileManager().cleanUpInvalid();
    }

}
