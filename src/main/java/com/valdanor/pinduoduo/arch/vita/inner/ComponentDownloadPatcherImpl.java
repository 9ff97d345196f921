/*
 * Drives each component through a download stage and then a patch stage, and turns each stage
 * result into listener events and manager notifications. startDownload saves each batch's
 * component names per directory in key-value storage. It then screens out blocked versions and
 * gives the rest to the downloader. Download results return through handleDownloadProcessResult,
 * which forwards a finished download with errorCode 0 to the patcher. Patch results return through
 * handlePatchProcessResult, which either hands the info back to the downloader or reports a final
 * outcome to the manager. The per-directory name sets are the shared state: a name is removed on
 * patch codes 0 and 9 or when its version is blocked, and the directory is deleted once its set is
 * empty.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.IFetcherListener;
import com.valdanor.pinduoduo.arch.vita.LocalCompRepository;
import com.valdanor.pinduoduo.arch.vita.VitaManagerImpl;
import com.valdanor.pinduoduo.arch.vita.listener.DownloadStateListener;
import com.valdanor.pinduoduo.arch.vita.listener.PatchStateListener;
import com.valdanor.pinduoduo.arch.vita.inner.download.ActionResult;
import com.valdanor.pinduoduo.arch.vita.manager.VitaUpdateManager;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xmg.mobilebase.brotli.BrotliLoader;

public final class ComponentDownloadPatcherImpl implements VitaUpdateManager {
    private final static String TAG = "Vita.ComponentDownloadPatcherImpl";
    /**
     * Prefix of the storage keys that map a directory name to the set of component names still in
     * flight there; the directory name is appended as is.
     */
    private final static String DOWNLOADING_PREFIX = "vita_downloading_components_";

    /**
     * Download-stage listeners; every notifier iterates a snapshot copy, so a listener may
     * register or unregister during its own callback.
     */
    private final List<DownloadStateListener> downloadListeners = new ArrayList<>();
    private final List<PatchStateListener> patchListeners = new ArrayList<>();
    private final ComponentPatcher patcher = new VitaPatcherImpl();
    private final ComponentDownloader downloader = new VitaDownloaderImpl();
    /**
     * Taken from VitaContext while the instance is being built, so the context must already hold
     * its file manager; the storage for the downloading sets comes from it on the next line.
     */
    private final LocalCompRepository fileManager = VitaContext.getVitaFileManager();
    private final IVitaMMKV mmkv = fileManager.getMmkv();
    /**
     * Evaluated once per instance and passed to both next-URL lookups.
     */
    private final boolean useBrotli = BrotliLoader.isAvailable();

    /**
     * Wires both stages back into this object: patch results go to handlePatchProcessResult and
     * download results to handleDownloadProcessResult.
     */
    public ComponentDownloadPatcherImpl() {
        patcher.canPatch(this::handlePatchProcessResult);
        downloader.addTask(this::handleDownloadProcessResult);
    }

    @Override
    public void startDownload(List<CompDownloadInfo> downloadInfoList) {
        // The list must not be null; an empty list returns before anything is written to storage.
        if (downloadInfoList.isEmpty()) {
            return;
        }

        // Runs before the loop because it may remove entries from downloadInfoList when their
        // directory set fails to commit, and those components are then never downloaded.
        saveDownloadingComponents(downloadInfoList);

        for (Iterator<CompDownloadInfo> iterator = SafeCollections.iterator(downloadInfoList); iterator.hasNext(); ) {
            CompDownloadInfo downloadInfo = iterator.next();
            // Entries without remote info are skipped silently and are never reported to the
            // manager.
            if (downloadInfo == null || downloadInfo.remoteInfo == null) {
                continue;
            }

            String compName = downloadInfo.remoteInfo.uniqueName;
            // A blocked component is reported to the manager as an EXCEPTION_PROTECTION failure
            // and never reaches the downloader. Its name is removed from the saved downloading set.
            if (VitaContext.getVitaManager().isBlock(compName, downloadInfo.remoteInfo.version)) {
                // 下载之前要再判断一次是否熔断
                IFetcherListener.ResultInfo resultInfo = new IFetcherListener.ResultInfo(IFetcherListener.ResultType.EXCEPTION_PROTECTION, "version block");
                notifyVitaManager(false, resultInfo, compName);
                // Removing the name can leave the directory's set empty, and in that case the
                // whole directory is deleted.
                clearDirIfIdle(downloadInfo);
                continue;
            }
            // The result of this download arrives later through handleDownloadProcessResult.
            downloader.startDownload(downloadInfo);
        }

    }

    @Override
    public void setComponentEnabled(String name, boolean enable) {
        // Forwarded unchanged; this class keeps no enabled state of its own.
        downloader.setEnabled(name, enable);
    }

    @Override
    public void addUpdateListener(DownloadStateListener updateListener) {
        // Duplicates are kept, so a listener added twice is notified twice, and a single remove
        // drops only one occurrence.
        downloadListeners.add(updateListener);
    }

    @Override
    public void removeUpdateListener(DownloadStateListener updateListener) {
        downloadListeners.remove(updateListener);
    }

    @Override
    public void addDownloadListener(PatchStateListener downloadListener) {
        // Registers for the patch-stage callbacks: onPatchStart, onDownloadSuccess and
        // onPatchFailure.
        patchListeners.add(downloadListener);
    }

    @Override
    public void removeDownloadListener(PatchStateListener downloadListener) {
        patchListeners.remove(downloadListener);
    }

    @Override
    public UpdateStatus getUpdateStatus() {
        // Reads the status kept by VitaInnerUtils, which reportProcessResult clears each time it
        // reports a mapped result.
        return VitaInnerUtils.getUpdateStatus();
    }

    /**
     * Returns the live downloader that the constructor registered with, not a copy.
     */
    public ComponentDownloader getDownloader() {
        return downloader;
    }

    // 1. 响应下载结果回调
    private void handleDownloadProcessResult(ActionResult result) {
        // messageType 1 only fires a start event and returns. Other results first raise listener
        // events by errorCode. Then, only for messageType 3, errorCode 0 goes to the patcher and
        // any other code is reported for stage 1. For example, messageType 3 with errorCode 2
        // fires no listener event and reaches the manager as DOWNLOAD_CALLBACK_ERROR.
        Logger2.info(TAG, "handleDownloadProcessResult#result is %s", result);
        // The helper called here sends onDownloadStart to each download listener, and nothing else
        // in this method runs for this type.
        if (result.messageType == 1) {
            // 下载开始
            notifyDownloadSuccess(result.downloadInfo);
            return;
        }

        switch (result.errorCode) {
            // For codes 1 and 11, no failure is raised if the target file already exists as a
            // valid file. Otherwise listeners hear of the failure only when no further URL is
            // left, so a failure with another URL still available stays silent here.
            case 1:
            case 11: {
                if (VitaInnerUtils.isValidFile(result.request.savePath + File.separator + result.request.fileName)) {
                    break;
                }
                // The first element of the returned pair is the next URL; a null or empty value is
                // treated as no URL left.
                if (TextUtils.isEmpty(VitaInnerUtils.acquireNextDownloadUrl(useBrotli, result.downloadInfo).first)) {
                    notifyDownloadFailed(result.downloadInfo, result.errorCode);
                }
                break;
            }
            case 0: {
                // Code 0 sends onDownloadFinish to every download listener before the patcher gets
                // the result below.
                notifyDownloadStart(result.downloadInfo);
                break;
            }

        }

        // Only messageType 3 moves the pipeline on. Codes 1 and 11 do reach reportProcessResult,
        // but they have no mapping there, so the manager hears nothing about them.
        switch (result.messageType) {
            case 3: {
                if (result.errorCode == 0) {
                    // 下载成功，可以继续进行了，发给Patcher
                    patcher.onProcessResult(result);
                } else {
                    // Stage 1 makes reportProcessResult skip errorCode 7.
                    reportProcessResult(result, 1);
                }
                break;
            }
        }
    }

    /**
     * Sends onDownloadStart to each listener, for messageType 1; it is skipped when downloadInfo
     * or its remoteInfo is null.
     */
    private void notifyDownloadSuccess(CompDownloadInfo downloadInfo) {
        if (downloadInfo == null || downloadInfo.remoteInfo == null) {
            return;
        }

        // The copy lets a callback add or remove listeners without a
        // ConcurrentModificationException on the shared list.
        List<DownloadStateListener> downloadStateListeners = new ArrayList<>(downloadListeners);
        for (Iterator<DownloadStateListener> iterator = SafeCollections.iterator(downloadStateListeners); iterator.hasNext(); ) {
            DownloadStateListener listener = iterator.next();
            listener.onDownloadStart(downloadInfo.remoteInfo);
        }
    }

    /**
     * Sends onDownloadFinish, for errorCode 0; only downloadInfo is checked, so listeners may
     * receive a null remoteInfo.
     */
    private void notifyDownloadStart(CompDownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return;
        }

        List<DownloadStateListener> downloadStateListeners = new ArrayList<>(downloadListeners);
        for (Iterator<DownloadStateListener> iterator = SafeCollections.iterator(downloadStateListeners); iterator.hasNext(); ) {
            DownloadStateListener listener = iterator.next();
            listener.onDownloadFinish(downloadInfo.remoteInfo);
        }
    }

    /**
     * Sends onDownloadFailure with the raw errorCode; like the notifier above, it passes
     * remoteInfo even when that is null.
     */
    private void notifyDownloadFailed(CompDownloadInfo downloadInfo, int errorCode) {
        if (downloadInfo == null) {
            return;
        }

        List<DownloadStateListener> downloadStateListeners = new ArrayList<>(downloadListeners);
        for (Iterator<DownloadStateListener> iterator = SafeCollections.iterator(downloadStateListeners); iterator.hasNext(); ) {
            DownloadStateListener listener = iterator.next();
            listener.onDownloadFailure(downloadInfo.remoteInfo, errorCode);
        }
    }

    /**
     * After a start message returns early, every other result first drops the downloader's
     * in-memory result for compKey and then raises listener events by errorCode. Finally it either
     * hands the info back to the downloader on the request's channel, for codes in
     * patchSuccessCodes, or reports it for stage 2. For example, code 0 fires onDownloadSuccess,
     * clears the name from its directory set and reaches the manager as SUCCESS. Code 20 can fire
     * onPatchFailure yet still goes back to the downloader.
     */
    private void handlePatchProcessResult(ActionResult result) {
        Logger2.info(TAG, "handlePatchProcessResult#result is %s", result);

        if (result.messageType == 1) {
            // 补丁开始
            notifyPatchStart(result.downloadInfo);
            return;
        }

        // The field is typed by the interface, which has no removeMemoryResult, so the cast is
        // needed to reach it.
        if (downloader instanceof VitaDownloaderImpl) {
            ((VitaDownloaderImpl) downloader).removeMemoryResult(result.compKey);
        }

        switch (result.errorCode) {
            case 0:
            // Both 0 and 9 take the component out of its directory set; only 0 notifies the patch
            // listeners.
            case 9: {
                if (result.errorCode == 0) {
                    // 补丁成功
                    notifyPatchDone(result.downloadInfo);
                }
                clearDirIfIdle(result.downloadInfo);
                break;
            }

            case 20: {
                // A disk-full message suppresses the failure event even when no URL is left; the
                // info still goes back to the downloader below, because 20 is in
                // patchSuccessCodes.
                if (VitaInnerUtils.isDiskFullError(result.errorMsg)) {
                    break;
                }

                if (TextUtils.isEmpty(VitaInnerUtils.acquireNextDownloadUrl(useBrotli, result.downloadInfo).first)) {
                    notifyPatchFailed(result.downloadInfo, result.errorCode);
                }
                break;
            }
        }

        // Only codes outside patchSuccessCodes reach the manager, which is how 0 and 9 end up
        // reported as SUCCESS.
        if (isPatchSuccessCode(result)) {
            downloader.putDownloadInfo(result.request.channel, result.downloadInfo);
        } else {
            reportProcessResult(result, 2);
        }
    }

    private boolean isPatchSuccessCode(ActionResult result) {
        return patchSuccessCodes.contains(result.errorCode);
    }

    /**
     * Sends onPatchStart; like the other patch notifiers, it is skipped when downloadInfo or its
     * remoteInfo is null.
     */
    private void notifyPatchStart(CompDownloadInfo downloadInfo) {
        if (downloadInfo == null || downloadInfo.remoteInfo == null) {
            return;
        }

        List<PatchStateListener> patchStateListeners = new ArrayList<>(patchListeners);
        for (Iterator<PatchStateListener> iterator = SafeCollections.iterator(patchStateListeners); iterator.hasNext(); ) {
            PatchStateListener listener = iterator.next();
            listener.onPatchStart(downloadInfo.remoteInfo);
        }
    }

    /**
     * Sends onDownloadSuccess to the patch listeners, for errorCode 0 only.
     */
    private void notifyPatchDone(CompDownloadInfo downloadInfo) {
        if (downloadInfo == null || downloadInfo.remoteInfo == null) {
            return;
        }

        List<PatchStateListener> patchStateListeners = new ArrayList<>(patchListeners);
        for (Iterator<PatchStateListener> iterator = SafeCollections.iterator(patchStateListeners); iterator.hasNext(); ) {
            PatchStateListener listener = iterator.next();
            listener.onDownloadSuccess(downloadInfo.remoteInfo);
        }
    }

    /**
     * Sends onPatchFailure with the raw errorCode, for code 20 once no URL is left.
     */
    private void notifyPatchFailed(CompDownloadInfo downloadInfo, int errorCode) {
        if (downloadInfo == null || downloadInfo.remoteInfo == null) {
            return;
        }

        List<PatchStateListener> patchStateListeners = new ArrayList<>(patchListeners);
        for (Iterator<PatchStateListener> iterator = SafeCollections.iterator(patchStateListeners); iterator.hasNext(); ) {
            PatchStateListener listener = iterator.next();
            listener.onPatchFailure(downloadInfo.remoteInfo, errorCode);
        }
    }

    // current stage: 1- download 2- patch
    private void reportProcessResult(ActionResult actionResult, int stage) {
        // A code with no case, such as 1 or 11, leaves resultType null. The method then returns
        // without clearing the update status or notifying the manager.
        IFetcherListener.ResultType resultType = null;
        boolean success = false;

        String compKey = actionResult.compKey;

        switch (actionResult.errorCode) {
            case 12:
            case 15:
                resultType = IFetcherListener.ResultType.EXCEPTION_PROTECTION;
                break;
            case 3:
            case 5:
            case 99:
                resultType = IFetcherListener.ResultType.DOWNLOAD_HANDLE_ERROR;
                break;
            case 2:
                resultType = IFetcherListener.ResultType.DOWNLOAD_CALLBACK_ERROR;
                break;
            case 7:
                // not reported during the download stage
                if (stage == 1) {
                    break;
                }
            // In the patch stage, code 7 falls through into these cases and is reported as
            // EXCEPTION_PROTECTION.
            case 22:
            case 23:
            case 24:
                resultType = IFetcherListener.ResultType.EXCEPTION_PROTECTION;
                break;
            case 8:
                resultType = IFetcherListener.ResultType.PATCH_FAIL;
                break;
            case 17:
                resultType = IFetcherListener.ResultType.BLACK_LIST;
                break;
            case 25:
                resultType = IFetcherListener.ResultType.ALL_RETRY_FAIL;
                break;
            // These are the only codes reported with success set to true.
            case 0:
            case 9:
                resultType = IFetcherListener.ResultType.SUCCESS;
                success = true;
                break;
        }

        if (resultType == null) {
            return;
        }

        // Cleared only when a result is actually reported; getUpdateStatus reads this status.
        VitaInnerUtils.clearUpdateStatus();
        IFetcherListener.ResultInfo resultInfo = new IFetcherListener.ResultInfo(resultType, actionResult.errorMsg);
        notifyVitaManager(success, resultInfo, compKey);
    }

    /**
     * The manager from VitaContext must be a VitaManagerImpl, or the cast throws. Each call in
     * this class passes exactly one key.
     */
    private void notifyVitaManager(boolean success, IFetcherListener.ResultInfo resultInfo, String... compKeys) {
        if (compKeys == null) {
            return;
        }

        VitaManagerImpl vitaManager = (VitaManagerImpl) VitaContext.getVitaManager();
        vitaManager.notifyCompFinishUpdate(success, resultInfo, compKeys);
    }

    /**
     * Components are grouped by directory so each directory gets one key. For example, components
     * a and b in directory d become DOWNLOADING_PREFIX + "d" = {a, b}. A later batch for the same
     * directory merges into that key rather than overwriting it.
     */
    private synchronized void saveDownloadingComponents(List<CompDownloadInfo> downloadInfoList) {
        // The batch is grouped first so that each directory costs one read and one commit.
        Map<String, Set<String>> dirNameMappingCompName = new HashMap<>();

        for (Iterator<CompDownloadInfo> infoIterator = SafeCollections.iterator(downloadInfoList); infoIterator.hasNext(); ) {
            CompDownloadInfo downloadInfo = infoIterator.next();
            // Every entry and its remoteInfo must be non-null here, although the loop in
            // startDownload tolerates nulls.
            String dirName = downloadInfo.remoteInfo.dirName;
            String compName = downloadInfo.remoteInfo.uniqueName;

            Set<String> compNames = SafeCollections.get(dirNameMappingCompName, dirName);
            if (compNames == null) {
                compNames = new HashSet<>();
            }

            compNames.add(compName);
            SafeCollections.put(dirNameMappingCompName, downloadInfo.remoteInfo.dirName, compNames);
        }

        for (Map.Entry<String, Set<String>> entry : dirNameMappingCompName.entrySet()) {
            // The stored set is copied before names are added, so the object returned by storage
            // is not changed in place.
            Set<String> mergedSet = new HashSet<>(mmkv.getStringSet(DOWNLOADING_PREFIX + entry.getKey(), new HashSet<>()));
            mergedSet.addAll(entry.getValue());
            boolean isSuccess = mmkv.edit().putStringSet(DOWNLOADING_PREFIX + entry.getKey(), mergedSet).commit();
            if (!isSuccess) {
                // 如果存储失败，则需要将下载列表移除相关组件，避免无法清理
                Set<String> compNames = entry.getValue();
                if (compNames == null) {
                    continue;
                }

                // Matching is by unique name only, so an entry with the same name in another
                // directory is removed too. The removal changes the caller's own list, which
                // startDownload then iterates.
                for (Iterator<CompDownloadInfo> iterator = SafeCollections.iterator(downloadInfoList); iterator.hasNext(); ) {
                    CompDownloadInfo downloadInfo = iterator.next();
                    if (downloadInfo == null) {
                        continue;
                    }

                    String compName = downloadInfo.remoteInfo.uniqueName;

                    if (compNames.contains(compName)) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Example: directory d holds {a, b}. Finishing a leaves {b} and keeps d; finishing b leaves {}
     * and deletes d. A null dirName or a failed commit counts as not removed, so the directory is
     * kept. remoteInfo must be non-null.
     */
    private void clearDirIfIdle(CompDownloadInfo downloadInfo) {
        String dirName = downloadInfo.remoteInfo.dirName;
        boolean isRemoved = dirName != null && removeDownloadingComponent(dirName, downloadInfo.remoteInfo.uniqueName);
        if (isRemoved && isDirIdle(dirName)) {
            fileManager.deleteCompDir(dirName);
        }
    }

    /**
     * The set is rewritten even when compName was absent, so the result shows only whether the
     * commit succeeded, not whether the name was present.
     */
    private synchronized boolean removeDownloadingComponent(String dirName, String compName) {
        Set<String> originSet = mmkv.getStringSet(DOWNLOADING_PREFIX + dirName, new HashSet<>());
        Set<String> newSet = new HashSet<>(originSet);
        newSet.remove(compName);
        return mmkv.edit().putStringSet(DOWNLOADING_PREFIX + dirName, newSet).commit();
    }

    /**
     * A directory with no stored key also counts as idle, because the default is an empty set.
     */
    private boolean isDirIdle(String dirName) {
        Set<String> compNames = mmkv.getStringSet(DOWNLOADING_PREFIX + dirName, new HashSet<>());
        return compNames.isEmpty();
    }

    private final static int CODE_ONE = 1;
    private final static int CODE_TWO = 2;
    // patch results whose download info is handed back to the downloader instead of being reported
    private final List<Integer> patchSuccessCodes = Arrays.asList(13, 14, 16, 18, 19, 10, 20, 21);
}
