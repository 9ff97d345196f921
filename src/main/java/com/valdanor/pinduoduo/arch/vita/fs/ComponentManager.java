/*
 * Manages the on-disk copy of one component, keyed by compId: it hands out read-locked views after
 * integrity checks, uninstalls the component or a version of it, copies its files to a custom
 * directory and back, and installs patch upgrades. Every operation goes through one per-component
 * VitaFileLock, whose file is named after the MD5 of compId, and some operations also take the
 * shared GC lock held by ComponentFileSystem, always GC lock first. Write paths take the lock with
 * a timeout and unlock it on each early return. Integrity checks use a Md5Checker read from a
 * "<compId>.md5checker" file in the component directory, cached per version.
 */
package com.valdanor.pinduoduo.arch.vita.fs;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.arch.vita.LocalCompRepository;
import com.valdanor.pinduoduo.arch.vita.callback.IFileCopier;
import com.valdanor.pinduoduo.arch.vita.fs.comp.CompReadErrorMonitor;
import com.valdanor.pinduoduo.arch.vita.fs.comp.ComponentReadListener;
import com.valdanor.pinduoduo.arch.vita.fs.comp.DirectoryVitaComp;
import com.valdanor.pinduoduo.arch.vita.fs.comp.ReadableVitaCompImpl;
import com.valdanor.pinduoduo.arch.vita.fs.comp.ReadableVitaCompWithLock;
import com.valdanor.pinduoduo.arch.vita.fs.comp.ReleasableComp;
import com.valdanor.pinduoduo.arch.vita.fs.executor.FsOperationExecutor;
import com.valdanor.pinduoduo.arch.vita.fs.localcomp.LocalComponentRepo;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VitaFileLock;
import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.module.ConfigMatcher;
import com.valdanor.pinduoduo.arch.vita.module.ErrorTracker;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.CheckResult;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.FileUtils;
import com.valdanor.pinduoduo.arch.vita.utils.Md5CheckerReader;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils2;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.storage.StorageUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.util.EmptyCheck;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;
import com.valdanor.pinduoduo.vita.patch.md5.Md5Utils;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no component data itself; local state is the lock identity and a cache of checkers, while
 * registry and file work is delegated to localInfoStore, compFileOps and VitaContext services.
 */
public class ComponentManager {
    public static final String TAG = "Vita.ComponentManager";
    /**
     * 通过长度判断文件完整性
     */
    public static final int VALIDATE_FILE_LENGTH = 0;
    /**
     * 通过md5值判断文件完整性
     */
    public static final int VALIDATE_MD5 = 1;
    /**
     * Lock key for moveComponent; it is public, so other code can use the same key string when it
     * locks the same fileLock.
     */
    public static final String MOVE_COMP_LOCK_KEY = "moveComp";
    private static final String MOVE_COMP_BACK_LOCK_KEY = "moveCompBack";

    private static final String MD5_CHECKER_SUFFIX = ".md5checker";

    /**
     * Cache keyed by the version string passed to getMd5Checker; only non-null checkers are
     * stored, so a missing checker file is looked up again on every call.
     */
    private final Map<String, Md5Checker> md5Checkers = new HashMap<>();
    /**
     * Background handler used only to schedule and cancel the unreleased-component timeout report.
     */
    private final PddHandler workHandler = HandlerBuilder.getWorkHandler(ThreadBiz.BS);

    /**
     * Supplies the GC lock that is shared across components, taken together with fileLock in the
     * *Gc* methods.
     */
    private final ComponentFileSystem gcLockHost;
    private final LocalComponentRepo localInfoStore;
    private final LocalCompRepository compFileOps;

    private final String compId;
    private final String lockFileName;
    private final VitaFileLock fileLock;
    private final ConfigMatcher versionControl;
    private final boolean allowInvalidComp;
    private final ErrorTracker statsReporter;

    /**
     * Marks int parameters meant to hold VALIDATE_FILE_LENGTH or VALIDATE_MD5; with SOURCE
     * retention and an empty body, nothing checks the value at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface READ_VALIDATE_TYPE {

    }

    /**
     * Package-private constructor; the lock file path is derived from the MD5 of compId, so each
     * component id maps to one .vlock file in the shared lock directory.
     */
    ComponentManager(ComponentFileSystem gcLockHost, LocalComponentRepo localInfoStore, LocalCompRepository compFileOps, String compId, boolean allowInvalidComp, ErrorTracker statsReporter) {
        this.gcLockHost = gcLockHost;
        this.localInfoStore = localInfoStore;
        this.compFileOps = compFileOps;
        this.compId = compId;
        this.lockFileName = Md5Utils.md5(compId);
        this.fileLock = VitaFileLock.getInstance(new File(VitaContext.getLockFileDir(), lockFileName + ".vlock"));
        this.versionControl = VitaContext.getModuleProvider().getConfigMatcher();
        this.allowInvalidComp = allowInvalidComp;
        this.statsReporter = statsReporter;
    }

    /**
     * 获取加读锁的组件，读取过程通过回调通知
     */
    public DirectoryVitaComp getReadableComponent(ComponentReadListener listener, @READ_VALIDATE_TYPE int validateType, boolean checkVersion, boolean uninstallOnFail) {
        // Returns either null, with the read lock already released, or a ReadableVitaCompWithLock,
        // with the read lock still held. This method has no unlock on the returning path.
        listener.onReadBegin(compId);
        // Only reports a read on the main thread; it does not throw, so the method continues and
        // may block on the lock there.
        checkNotMainThread(compId);

        // Runs before the read lock is taken, so a newer backup can be unpacked first. The result
        // is passed to the listener as isUpdated.
        boolean isUpdated = restoreFromBackup(compId);

        // 获取读锁
        long lockStartTime = SystemClock.uptimeMillis();
        // Blocks with no timeout, unlike the write paths, which give up after 2000 ms.
        fileLock.lockRead("getReadableComponent");
        long lockEndTime = SystemClock.uptimeMillis();

        // 检查本地组件是否存在？若本地不存在，即便 uninstallOnFail 为 true 也不应该进行删除
        LocalComponentInfo localInfo = VitaContext.getVitaFileManager().getLocalCompInfo(compId);
        // Each early return below must release the read lock itself, because the caller gets null
        // and has nothing to release.
        if (localInfo == null) {// 本地组件未安装
            fileLock.unlockRead("getReadableComponent");
            return null;
        }

        // 校验当前app版本是否匹配
        if (!localInfo.isHitAppVersion()) {
            // The app-version check runs whether or not checkVersion is set; checkVersion only
            // changes the reported type, "bizRead" versus "patrol".
            Logger2.warn(TAG, "local comp not meet app version: %s, minAppVersion %s, maxAppVersion %s",
                    localInfo, localInfo.minAppVersion, localInfo.maxAppVersion);
            Map<String, String> extra = ConcurrentMapBuilder.<String>of("maxAppVersion", localInfo.maxAppVersion)
                    .put("minAppVersion", localInfo.minAppVersion)
                    .put("compVersion", localInfo.version)
                    .put("type", checkVersion ? "bizRead" : "patrol").build();
            statsReporter.track(compId, 47, "comp not meet app version when read", extra);
            // Unlocks before uninstallCompVersion, which asks for the write lock on the same
            // fileLock with a 2000 ms timeout.
            fileLock.unlockRead("getReadableComponent");
            uninstallCompVersion(localInfo.version);
            return null;
        }

        // version check
        if (checkVersion && !versionControl.matchesPair(localInfo.uniqueName, localInfo.version)) {
            Logger2.warn(TAG, "getReadableComponent, compId: %s, version: %s not valid by version control", localInfo.uniqueName, localInfo.version);
            fileLock.unlockRead("getReadableComponent");
            if (VitaContext.getVitaProvider().uninstallWhenInvalid()) {
                Logger2.info(TAG, "comp ver not valid, uninstall comp: %s", compId);
                VitaContext.getVitaManager().uninstallComp(compId);
            }
            return null;
        }

        // 监控拿锁的耗时。
        listener.onReadLocalCompExist(compId, localInfo.version, isUpdated, lockEndTime - lockStartTime);

        // The checker is built from the current local directory, so this may fall back to reading
        // the .md5checker file.
        Md5Checker md5Checker = getMd5Checker(localInfo.version);
        ReadableVitaCompWithLock readableComp = new ReadableVitaCompWithLock(this, localInfo, md5Checker);

        // A missing checker is treated as a failed read, and the component is uninstalled only
        // when uninstallOnFail is set.
        if (md5Checker == null) {
            CompReadErrorMonitor.reportReadValidateFail(compId, "md5Checker is null");
            listener.onReadValidateFail(compId, readableComp, "md5Checker is null");
            fileLock.unlockRead("getReadableComponent");
            if (uninstallOnFail) {
                statsReporter.track(compId, 32);
                uninstallComp();
            }
            return null;
        } else {
            readableComp.setMd5Checker(md5Checker);
        }

        // md5 validate
        Pair<Boolean, String> validateResult;
        // VALIDATE_MD5 hashes the files, and any other value, including VALIDATE_FILE_LENGTH, only
        // compares lengths.
        if (validateType == VALIDATE_MD5) {
            validateResult = md5Checker.validateMd5(readableComp.getFilesDir());
        } else {
            validateResult = md5Checker.validateFileLength(readableComp.getFilesDir());
        }

        Logger2.verbose(TAG, "compId: %s, read validate result: %s, validate type: %s", compId, validateResult.first, validateType);
        // NullUnboxGuard turns a null first value into false, so a result with no verdict counts
        // as a failure here.
        if (!NullUnboxGuard.booleanValue(validateResult.first)) {
            CompReadErrorMonitor.reportReadValidateFail(compId, validateResult.second);
            listener.onReadValidateFail(compId, readableComp, validateResult.second);

            // When allowInvalidComp is true, a failed check still falls through and returns the
            // component with the read lock held, after onReadValidateFail has already fired.
            if (!allowInvalidComp) {
                // The read lock is dropped before uninstalling, because uninstallComp asks the
                // same fileLock for the write lock with a 2000 ms timeout and must not wait on a
                // read lock held by this thread.
                fileLock.unlockRead("getReadableComponent");
                if (uninstallOnFail) {
                    statsReporter.track(compId, 31, validateResult.second);

                    uninstallComp();
                }
                Logger2.warn(TAG, "compId: %s integrity verification fail!", compId);
                return null;
            }
        } else {
            listener.onReadValidatePass(compId, readableComp);
        }

        // 组件长时间未释放时上报
        Throwable unreleaseStack = new Throwable();
        // Reports the component if it is still unreleased 600000 ms (10 minutes) after being
        // handed out.
        workHandler.postAtTime("Component#unReleaseTimeout", () -> {
            CompReadErrorMonitor.reportReadUnreleaseTimeout(compId, unreleaseStack);
        }, unreleaseStack, SystemClock.uptimeMillis() + 600000L);

        readableComp.addListener(new ReleasableComp.ComponentListener() {
            @Override
            public void onRelease(DirectoryVitaComp releasedComp) {
                workHandler.removeCallbacksAndMessages(unreleaseStack);
                listener.onReadRelease(compId, releasedComp);
            }

            @Override
            public void onUnreleased(DirectoryVitaComp directoryVitaComp) {
                // Reached when the component was never released explicitly; it is reported and
                // then released here so the listener chain still runs.
                CompReadErrorMonitor.reportReadUnreleaseOnFinalize(directoryVitaComp.getCompId());
                directoryVitaComp.release();
            }
        });
        return readableComp;
    }

    /**
     * 删除本地组件
     */
    public boolean uninstallComp() {
        // Returns true when there is nothing registered to remove, and false for blacklisted ids,
        // a lock timeout or a failed registry removal.
        Logger2.info(TAG, "uninstall comp: " + compId, new Throwable());
        // 针对黑名单的校验，黑名单组件无法被删除
        if (VitaContext.getVitaManager().getBlacklistComps().contains(compId)) {
            Logger2.info(TAG, "[Stop Remove] Blacklist component: %s won't do Remove", compId);
            return false;
        }
        // 尝试删除组件
        if (localInfoStore.getLocalComp(compId) == null) {
            Logger2.warn(TAG, "[uninstall comp] localComponentInfo is null, compId %s", compId);
            return true;
        }
        // Waits at most 2000 ms for the write lock, so active readers can make this fail, with
        // stat 36, instead of blocking.
        boolean isLockSuccess = tryLock("uninstallComp", 2000);
        if (!isLockSuccess) {
            Logger2.warn(TAG, "uninstall comp:%s info try lock delete fail", compId);
            statsReporter.track(compId, 36);
            return false;
        }
        // 这里删除的时候，先删除注册表，然后再删除文件。
        LocalComponentInfo info = localInfoStore.removeLocalCompByName(compId);
        unlock("uninstallComp");
        if (info != null) {
            compFileOps.saveCompInfo(info.uniqueName, info.dirName, info.version, info.useNewDir, "deleteCompByBiz");
            deleteLockFiles();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 删除指定版本
     */
    public boolean uninstallCompVersion(String version) {
        // Same flow as uninstallComp, but the registry entry is found by compId and version. A
        // version with no matching entry returns false.
        Logger2.info(TAG, "uninstall comp: " + compId + ",version:" + version, new Throwable());
        // 针对黑名单的校验，黑名单组件无法被删除
        if (VitaContext.getVitaManager().getBlacklistComps().contains(compId)) {
            Logger2.info(TAG, "[Stop Remove] Blacklist component: %s won't do Remove", compId);
            return false;
        }
        // 尝试删除组件
        if (localInfoStore.getLocalComp(compId) == null) {
            Logger2.warn(TAG, "[uninstall comp] localComponentInfo is null, compId %s", compId);
            return true;
        }
        boolean isLockSuccess = tryLock("uninstallComp", 2000);
        if (!isLockSuccess) {
            Logger2.warn(TAG, "uninstall comp:%s info try lock delete fail", compId);
            statsReporter.track(compId, 36);
            return false;
        }
        // 这里删除的时候，先删除注册表，然后再删除文件。

        LocalComponentInfo info = localInfoStore.getLocalCompByVersion(compId, version);
        unlock("uninstallComp");
        if (info != null) {
            compFileOps.saveCompInfo(info.uniqueName, info.dirName, info.version, info.useNewDir, "deleteCompByBiz");
            deleteLockFiles();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the paths of both lock files for this component, the read/write ".vlock" file and the
     * "-patch.vlock" file, and passes them to StorageUtils.checkDir with biz tag "BS".
     */
    private void deleteLockFiles() {
        // 删除锁文件
        File readWriteLockFile = new File(VitaContext.getLockFileDir(), lockFileName + ".vlock");
        File lockPatchFile = new File(VitaContext.getLockFileDir(), lockFileName + "-patch.vlock");
        StorageUtils.checkDir(readWriteLockFile, "BS");
        StorageUtils.checkDir(lockPatchFile, "BS");
    }

    /**
     * @param newDir 新文件目录
     */
    public int moveComponent(String newDir, String version, IFileCopier fileCopier) {
        // Returns 1 when files end up valid in newDir, -1 when a copy was tried but the copy or
        // its MD5 check failed, and 0 when nothing was tried (bad input, main thread, lock
        // timeout, missing directory, version mismatch or no checker).
        if (EmptyCheck.isEmpty(newDir)) {
            Logger2.warn(TAG, "[moveComponent] %s's path is null or empty", compId);
            return 0;
        }

        // assert not main thread
        if (VitaUtils.isMainThread()) {
            Logger2.error(TAG, SafeFormatUtils.safeFormat("moveComponentInMainThread, compId: %s", compId), new Throwable());
            return 0;
        }

        // Uses its own lock key, but on the same fileLock, so it excludes both readers and other
        // writers of this component.
        boolean isLockSuccess = fileLock.tryLockWriteTimeout(MOVE_COMP_LOCK_KEY, 2000);
        if (!isLockSuccess) {
            Logger2.warn(TAG, "[moveComponent] try lock write fail, compId:%s", compId);
            statsReporter.track(compId, 38, "try lock fail");
            return 0;
        }

        // 创建新目录
        File newFileDir = new File(newDir);
        // Passes when newDir already exists or can be created, and is a directory. A regular file
        // at that path fails here.
        if ((SafeCollections.exists(newFileDir) || newFileDir.mkdirs()) && newFileDir.isDirectory()) {
            // do nothing
        } else {
            Logger2.warn(TAG, "[moveComponent] can not find path: %s, compId %s", newDir, compId);
            statsReporter.track(compId, 38, SafeFormatUtils.safeFormat("path not found, path: %s", newDir));
            fileLock.unlockWrite(MOVE_COMP_LOCK_KEY);
            return 0;
        }
        LocalComponentInfo localInfo = localInfoStore.getLocalComp(compId);
        // The caller's version must equal the installed one, which stops a move based on stale
        // info after an upgrade.
        if (localInfo == null || !TextUtils.equals(localInfo.version, version)) {
            Logger2.warn(TAG, "[moveComponent] LocalComponentInfo is null, compId: %s", compId);
            fileLock.unlockWrite(MOVE_COMP_LOCK_KEY);
            return 0;
        }
        // check if need move
        if (!TextUtils.isEmpty(localInfo.getAbsFilesDir())) {
            File curFileDir = new File(localInfo.getAbsFilesDir());
            if (TextUtils.equals(newFileDir.getAbsolutePath(), curFileDir.getAbsolutePath())) {
                Logger2.info(TAG, "[moveComponent] already moved, return, compId: %s", compId);
                fileLock.unlockWrite(MOVE_COMP_LOCK_KEY);
                return 1;
            }
        }
        ReadableVitaCompImpl readableComp = new ReadableVitaCompImpl(localInfo);
        // check newFileDir != compDir
        if (TextUtils.equals(newFileDir.getAbsolutePath(), readableComp.getDir().getAbsolutePath())) {
            Logger2.info(TAG, "[moveComponent] newFileDir can not equals default compDir, return, compId: %s, absFilesDir:%s",
                    compId, localInfo.getAbsFilesDir());
            fileLock.unlockWrite(MOVE_COMP_LOCK_KEY);
            return TextUtils.isEmpty(localInfo.getAbsFilesDir()) ? 1 : 0;
        }
        Md5Checker checker = getMd5Checker(version);
        if (checker == null) {
            Logger2.warn(TAG, "[moveComponent] Md5Checker is null, compId: %s", compId);
            statsReporter.track(compId, 38, "Md5Check is null");
            fileLock.unlockWrite(MOVE_COMP_LOCK_KEY);
            return 0;
        }
        boolean checkResult = false;
        // Checks the target before copying: if another process already copied valid files there,
        // the copy is skipped. The false argument is passed through to Md5Checker.
        Pair<Boolean, String> result = checker.validateMd5(newFileDir, false);
        if (NullUnboxGuard.booleanValue(result.first)) {
            Logger2.info(TAG, "[moveComponent] already moved by other process, return, compId: %s", compId);
            fileLock.unlockWrite(MOVE_COMP_LOCK_KEY);
            return 1;
        }
        //开始移动文件
        boolean copyResult;
        if (fileCopier != null) {
            copyResult = fileCopier.copyFiles(readableComp.listFiles(), readableComp.getFilesDir().getAbsolutePath(), newDir);
        } else {
            copyResult = FileUtils.copyFiles(readableComp.listFiles(), readableComp.getFilesDir().getAbsolutePath(), newDir);
        }
        // 拷贝后的文件是否通过md5校验
        boolean md5CheckPass = false;
        if (copyResult) {
            Logger2.info(TAG, "[moveComponent] finish copy %s to new path: %s", compId, newDir);
            Pair<Boolean, String> md5Result = checker.validateMd5(newFileDir, false);
            if (NullUnboxGuard.booleanValue(md5Result.first)) {
                Logger2.info(TAG, "[moveComponent] copy %s to %s successful", compId, newDir);
                // The registry is switched to newDir only after the copied files pass MD5. The
                // result stays 1 even if installComponent returns false.
                checkResult = localInfoStore.installComponent(compId, version, newDir);
                md5CheckPass = true;
            } else {
                Logger2.warn(TAG, "[moveComponent] md5 check fail, compId: %s, compPath: %s", compId, newDir);
                statsReporter.track(compId, 38, "md5 check fail");
            }
        } else {
            Logger2.warn(TAG, "[moveComponent] fail to copy %s to %s", compId, newDir);
            statsReporter.track(compId, 38, "copy fail");
        }
        // The lock is released before old files are removed. Removal is queued on
        // FsOperationExecutor with compId as key, and only when the registry switch succeeded.
        fileLock.unlockWrite(MOVE_COMP_LOCK_KEY);
        if (checkResult) {
            FsOperationExecutor.get().submit(() -> compFileOps.removeComp(compId), compId);
        }
        return md5CheckPass ? 1 : -1;
    }

    /**
     * @param uniqueName 组件名
     * @param info       移回默认目录后修改的数据库信息
     * @return Pair<Boolean, String> 是否成功
     */
    public Pair<Boolean, String> moveCompBack(String uniqueName, LocalComponentInfo info) {
        // Start time is kept only to log how long the whole call took.
        long start = System.currentTimeMillis();
        boolean isLockSuccess = fileLock.tryLockWriteTimeout(MOVE_COMP_BACK_LOCK_KEY, 2000);
        if (!isLockSuccess) {
            Logger2.warn(TAG, "[moveCompBack] try lock write fail, compId:%s", compId);
            String failMsg = "try lock fail when move comp back";
            statsReporter.track(compId, 43, failMsg);
            return new Pair<>(false, failMsg);
        }
        LocalComponentInfo currentLocalInfo = localInfoStore.getLocalComp(compId);
        // Aborts when the installed version no longer matches info, for example when info has
        // version "2.0" but "2.1" is installed. No entry at all is allowed through.
        if (currentLocalInfo != null && !TextUtils.equals(info.getCompVersion(), currentLocalInfo.getCompVersion())) {
            fileLock.unlockWrite(MOVE_COMP_BACK_LOCK_KEY);
            String msg = "local comp version change";
            return new Pair<>(false, msg);

        }
        final String absFilesDir = info.getAbsFilesDir();
        if (TextUtils.isEmpty(absFilesDir)) {
            fileLock.unlockWrite(MOVE_COMP_BACK_LOCK_KEY);
            String msg = "absFilesDir is null";
            statsReporter.track(compId, 43, msg);
            return new Pair<>(false, msg);
        }
        // check返回的数据库信息中包含新目录地址，此处采取同步的方法将文件校验
        try {
            File absFileDir = new File(absFilesDir);
            if (!absFileDir.exists()) {
                fileLock.unlockWrite(MOVE_COMP_BACK_LOCK_KEY);
                String msg = "absFilesDir is not exists";
                statsReporter.track(compId, 43, msg);
                return new Pair<>(false, msg);
            }
            // The checker is read from the default component directory under info.dirName, while
            // the files checked are the ones in absFilesDir.
            final String compDir = VitaContext.getDirForComponent(uniqueName).getAbsolutePath();
            Md5Checker checker = Md5CheckerReader.read(new File(new File(compDir, info.dirName), uniqueName + MD5_CHECKER_SUFFIX).getAbsolutePath());
            if (checker == null) {
                fileLock.unlockWrite(MOVE_COMP_BACK_LOCK_KEY);
                String msg = "md5Checker is null";
                statsReporter.track(compId, 43, msg);
                return new Pair<>(false, msg);
            }
            //校验MD5
            Pair<Boolean, String> md5CheckResult = checker.validateMd5(absFileDir, true);
            // Returns the checker's own result on failure, so the caller sees its message rather
            // than the "md5 check fail" string, which is only tracked.
            if (!md5CheckResult.first) {
                fileLock.unlockWrite(MOVE_COMP_BACK_LOCK_KEY);
                String msg = "md5 check fail";
                statsReporter.track(compId, 43, msg);
                return md5CheckResult;
            }
        } catch (Exception e) {
            fileLock.unlockWrite(MOVE_COMP_BACK_LOCK_KEY);
            String msg = SafeCollections.getMessage(e);
            statsReporter.track(compId, 43, msg);
            return new Pair<>(false, msg);
        }
        // Runs while the write lock is still held, so no reader sees a half-updated registry
        // entry.
        Pair<Boolean, String> ret = VitaContext.getVitaFileManager().verifyCompFile(uniqueName, info, absFilesDir);
        fileLock.unlockWrite(MOVE_COMP_BACK_LOCK_KEY);
        Logger2.debug(TAG, "moveCompBack time cost is %d", (System.currentTimeMillis() - start));
        return ret;
    }

    /**
     * Lets callers hold the same read lock that getReadableComponent uses. It must be paired with
     * releaseLock using the same key.
     */
    public void acquireLock(String lockKey) {
        checkNotMainThread(compId);
        fileLock.lockRead(lockKey);
    }

    public void releaseLock(String lockKey) {
        fileLock.unlockRead(lockKey);
    }

    /**
     * Takes the GC lock first, then the component lock. If the second fails, the first is
     * released, so a false result never leaves either lock held.
     */
    public boolean tryGcLock(String lockKey) {
        if (gcLockHost.getGCLock().tryLockWrite(lockKey)) {
            if (fileLock.tryLockWrite(lockKey)) {
                return true;
            }
            gcLockHost.getGCLock().unlockWrite(lockKey);
        }
        return false;
    }

    /**
     * One timeout is shared by both locks: with 5000 ms, if the GC lock takes 1200 ms, the
     * component lock gets the remaining 3800 ms.
     */
    public boolean tryGcLockWithTimeout(String lockKey, long timeout) {
        long start = SystemClock.uptimeMillis();
        if (gcLockHost.getGCLock().tryLockWriteTimeout(lockKey, timeout)) {
            timeout -= (SystemClock.uptimeMillis() - start);
            if (fileLock.tryLockWriteTimeout(lockKey, timeout)) {
                return true;
            }
            gcLockHost.getGCLock().unlockWrite(lockKey);
        }
        return false;
    }

    /**
     * Write-only lock on this component, without the GC lock. It is used by the uninstall paths
     * and paired with unlock.
     */
    public boolean tryLock(String lockKey, long timeout) {
        return fileLock.tryLockWriteTimeout(lockKey, timeout);
    }

    public void unlock(String lockKey) {
        fileLock.unlockWrite(lockKey);
    }

    /**
     * Blocking counterpart of tryGcLock, with the same GC-then-component order. It must be undone
     * with releaseGcLock.
     */
    public void lockForGc(String lockKey) {
        checkNotMainThread(compId);
        gcLockHost.getGCLock().lockWrite(lockKey);
        fileLock.lockWrite(lockKey);
    }

    public void releaseGcLock(String lockKey) {
        gcLockHost.getGCLock().unlockWrite(lockKey);
        fileLock.unlockWrite(lockKey);
    }

    /**
     * Unpacks the backup copy of compId when one exists and there is no local install or the
     * version check between local and backup says so. Returns the unpack result, else false.
     */
    public boolean restoreFromBackup(String compId) {
        // Uses the compId argument, not the field, though the only call shown here passes the
        // field.
        IVitaComponent backupComp = VitaContext.getVitaBackup().getComponent(compId);
        if (backupComp != null) {
            // local ver > backup ver, 无需使用backup version
            LocalComponentInfo localInfo = VitaContext.getVitaFileManager().getLocalCompInfo(compId);
            if (localInfo == null || VersionUtils2.isNewerVersionDeprecated(localInfo.version, backupComp.version())) {
                //当前已存在的版本低于全量包版本
                boolean updateBackupSuccess = VitaContext.getVitaManager().decompressCompOnDemand(compId, "manual_sync");
                Logger2.info(TAG, "finish extract backup: %s, result: %s", compId, updateBackupSuccess);
                return updateBackupSuccess;
            }
        }
        return false;
    }

    /**
     * Installs a patched version: the new directory is moved into place and verified by MD5 while
     * both the GC lock and the component lock are held. Each failure path after locking releases
     * both.
     */
    public CheckResult upgradePatchComp(LocalComponentInfo newLocalInfo, String newVersionDir) {
        // 线程安全的升级。
        boolean isLockSuccess = tryGcLockWithTimeout("upgradePatchComp", 5000);
        if (!isLockSuccess) {
            Logger2.error(TAG, "try lock write failed, stop patch");
            return CheckResult.of(false, "try lock write failed");
        }
        // compDir path
        final String currentDirPath = VitaContext.getComponentDir() + File.separator + newLocalInfo.dirName;
        File currentDir = new File(currentDirPath);
        if (!SafeCollections.exists(currentDir)) {
            currentDir.mkdirs();
        }
        // rename to targetDir
        CheckResult renameResult = FileUtils.moveFile(newVersionDir, currentDirPath);
        Logger2.info(TAG, "compId: %s, rename from patch dir result is %s", compId, renameResult);
        if (!renameResult.success) {
            Logger2.error(TAG, "rename file fail");
            releaseGcLock("upgradePatchComp");
            VitaContext.getErrorReporter().onCompUnexpected("patchRenameFail", newLocalInfo.uniqueName);
            return CheckResult.of(false, "rename file failed " + renameResult.message);
        }
        // Reads the checker shipped inside the moved directory, so it matches the new version
        // rather than the cached one.
        File md5CheckerFile = new File(new File(VitaContext.getComponentDir(), newLocalInfo.dirName), compId + MD5_CHECKER_SUFFIX);
        Md5Checker md5Checker = Md5CheckerReader.read(md5CheckerFile.getAbsolutePath());
        if (md5Checker == null) {
            releaseGcLock("upgradePatchComp");
            Logger2.error(TAG, "md5 checker is null");
            return CheckResult.of(false, "md5 checker is null");
        }
        Pair<Boolean, String> checkResult = md5Checker.validateMd5(currentDir);
        Logger2.info(TAG, "compId: %s, md5 check result is %s", compId, checkResult.first);
        if (!NullUnboxGuard.booleanValue(checkResult.first)) {
            Logger2.error(TAG, "md5 check exception");
            releaseGcLock("upgradePatchComp");
            Map<String, String> extraInfo = ConcurrentMapBuilder.<String>of("errMsg", checkResult.second).build();
            VitaContext.getErrorReporter().onCompUnexpected("patchMd5CheckFail", newLocalInfo.uniqueName, extraInfo);
            return CheckResult.of(false, "md5 check failed");
        }

        Logger2.info(TAG, "compId: %s, md5 check result is true", compId);
        // The new version is registered only after its files pass MD5. The message argument is
        // passed even on success, so it is meaningful only when success is false.
        boolean addResult = VitaContext.getModuleProvider().getLocalComponentRepo().addLocalComp(newLocalInfo);
        releaseGcLock("upgradePatchComp");
        return CheckResult.of(addResult, "addOrUpgradeLocalComp failed");
    }

    /**
     * Updates the registry entry under the GC and component locks. It adds or replaces the entry
     * unless the stored version is newer, and removes it when versions are equal.
     */
    public boolean upgradeLocalCompInfo(LocalComponentInfo newLocalInfo) {
        boolean isLockSuccess = tryGcLockWithTimeout("upgradeLocalCompInfo", 5000);
        if (!isLockSuccess) {
            Logger2.error(TAG, "try lock write failed, stop upgrade local comp info, compId is %s", newLocalInfo.uniqueName);
            return false;
        }

        boolean result;
        LocalComponentInfo currentInfo = localInfoStore.getLocalComp(compId);
        // If there is no current entry, or isNewerThan(new, current) is true, the new info is
        // added. Otherwise an equal version string removes the entry, and an older one leaves it
        // as is and returns true.
        if (currentInfo != null && !VersionUtils2.isNewerThan(newLocalInfo.version, currentInfo.version)) {
            // 等版本时更新本地组件信息
            if (SafeCollections.safeEquals(currentInfo.version, newLocalInfo.version)) {
                result = VitaContext.getModuleProvider().getLocalComponentRepo().removeLocalComp(newLocalInfo);
            } else {
                result = true;
            }
        } else {
            result = VitaContext.getModuleProvider().getLocalComponentRepo().addLocalComp(newLocalInfo);
        }
        releaseGcLock("upgradeLocalCompInfo");
        return result;
    }

    /**
     * The cache key is the requested version, but a miss reads the checker from the currently
     * registered dirName. A stale version argument therefore caches the current directory's
     * checker under that key.
     */
    private Md5Checker getMd5Checker(String version) {
        Md5Checker checker = SafeCollections.get(md5Checkers, version);
        if (checker != null) {
            return checker;
        }

        LocalComponentInfo localInfo = VitaContext.getVitaFileManager().getLocalCompInfo(compId);
        // Returns null when the component is not registered; the result is not cached, so a later
        // install can still be found.
        if (localInfo == null) {
            return null;
        }

        File compDir = new File(VitaContext.getDirForComponent(localInfo.uniqueName), localInfo.dirName);
        File checkerFile = new File(compDir, compId + MD5_CHECKER_SUFFIX);
        checker = Md5CheckerReader.read(checkerFile.getAbsolutePath());
        if (checker != null) {
            SafeCollections.put(md5Checkers, version, checker);
        }
        return checker;
    }

    /**
     * Detection only; callers keep running on the main thread after the report.
     */
    private void checkNotMainThread(String compId) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            CompReadErrorMonitor.reportReadInMainThread(compId);
        }
    }
}
