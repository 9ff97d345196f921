/*
 * Runs the stage after a component download: a processed download result is queued on the
 * file-system executor, checked against local state, then applied as a diff or full patch, with
 * each outcome sent as an ActionResult to registered callbacks. prepareComponent runs its checks
 * in a fixed order: the already-updated short cut, the patch file, then for diff patches the old
 * manifest or directory checks, file-separate preparation and moveCompBack, and finally the
 * blacklist. applyPatch then picks a decompression type from the download URL suffix and hands off
 * to the component patch object. A PatchCallback built for each patch writes timings onto the
 * shared CompDownloadInfo and reports failures. Disk-full failures are remembered in a
 * per-instance set so the same one is reported only once.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.app.PddActivityThread;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Pair;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.arch.vita.CompIndexHelper;
import com.valdanor.pinduoduo.arch.vita.LocalCompRepository;
import com.valdanor.pinduoduo.arch.vita.VitaManagerImpl;
import com.valdanor.pinduoduo.arch.vita.constants.VitaConstants.ReportMoveDiffCode;
import com.valdanor.pinduoduo.arch.vita.constants.VitaConstants.ReportPatchCode;
import com.valdanor.pinduoduo.arch.vita.fs.executor.FsOperationExecutor;
import com.valdanor.pinduoduo.arch.vita.inner.download.ActionResult;
import com.valdanor.pinduoduo.arch.vita.manager.ComponentPatcher.PatchCallback;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ApmTool;
import com.valdanor.pinduoduo.arch.vita.utils.ArrayMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.NewDirCompUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.vita.patch.error.DecryptException;
import com.valdanor.pinduoduo.vita.patch.error.PatchFailure;
import com.valdanor.pinduoduo.vita.patch.error.PatchIoException;
import com.valdanor.pinduoduo.vita.patch.inner.DiffPatcher;
import com.valdanor.pinduoduo.vita.patch.inner.VitaCipher;
import com.valdanor.pinduoduo.vita.patch.listener.PatchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import xmg.mobilebase.brotli.BrotliLoader;

class VitaPatcherImpl implements ComponentPatcher {

    private static final String TAG = "Vita.VitaPatcherImpl";
    /**
     * Callbacks that receive every ActionResult; canPatch adds to this list, isPatchRunning
     * removes from it, and notifyListeners reads a copy of it.
     */
    private final List<ResultCallback> listeners = new ArrayList<>();
    /**
     * Keys from buildFailKey for disk-full patch failures already reported; entries are only
     * added, so a key stays for the life of this instance.
     */
    private final Set<String> failedCompKeys = new HashSet<>();
    /**
     * Captured once at construction; applyPatch's cleanUpInvalid call fetches the manager from
     * VitaContext again instead of using this field.
     */
    private final LocalCompRepository vitaFileManager = VitaContext.getVitaFileManager();
    /**
     * Suffixes matched against the download URL in applyPatch, in the order br, 7z, zip.
     */
    private static final String SUFFIX_BR = ".br";
    private static final String SUFFIX_7Z = ".7z";
    private static final String SUFFIX_ZIP = ".zip";

    /**
     * moveCompBack 失败后是否移除组件信息的实验取值
     */
    private interface RemoveCompInfoMode {
        /**
         * 实验关闭，按原逻辑移除组件信息
         */
        String MODE_DISABLED = "0";
        /**
         * 不移除组件信息
         */
        String MODE_ENABLED = "1";
        /**
         * 抢锁失败时不移除组件信息
         */
        String MODE_LOCK_AWARE = "2";
    }

    /**
     * Fixed at construction, so a brotli loader that becomes available later is not picked up by
     * this instance.
     */
    private final boolean brotliEnabled;

    public VitaPatcherImpl() {
        brotliEnabled = BrotliLoader.isAvailable();
    }

    @Override
    public void onProcessResult(ActionResult actionResult) {
        // All the work happens on the executor thread; this call only does the null checks and the
        // submit.
        runPatchAsync(actionResult);
    }

    @Override
    public boolean canPatch(ResultCallback callback) {
        // Registers the callback and returns the list's add result, which is always true for an
        // ArrayList; duplicates are kept and are notified once per copy.
        return listeners.add(callback);
    }

    @Override
    public boolean isPatchRunning(ResultCallback callback) {
        // Unregisters one occurrence of the callback and reports whether it was present.
        return listeners.remove(callback);
    }

    /**
     * Validates the result on the caller's thread and posts prepareComponent to
     * FsOperationExecutor with the component's priority, immediacy, sortSeq and name as scheduling
     * inputs.
     */
    private void runPatchAsync(ActionResult actionResult) {
        final CompDownloadInfo info = actionResult.compDownloadInfo;
        // A missing download info is reported with create, since there is no info to attach; a
        // missing remoteInfo is reported with complete and the info.
        if (info == null) {
            final String msg = "component info is null";
            notifyListeners(ActionResult.create(7, msg));
            return;
        }

        if (info.remoteInfo == null) {
            final String msg = "compDownloadInfo remote is null";
            notifyListeners(ActionResult.complete(12, msg, info));
            return;
        }

        Logger2.debug(TAG, "execute:run1 compId:%s, downloadImmediately:%b, downloadPriority:%d, startTime: %d, backgroundDownload: %b", info.remoteInfo.uniqueName, info.downloadImmediately, info.downloadPriority, actionResult.startTime, info.remoteInfo.backgroundDownload);
        // Background downloads are submitted as not immediate; on staging builds, any component
        // whose unique name contains "titan" is also forced to non-immediate.
        boolean downloadImmediately = !info.remoteInfo.backgroundDownload;
        if (AppBuildConfig.isStaging) {
            downloadImmediately = downloadImmediately && !info.remoteInfo.uniqueName.contains("titan");
        }
        FsOperationExecutor.get().submit(() -> {
            Logger2.info(TAG, "execute:run2 compId:%s, downloadImmediately:%b, " +
                    "downloadPriority:%d, startTime: %d, currentTime:%d, costTime:%d, backgroundDownload: %b", info.remoteInfo.uniqueName, info.downloadImmediately, info.downloadPriority, actionResult.startTime, System.currentTimeMillis(), System.currentTimeMillis() - actionResult.startTime, info.remoteInfo.backgroundDownload);

            // The update status is set before preparation and cleared in finally, so it is reset
            // even if prepareComponent throws.
            VitaInnerUtils.startUpdate(info.remoteInfo.uniqueName);
            boolean patched = false;
            try {
                patched = prepareComponent(actionResult);
                Logger2.info(TAG, "End process downloaded file: %s in Thread: %d, result is %s.", info.remoteInfo.uniqueName, Thread.currentThread().getId(), patched);
            } finally {
                VitaInnerUtils.clearUpdateStatus();
            }
        }, info.downloadPriority, downloadImmediately, info.remoteInfo.sortSeq, info.remoteInfo.uniqueName);
    }

    /**
     * Returns true when the component ends at the remote version, either already there or freshly
     * patched, and false on every stopping check; each exit notifies listeners, except when
     * applyPatch fails without its callback doing so.
     */
    private boolean prepareComponent(final ActionResult actionResult) {
        final CompDownloadInfo info = actionResult.compDownloadInfo;
        // The same guards as runPatchAsync are repeated, so this method does not depend on its
        // caller having checked.
        if (info == null) {
            final String msg = "compDownloadInfo is null.";
            notifyListeners(ActionResult.create(7, msg));
            return false;
        }
        if (info.remoteInfo == null) {
            final String msg = "compDownloadInfo remote is null";
            notifyListeners(ActionResult.complete(12, msg, actionResult.compDownloadInfo));
            return false;
        }
        // 开始补丁
        {
            {
                final String msg0 = "patch start.";
                // Code 0 through create marks the start; the final success in applyPatch also uses
                // code 0, but through complete.
                notifyListeners(ActionResult.create(0, msg0, actionResult.compDownloadInfo));
            }
            LocalComponentInfo localInfo = vitaFileManager.getLocalCompInfo(info.remoteInfo.uniqueName);

            // If the local copy already has the remote version, for example local "1.4" and remote
            // "1.4", nothing is patched: the download record is dropped, code 9 is sent and true
            // is returned.
            if (localInfo != null && TextUtils.equals(localInfo.getCompVersion(), actionResult.compDownloadInfo.remoteInfo.version)) {
                //使用当前进程下的版本号做判断是否已更新
                {
                    Logger2.info(TAG, "moveCompBack fail but update by other process");
                    IrisDownloadService.getInstance().removeInfoById(actionResult.paths.taskId);
                    final String msg0 = "Component has been updated";
                    notifyListeners(ActionResult.complete(9, msg0, actionResult.compDownloadInfo));
                }
                return true;
            }

            Logger2.info(TAG, "download succeed and sign is verified: %s", info.remoteInfo.uniqueName);

            // 检查文件
            if (!VitaInnerUtils.isValidFile(actionResult.paths.patchFilePath)) {
                Logger2.error(TAG, "[Stop Patch] PatchFile not found for %s", info.remoteInfo.uniqueName);
                VitaInnerUtils.reportDownloadError(14, "patchFile not found for new", info, actionResult.paths.extraPath);
                final String msg0 = "PatchFile not found";
                notifyListeners(ActionResult.complete(8, msg0, actionResult.compDownloadInfo));
                return false;
            }

            // Diff patches need an intact old copy to patch against, so the following checks only
            // apply to them; full packages skip straight to the blacklist check.
            if (VitaInnerUtils.isDiffPatch(info, actionResult.paths.extraPath)) {
                //校验一下差量补丁的原始包文件是否存在
                if (NewDirCompUtils.isNewDirComp(info.remoteInfo.uniqueName)) {
                    // 新目录模式，获取历史版本，old manifest 校验
                    info.remoteInfo.dirName = info.remoteInfo.uniqueName + File.separator + info.remoteInfo.version;
                    LocalComponentInfo oldComInfo = VitaContext.getModuleProvider().getLocalComponentRepo().getLocalComp(info.remoteInfo.uniqueName);

                    // The old manifest is looked up under the old comp's own dirName, not the new
                    // per-version one.
                    if (oldComInfo == null) {
                        Logger2.warn(TAG, "old local info is null, retry download, compId:%s", info.remoteInfo.uniqueName);
                        final String msg = "old local info is null";
                        notifyListeners(ActionResult.create(13, msg, actionResult));
                        return false;
                    }
                    String oldDirName = oldComInfo.dirName;

                    if (!SafeCollections.exists(vitaFileManager.getCompFile(oldDirName, info.remoteInfo.uniqueName))) {
                        Logger2.info(TAG, "[Stop Patch] old comp manifest not found, directly retry! %s", info.remoteInfo.uniqueName);
                        VitaInnerUtils.reportDownloadError(21, "manifest not found", info, actionResult.paths.extraPath);
                        // The getCompInfoByName result is discarded; only the call itself takes
                        // part in this failure path.
                        vitaFileManager.getCompInfoByName(info.remoteInfo.uniqueName);
                        final String msg = "manifest not found";
                        notifyListeners(ActionResult.create(14, msg, actionResult));
                        return false;
                    }
                } else {
                    // 旧目录模式
                    String sourcePath = vitaFileManager.getResourcePath(info.remoteInfo.uniqueName, info.remoteInfo.dirName);
                    String localdirName = vitaFileManager.resolveCompPath(info.remoteInfo.uniqueName);
                    if (TextUtils.isEmpty(sourcePath)) {
                        Logger2.error(TAG, "[Stop Patch] sourcePath shouldn't be null. dirName: %s; componentKey: %s", info.remoteInfo.dirName, info.remoteInfo.uniqueName);
                        final String msg = "sourcePath shouldn't be null";
                        notifyListeners(ActionResult.create(15, msg, actionResult));
                        return false;
                    }
                    if (!Objects.equals(sourcePath, localdirName)) {
                        Logger2.warn(TAG, "comp %s dir change, retry download source: %s localPath: %s", info.remoteInfo.uniqueName, sourcePath, localdirName);
                        ApmTool.reportComponentUpdate(ReportPatchCode.DIR_MODIFY, info);

                        final String msg = "the source path and local path are not equal. ";
                        notifyListeners(ActionResult.create(16, msg, actionResult));
                        return false;
                    }

                    // The manifest is checked under the remote dirName, which in this mode is the
                    // one matched against the local path just above.
                    if (!SafeCollections.exists(vitaFileManager.getCompFile(info.remoteInfo.dirName, info.remoteInfo.uniqueName))) {
                        Logger2.info(TAG, "[Stop Patch] Manifest not found, directly retry! %s", info.remoteInfo.uniqueName);
                        VitaInnerUtils.reportDownloadError(21, "manifest not found", info, actionResult.paths.extraPath);
                        vitaFileManager.getCompInfoByName(info.remoteInfo.uniqueName);
                        final String msg = "manifest not found";
                        notifyListeners(ActionResult.create(14, msg, actionResult));
                        return false;
                    }
                }
                //如果支持对文件分开补丁就准备分开补丁需要的环境
                if (VitaContext.getFileSeparatePatchManager().hasPatch(info.remoteInfo.uniqueName)) {
                    LocalComponentInfo localComponentInfo = vitaFileManager.getLocalCompInfo(info.remoteInfo.uniqueName);
                    if (localComponentInfo != null && !localComponentInfo.isFileSeparatePatching && TextUtils.isEmpty(localComponentInfo.getAbsFilesDir())) {
                        long fileSeparatePatchPrepareTime = System.currentTimeMillis();
                        Pair<Boolean, String> result = vitaFileManager.verifyComp(info.remoteInfo.uniqueName, localComponentInfo);
                        fileSeparatePatchPrepareTime = System.currentTimeMillis() - fileSeparatePatchPrepareTime;
                        if (Boolean.TRUE.equals(result.first)) {
                            ApmTool.reportFileSepPatch(ReportPatchCode.FILE_SEPA_PREPARE_SUCCESS, info.remoteInfo.uniqueName, "", result.second, fileSeparatePatchPrepareTime);
                            Logger2.info(TAG, "fileSeparatePatchPrepare success, compId is %s", info.remoteInfo.uniqueName);
                        } else {
                            Logger2.error(TAG, "[Stop Patch] fileSeparatePatchPrepare failed! %s", info.remoteInfo.uniqueName);
                            ApmTool.reportFileSepPatch(ReportPatchCode.FILE_SEPA_PREPARE_FAILURE, info.remoteInfo.uniqueName, "", result.second, fileSeparatePatchPrepareTime);
                            vitaFileManager.getCompInfoByName(info.remoteInfo.uniqueName);
                            final String msg = "separate file prepare failed.";
                            notifyListeners(ActionResult.create(18, msg, actionResult));
                            return false;
                        }
                    }
                }

                // Local info is read again because the preparation above may have changed it; a
                // non-empty absolute files dir is what triggers moveCompBack.
                LocalComponentInfo localComponentInfo = vitaFileManager.getLocalCompInfo(info.remoteInfo.uniqueName);
                if (localComponentInfo != null && !TextUtils.isEmpty(localComponentInfo.getAbsFilesDir())) {
                    // With this AB flag on, the real local version must equal the version the
                    // download was planned from, otherwise handleVersionMismatch decides the
                    // outcome before anything is moved.
                    boolean versionCheckEnabled = AbTestManager.getBoolean("vita_fix_so_diff_multi_process_move_back_6980", false);
                    String targetLocalVersion = info.localVersion;
                    String curRemoteVersion = info.remoteInfo.version;
                    String realLocalVersion = localComponentInfo.getCompVersion();
                    if (versionCheckEnabled && !TextUtils.equals(realLocalVersion, targetLocalVersion)) {
                        return handleVersionMismatch(actionResult.paths.taskId, info, targetLocalVersion, curRemoteVersion, realLocalVersion);
                    }

                    long moveBackCompTime = System.currentTimeMillis();
                    Pair<Boolean, String> result = VitaContext.getModuleProvider().getComponentFileSystem().getComponentManager(info.remoteInfo.uniqueName).moveCompBack(info.remoteInfo.uniqueName, localComponentInfo);
                    moveBackCompTime = System.currentTimeMillis() - moveBackCompTime;
                    if (Boolean.TRUE.equals(result.first)) {
                        ApmTool.reportMoveCompPatch(ReportMoveDiffCode.MOVE_COMP_BACK_SUCCESS, info.remoteInfo.uniqueName, "", result.second, moveBackCompTime);
                        Logger2.info(TAG, "moveCompBack success, compId is %s", info.remoteInfo.uniqueName);
                    } else {
                        Logger2.error(TAG, "[Stop Patch] moveCompBack failed! %s ,reason: %s", info.remoteInfo.uniqueName, result.second);
                        ApmTool.reportMoveCompPatch(ReportMoveDiffCode.MOVE_COMP_BACK_FAILURE, info.remoteInfo.uniqueName, "", result.second, moveBackCompTime);
                        // This reason string is compared exactly; if the fresh local info already
                        // shows the remote version, the failure is treated as an update done
                        // elsewhere and returns true with code 9.
                        if (TextUtils.equals("local comp version change", result.second)) {
                            //使用最新的版本号做判断
                            LocalComponentInfo localInfoNew = vitaFileManager.getLocalCompInfo(info.remoteInfo.uniqueName);
                            if (localInfoNew != null && TextUtils.equals(localInfoNew.getCompVersion(), curRemoteVersion)) {
                                Logger2.info(TAG, "moveCompBack fail but update by other process");
                                IrisDownloadService.getInstance().removeInfoById(actionResult.paths.taskId);
                                final String msg0 = "Component has been updated";
                                notifyListeners(ActionResult.complete(9, msg0, actionResult.compDownloadInfo));
                                return true;
                            }
                        }
                        // Local info is cleaned up or left in place before listeners hear code 19,
                        // according to the experiment handled in removeCompInfoAfterMoveBackFail.
                        removeCompInfoAfterMoveBackFail(info, versionCheckEnabled, targetLocalVersion, result);
                        final String msg = "move component failed.";
                        notifyListeners(ActionResult.create(19, msg, actionResult));
                        return false;
                    }
                }
            }
        }
        // The blacklist is checked after all preparation, including any moveCompBack, and for full
        // packages as well as diffs.
        if (VitaContext.getVitaManager().getBlacklistComps().contains(info.remoteInfo.uniqueName)) {
            Logger2.info(TAG, "[Stop Patch] Blacklist component: %s won't do Patch", info.remoteInfo.uniqueName);
            final String msg = "is hit black list";
            notifyListeners(ActionResult.complete(17, msg, actionResult.compDownloadInfo));
            return false;
        }
        // downloadingMeta.first holds the download URL; applyPatch also reads it to choose the
        // format.
        Logger2.info(TAG, "[Start patch] %s; [Patch type] %s; [Security Level] %s", info.remoteInfo.uniqueName, VitaInnerUtils.getPatchTypeValue(info, info.downloadingMeta.first), info.remoteInfo.securityLevel);
        if (VitaContext.getVitaManager() instanceof VitaManagerImpl) {
            ((VitaManagerImpl) VitaContext.getVitaManager()).notifyBeforeCompUpdate(info.remoteInfo.uniqueName, info.localVersion, info.remoteInfo.version);
        }
        return applyPatch(actionResult);
    }

    /**
     * Chooses the format, runs the patch through the component's patch object, then does the
     * success bookkeeping; the callback below reports failures and timings.
     */
    private boolean applyPatch(ActionResult result) {
        CompDownloadInfo compInfo = result.compDownloadInfo;
        // remoteInfo is not rechecked here; prepareComponent has already returned early when it is
        // null.
        if (compInfo == null || result.paths == null) {
            VitaContext.getErrorReporter().onUnexpected("comp id is null");
            return false;
        }
        // The zip-diff support flag is stored on the info so that a failure report can include it.
        compInfo.isSupportZipDiff = ABUtils.isSupportZipDiff();
        ApmTool.reportComponentUpdate(ReportPatchCode.START_PATCH, compInfo);
        if (VitaCipher.isValidCipherLevel(compInfo.remoteInfo.securityLevel)) {
            ApmTool.reportComponentUpdate(ReportPatchCode.START_DECRYPT, compInfo);
        }
        // Timing works in order: onPatchStart sets startTime, onPatched sets endTime, and
        // onSuccess measures from endTime. For example, start 1000, patched 1800 and success 1950
        // give a patchTime of 800 and a patchUpgradeTime of 150.
        PatchCallback patchCallback = new PatchCallback() {
            long startTime;
            long endTime;

            @Override
            public void onPatchStart(DiffPatcher diffPatcher) {
                diffPatcher.setPatchListener(new PatchListener() {
                    @Override
                    public void onStart(long decryptTime) {
                        compInfo.decryptTime = decryptTime;
                    }

                    @Override
                    public void onFinish(long decompressTime) {
                        compInfo.decompressTime = decompressTime;
                    }
                });
                startTime = System.currentTimeMillis();
                ApmTool.reportComponentUpdate(ReportPatchCode.PATCH_TO_EXTRA_DIR_START, compInfo);
            }

            @Override
            public void onPatched() {
                endTime = System.currentTimeMillis();
                compInfo.patchTime = endTime - startTime;
                Logger2.info(TAG, "compId is %s, patch time is %s", compInfo.remoteInfo.uniqueName, compInfo.patchTime);
                ApmTool.reportComponentUpdate(ReportPatchCode.PATCH_TO_EXTRA_DIR_SUCCESS, compInfo);
            }

            @Override
            public void onSuccess() {
                long patchUpgradeTime = System.currentTimeMillis();
                // Depends on onPatched having set endTime first; the field starts at 0.
                compInfo.patchUpgradeTime = patchUpgradeTime - endTime;
                Logger2.info(TAG, "compId is %s, patch upgrade time is %s", compInfo.remoteInfo.uniqueName, compInfo.patchUpgradeTime);
                ApmTool.reportComponentUpdate(ReportPatchCode.PATCH_UPGRADE_SUCCESS, compInfo);

                // For new-dir components, markCompDeleted is called with the per-version dir right
                // after a successful upgrade.
                if (NewDirCompUtils.isNewDirComp(compInfo.remoteInfo.uniqueName)) {
                    String dirName = compInfo.remoteInfo.uniqueName + File.separator + compInfo.remoteInfo.version;
                    Logger2.info(TAG, "patch success, clean redundancy files in new dir according to manifest file, dir is %s", dirName);
                    vitaFileManager.markCompDeleted(compInfo.remoteInfo.uniqueName, dirName);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Disk-full failures are reported and recorded only the first time a given key is
                // seen; other errors are reported every time. Listeners get code 20 in both cases.
                if (compInfo != null && compInfo.remoteInfo != null && canRetryPatch(e, compInfo.remoteInfo.uniqueName, compInfo.remoteInfo.version)) {
                    reportPatchFailure(e, compInfo, result.paths.extraPath, false);
                    // The key is added after the report, so the next identical disk-full failure
                    // makes canRetryPatch return false and skips reporting.
                    if (VitaInnerUtils.isDiskFullError(SafeCollections.getMessage(e))) {
                        failedCompKeys.add(buildFailKey(e, compInfo.remoteInfo.uniqueName, compInfo.remoteInfo.version));
                    }
                    // The no-space check is separate from the disk-full check, so one message can
                    // both record a key and start the low-storage clean.
                    if (VitaInnerUtils.isNoSpaceError(SafeCollections.getMessage(e))) {
                        Logger2.info(TAG, "on patch fail because of low storage, invoke clean");
                        VitaContext.getModuleProvider().getLowStorage().invokeLowStorageClean();
                    }
                }
                final String msg = "error occurs in component patch manager. \n" + SafeCollections.getMessage(e);
                notifyListeners(ActionResult.create(20, msg, result));
            }
        };

        // Order matters: a URL ending in ".br" gets the "br" type only when brotli is enabled;
        // otherwise it falls through and, since it matches neither ".7z" nor ".zip", ends with
        // download error 10 and result code 21.
        if (brotliEnabled && compInfo.downloadingMeta.first != null && compInfo.downloadingMeta.first.endsWith(SUFFIX_BR)) {
            compInfo.remoteInfo.diffType = "br";
        } else if (compInfo.downloadingMeta.first != null && compInfo.downloadingMeta.first.endsWith(SUFFIX_7Z)) {
            compInfo.remoteInfo.diffType = "7z";
        } else if (compInfo.downloadingMeta.first != null && compInfo.downloadingMeta.first.endsWith(SUFFIX_ZIP)) {
            compInfo.remoteInfo.diffType = "zip";
        } else {
            String msg = SafeFormatUtils.safeFormat("wrong component format: neither br, 7z nor zip. Url is: %s",
                    compInfo.downloadingMeta.first);
            Logger2.error(TAG, msg);
            VitaInnerUtils.reportDownloadError(10, msg, compInfo, result.paths.extraPath);
            notifyListeners(ActionResult.create(21, "wrong component format.", result));
            return false;
        }
        boolean upgrade;
        // New-dir components go to the upgrading pool with an explicit diff flag; others use
        // patchComponent, which gets no diff flag.
        if (NewDirCompUtils.isNewDirComp(compInfo.remoteInfo.uniqueName)) {
            boolean isDiff = VitaInnerUtils.isDiffPatch(compInfo, result.paths.extraPath);
            compInfo.remoteInfo.dirName = compInfo.remoteInfo.uniqueName + File.separator + compInfo.remoteInfo.version;
            upgrade = VitaContext.getComponentPatchManager().getComponentPatch(compInfo.remoteInfo.uniqueName).upgradeToUpgradingPool(result.paths.patchFilePath, isDiff, compInfo.remoteInfo, patchCallback);
        } else {
            upgrade = VitaContext.getComponentPatchManager().getComponentPatch(compInfo.remoteInfo.uniqueName).patchComponent(result.paths.patchFilePath, compInfo.remoteInfo, patchCallback);
        }

        Logger2.info(TAG, "[Patch result] %s, compId is %s ", upgrade, compInfo.remoteInfo.uniqueName);
        // The download record is removed and invalid files are cleaned whether the patch succeeded
        // or not.
        IrisDownloadService.getInstance().removeInfoById(result.paths.taskId);
        VitaContext.getVitaFileManager().cleanUpInvalid();
        // A failed patch returns without notifying here; any failure notification comes from the
        // callback's onFailure.
        if (!upgrade) {
            Logger2.info(TAG, "patch not success, compId is %s", compInfo.remoteInfo.uniqueName);
            return false;
        }

        if (VitaCipher.isValidCipherLevel(compInfo.remoteInfo.securityLevel)) {
            ApmTool.reportComponentUpdate(ReportPatchCode.DECRYPT_SUCCESS, compInfo);
        }
        ApmTool.reportComponentUpdate(ReportPatchCode.PATCH_SUCCESS, compInfo);
        // The comp index is updated from the repository's view after patching, not from the remote
        // info.
        LocalComponentInfo info = VitaContext.getModuleProvider().getLocalComponentRepo().getLocalComp(compInfo.remoteInfo.uniqueName);
        if (info != null) {
            CompIndexHelper.getInstance().upgradeCompIndex(info.dirName, info.uniqueName, info.version);
        }
        CompResourceVisitHelper.getInstance().updateCompId(compInfo.remoteInfo.uniqueName);
        String compId = compInfo.remoteInfo.uniqueName;
        if (VitaContext.getVitaManager() instanceof VitaManagerImpl) {
            VitaManagerImpl vitaManager = (VitaManagerImpl) VitaContext.getVitaManager();
            vitaManager.invokeCompUpdated(compId);
        }
        final String msg = "patch success.";
        // Success is sent last, after the index, the visit helper and the manager's update hook
        // have all been updated.
        notifyListeners(ActionResult.complete(0, msg, compInfo));
        return true;
    }


    /**
     * Called only when the AB flag is on and the real local version differs from the planned one.
     * If the real version already equals the remote one, it returns true with code 9; otherwise it
     * returns false with code 10.
     */
    private boolean handleVersionMismatch(String taskId, CompDownloadInfo info, String targetLocalVersion,
                                          String curRemoteVersion, String realLocalVersion) {
        Logger2.info(TAG, "[Stop Patch] before moveCompBack local version not match. comp:%s; realLocalVersion: %s; targetVersion: %s; remoteVersion: %s",
                info.remoteInfo.uniqueName, realLocalVersion, targetLocalVersion, curRemoteVersion);
        if (TextUtils.equals(realLocalVersion, curRemoteVersion)) {
            {
                IrisDownloadService.getInstance().removeInfoById(taskId);
                final String msg = "Component has been updated";
                notifyListeners(ActionResult.complete(9, msg, info));
            }
            return true;
        }
        //注意这里写回的是targetVersion
        VitaContext.getModuleProvider().getLocalComponentRepo().updateCompVersion(info.remoteInfo.uniqueName, targetLocalVersion);

        final String msg = "Local version has changed.";
        notifyListeners(ActionResult.complete(10, msg, info));
        return false;
    }

    /**
     * The experiment value decides whether to clean up. "0", the default, removes; "2" removes
     * unless the failure reason is the exact try-lock string; any other value, not just "1", skips
     * removal.
     */
    private void removeCompInfoAfterMoveBackFail(CompDownloadInfo info, boolean isNeedModifyVersion, String targetLocalVersion, Pair<Boolean, String> result) {
        String removeCompInfoMode = VitaContext.getConfigCenter().getExpValue("vita_remove_comp_info_when_move_back_fail_7030",
                RemoveCompInfoMode.MODE_DISABLED);
        boolean shouldRemove = true;
        if (!TextUtils.equals(RemoveCompInfoMode.MODE_DISABLED, removeCompInfoMode)) {
            if (TextUtils.equals(RemoveCompInfoMode.MODE_LOCK_AWARE, removeCompInfoMode)) {
                shouldRemove = !TextUtils.equals("try lock fail when move comp back", result.second);
                if (!shouldRemove) {
                    Logger2.info(TAG, "moveCompBack fail skip  removeCompInfo by try lock fail");
                }
            } else {
                Logger2.info(TAG, "moveCompBack fail skip removeCompInfo");
                shouldRemove = false;
            }
        }

        if (shouldRemove) {
            // When the version check flag was on, the repository version is written back to the
            // target; otherwise getCompInfoByName is called instead.
            if (isNeedModifyVersion) {
                VitaContext.getModuleProvider().getLocalComponentRepo().updateCompVersion(info.remoteInfo.uniqueName, targetLocalVersion);
            } else {
                vitaFileManager.getCompInfoByName(info.remoteInfo.uniqueName);
            }
        }

    }

    /**
     * Sends download error 7 with a detail map for every failure, and also error 23 for decrypt
     * failures. Disk-full errors skip the APM failure codes but still send these download errors.
     */
    private void reportPatchFailure(Exception e, CompDownloadInfo compInfo, String extraPath, boolean lockExists) {
        if (!VitaInnerUtils.isDiskFullError(SafeCollections.getMessage(e))) {
            if (e instanceof DecryptException) {
                ApmTool.reportComponentUpdate(ReportPatchCode.DECRYPT_FAILURE, compInfo);
            }
            ApmTool.reportComponentUpdate(ReportPatchCode.PATCH_FAILURE, compInfo);
        }
        // These defaults ("" and -1) are reported when the exception is neither PatchIoException
        // nor PatchFailure.
        String curPatchingFile = "";
        long oldFileSize = -1;
        ArrayMapBuilder mapBuilder = ArrayMapBuilder.create();
        if (e instanceof PatchIoException) {
            PatchIoException patchIoException = ((PatchIoException) e);
            curPatchingFile = patchIoException.filePath;
            oldFileSize = patchIoException.fileSize;
        } else if (e instanceof PatchFailure) {
            PatchFailure patchFailure = (PatchFailure) e;
            curPatchingFile = patchFailure.detail;
            // PatchFailure fills the same two report slots as PatchIoException: detail goes in as
            // the file name and costMillis as the old file size.
            oldFileSize = patchFailure.costMillis;
            mapBuilder.put("zip_patch_resultCode", patchFailure.stage + "");
            mapBuilder.put("is_zip_patch_available", patchFailure.fatal + "");
            Logger2.error(TAG, "[Patch Fail] apk diff info code: %d; isSupportZipPatch: %b; isZipPatchAvailable: %b", patchFailure.stage, patchFailure.retryable, patchFailure.fatal);
        }
        Logger2.error(TAG, "[Patch Fail] compName: %s; error: %s; curPatchingFile: %s; curFileSize: %d", compInfo.remoteInfo.uniqueName, SafeCollections.getMessage(e), curPatchingFile, oldFileSize);

        long availableSpace = VitaUtils.getAvailableInternalSpace();
        String availableSpaceStr = Formatter.formatFileSize(PddActivityThread.currentApplication().getApplicationContext(), availableSpace);

        // manifest_exists is true only when dirName is set, the file exists and its length is
        // above zero.
        File manifestFile = null;
        if (compInfo.remoteInfo.dirName != null) {
            manifestFile = vitaFileManager.getCompFile(compInfo.remoteInfo.dirName, compInfo.remoteInfo.uniqueName);
        }

        if (!TextUtils.isEmpty(compInfo.zipDiffFiles)) {
            mapBuilder.put("zip_diff_files", compInfo.zipDiffFiles);
        }

        mapBuilder.put("available_space", availableSpaceStr)
                .put("patching_file_name", curPatchingFile)
                .put("patching_old_file_size", String.valueOf(oldFileSize))
                .put("lock_file_existed", String.valueOf(lockExists))
                .put("manifest_exists", String.valueOf(manifestFile != null && SafeCollections.exists(manifestFile) && manifestFile.length() > 0))
                .put("secure_level", String.valueOf(compInfo.remoteInfo.securityLevel))
                .put("secure_key", String.valueOf(compInfo.remoteInfo.securityKey))
                .put("secure_version", String.valueOf(VitaContext.getVitaCipher().getCipherVersion()))
                .put("is_support_zip_patch", String.valueOf(compInfo.isSupportZipDiff))
                .put("is_zip_diff_package", String.valueOf(compInfo.isZipDiffPackage));

        VitaInnerUtils.reportDownloadError(
                7,
                SafeCollections.getMessage(e),
                compInfo,
                extraPath,
                mapBuilder.build());

        // The decrypt-specific report repeats the security fields under camel-case keys in a
        // separate event.
        if (e instanceof DecryptException) {
            Map<String, String> map = ArrayMapBuilder.create().put("secureLevel", String.valueOf(compInfo.remoteInfo.securityLevel))
                    .put("secureKey", String.valueOf(compInfo.remoteInfo.securityKey))
                    .put("secureVersion", String.valueOf(VitaContext.getVitaCipher().getCipherVersion()))
                    .build();
            VitaInnerUtils.reportDownloadError(
                    23,
                    SafeCollections.getMessage(e),
                    compInfo,
                    extraPath,
                    map);
        }
    }

    /**
     * Non-disk-full errors always pass. A disk-full error passes only until its key has been added
     * to failedCompKeys.
     */
    private boolean canRetryPatch(Exception e, String compName, String compVersion) {
        if (VitaInnerUtils.isDiskFullError(SafeCollections.getMessage(e))) {
            return !failedCompKeys.contains(buildFailKey(e, compName, compVersion));
        } else {
            return true;
        }
    }

    private String buildFailKey(Exception e, String compName, String compVersion) {
        // Plain concatenation with no separator, for example "foo" + "2.0" + "disk full" gives
        // "foo2.0disk full".
        return compName + compVersion + SafeCollections.getMessage(e);
    }

    private void notifyListeners(ActionResult result) {
        // Iterating a copy means callbacks that register or unregister during onResult don't
        // change this pass; null entries are skipped.
        Iterator iterator = SafeCollections.iterator(new ArrayList<>(listeners));
        while (iterator.hasNext()) {
            ResultCallback callback = (ResultCallback) iterator.next();
            if (callback == null) continue;
            callback.onResult(result);
        }
    }

}
