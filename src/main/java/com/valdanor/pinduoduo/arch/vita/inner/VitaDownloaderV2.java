/*
 * Downloads Vita components through the Iris download service, then verifies and patches each
 * downloaded package into local storage. A batch enters through startDownload(List).
 * processDownloadList records the in-flight names per directory in MMKV, drops blocked versions
 * and starts each component. The single-component startDownload reuses or replaces any Iris task
 * whose caller id is stored under "vita-comp-" plus the unique name. Every Iris result returns
 * through one shared callback into handleDownloadResponse, which fails or retries the task, or
 * hands the file to the file-operation executor for sign verification, prepareAndPatch and
 * runPatch. Each failure either moves on to the next candidate URL or ends the task through
 * finishWithResult.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.app.PddActivityThread;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.melvetor.android.common.build.AppBuildConfig;
import com.google.gson.Gson;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadEngine;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadRequest;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisCallerInfo;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.arch.vita.CompIndexHelper;
import com.valdanor.pinduoduo.arch.vita.IFetcherListener.ResultInfo;
import com.valdanor.pinduoduo.arch.vita.IFetcherListener.ResultType;
import com.valdanor.pinduoduo.arch.vita.LocalCompRepository;
import com.valdanor.pinduoduo.arch.vita.VitaManagerImpl;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.constants.VitaConstants.ReportMoveDiffCode;
import com.valdanor.pinduoduo.arch.vita.constants.VitaConstants.ReportPatchCode;
import com.valdanor.pinduoduo.arch.vita.fs.executor.FsOperationExecutor;
import com.valdanor.pinduoduo.arch.vita.inner.VitaDownload.PatchType;
import com.valdanor.pinduoduo.arch.vita.listener.DownloadStateListener;
import com.valdanor.pinduoduo.arch.vita.listener.PatchStateListener;
import com.valdanor.pinduoduo.arch.vita.manager.ComponentPatcher;
import com.valdanor.pinduoduo.arch.vita.manager.VitaUpdateManager;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ApmTool;
import com.valdanor.pinduoduo.arch.vita.utils.ArrayMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.GsonUtil2;
import com.valdanor.pinduoduo.arch.vita.utils.HostUtil;
import com.valdanor.pinduoduo.arch.vita.utils.NewDirCompUtils;
import com.valdanor.pinduoduo.arch.vita.utils.SafeUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.vita.patch.error.DecryptException;
import com.valdanor.pinduoduo.vita.patch.error.PatchFailure;
import com.valdanor.pinduoduo.vita.patch.error.PatchIoException;
import com.valdanor.pinduoduo.vita.patch.inner.DiffPatcher;
import com.valdanor.pinduoduo.vita.patch.inner.VitaCipher;
import com.valdanor.pinduoduo.vita.patch.listener.PatchListener;
import com.valdanor.pinduoduo.vita.patch.md5.Md5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xmg.mobilebase.brotli.BrotliLoader;

/**
 * 基于 Iris 下载器的 Vita 组件下载与 patch 实现。
 */
public class VitaDownloaderV2 implements VitaUpdateManager {

    private static final String LOG_TAG = "Vita.VitaDownloaderV2";

    /**
     * Volatile so that the double-checked locking in get() publishes a fully constructed instance
     * to other threads.
     */
    private static volatile VitaDownloaderV2 INSTANCE;
    /**
     * Iris 下载渠道。
     */
    public static final String DOWNLOAD_CHANNEL = "vita_download_channel";
    /** 下载中组件集合的 MMKV key 前缀，拼接 dirName。 */
    private static final String DOWNLOADING_KEY_PREFIX = "vita_downloading_components_";
    /** 单组件下载 Caller Key 前缀，拼接组件 uniqueName。 */
    private static final String COMP_KEY_PREFIX = "vita-comp-";
    /** 7z 包后缀。 */
    private static final String EXT_7Z = ".7z";
    /** zip 包后缀。 */
    private static final String EXT_ZIP = ".zip";
    /** brotli 包后缀。 */
    private static final String EXT_BR = ".br";
    /** no space left on device 错误片段。 */
    private static final String ERR_NO_SPACE = "No space left on device";
    /** write failed: ENOSPC 错误片段。 */
    private static final String ERR_WRITE_ENOSPC = "write failed: ENOSPC (No space left on device)";
    /** open failed: ENOSPC 错误片段。 */
    private static final String ERR_OPEN_ENOSPC = "open failed: ENOSPC (No space left on device)";
    /** disk space overflow 错误片段。 */
    private static final String ERR_DISK_OVERFLOW = "Disk space overflow";
    /** read only file system 错误片段。 */
    private static final String ERR_READ_ONLY = "Read-only file system";
    /** permission denied 错误片段。 */
    private static final String ERR_PERMISSION_DENIED = "Permission denied";
    /**
     * Static and shared by every task. The scheduleDownload task marks a component with
     * startUpdate and clears it in a finally block, and finishWithResult also clears it, so only
     * one component is reported as updating at a time.
     */
    private static final UpdateStatus UPDATE_STATUS = new UpdateStatus();

    /**
     * Decodes the CompDownloadInfo JSON that startDownload stores as Iris appData, both in
     * handleDownloadResponse and in checkDownloadQueue.
     */
    private final Gson gson = new Gson();

    private final IrisDownloadService irisDownloader;

    /**
     * One callback instance is passed to every caller.start and irisDownloader.resume, so every
     * Iris result, new or resumed, goes through handleDownloadResponse.
     */
    private final DownloadCallback<DownloadResponse> downloadCallback;
    /**
     * Holds keys from buildFailKey for retryable download errors that were already reported. A
     * second identical failure of the same component version is then not reported or recorded
     * again; the set lives in memory only, for as long as the singleton does.
     */
    private final Set<String> failedDownloadKeys = new HashSet<>();
    /**
     * Holds keys from buildExceptionFailKey for storage or permission patch failures. A repeat of
     * the same message for the same component version skips reporting, the no-space cleanup and
     * re-recording.
     */
    private final Set<String> patchFailKeys = new HashSet<>();
    /**
     * DownloadStateListeners that are told when a component's download starts, finishes or fails;
     * each notify method iterates over a copy of this list.
     */
    private final List<DownloadStateListener> componentListeners;
    /**
     * PatchStateListeners that are told when patching starts, succeeds or fails; they are notified
     * from notifyDownloadComplete, notifyPatchComplete and notifyPatchFailed.
     */
    private final List<PatchStateListener> downloadStateListeners;

    private final LocalCompRepository fileManager;
    private final IVitaMMKV mmkv;
    /**
     * Read once at construction. When false, acquireNextDownloadUrl never starts with a br diff or
     * br full package, and runPatch rejects a ".br" URL as a wrong format.
     */
    private final boolean brotliEnabled;

    /**
     * Reads the file manager from VitaContext, so VitaContext must be set up before the first
     * get() call.
     */
    private VitaDownloaderV2() {
        componentListeners = new ArrayList<>();
        downloadStateListeners = new ArrayList<>();
        irisDownloader = IrisDownloadService.getInstance();
        // Progress is ignored. Only completion results matter, and they are forwarded unchanged to
        // handleDownloadResponse.
        downloadCallback = new DownloadCallback<DownloadResponse>() {
            @Override
            public void onCompleted(DownloadResponse downloadResponse) {
                handleResponse(downloadResponse);
            }

            @Override
            public void onProgress(long current, long total) {
            }

            public void handleResponse(DownloadResponse downloadResponse) {
                handleDownloadResponse(downloadResponse);
            }
        };
        fileManager = VitaContext.getVitaFileManager();
        mmkv = fileManager.getMmkv();
        brotliEnabled = BrotliLoader.isAvailable();
    }

    public static VitaDownloaderV2 get() {
        // Double-checked locking: the unsynchronized null check keeps later calls lock-free, and
        // the second check inside the lock stops two racing threads from each building an
        // instance.
        if (INSTANCE == null) {
            synchronized (VitaDownloaderV2.class) {
                if (INSTANCE == null) {
                    INSTANCE = new VitaDownloaderV2();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public UpdateStatus getUpdateStatus() {
        return UPDATE_STATUS;
    }

    /**
     * 处理 Iris 下载回调。
     * <p>
     * 下载成功后在文件操作线程中验签并执行 patch / move / index 更新相关逻辑。
     * </p>
     */
    private void handleDownloadResponse(DownloadResponse response) {
        Logger2.info(LOG_TAG, "onReceive: %s", response);
        if (response == null) {
            Logger2.error(LOG_TAG, "DownloadResponse is empty");
            return;
        }
        // The appData is the CompDownloadInfo JSON written by startDownload, so this info is a
        // freshly decoded object carrying the URL and meta chosen at request time. If it cannot be
        // decoded, no component is known, so the Iris record is simply removed.
        CompDownloadInfo info = SafeUtils.fromJson(gson, response.getAppData(), CompDownloadInfo.class);
        if (info == null) {
            IrisDownloadService.getInstance()
                    .removeInfoById(response.getId());
            Logger2.error(LOG_TAG, "compDownloadInfo is null. %s", response.getUrl());
            return;
        }

        // For V3 components the signature comes from the x-pos-meta-digest response header. It
        // replaces the second element of downloadingMeta while keeping the URL in the first
        // element. Without headers, the previously stored value stays.
        if (info.remoteInfo.isV3Comp) {
            Map headers = response.getHeaders();
            Logger2.info(LOG_TAG, "onReceive V3 comp %s", info.remoteInfo.uniqueName);
            if (headers != null) {
                info.downloadingMeta = new Pair<>(info.downloadingMeta.first,
                        (String) SafeCollections.get(headers, "x-pos-meta-digest"));
            } else {
                Logger2.warn(LOG_TAG, "v3 comp %s has no header : x-pos-meta-digest", info.remoteInfo.uniqueName);
            }
            // A download that reached status 8 but still has no digest is tracked under error 42
            // before processing continues.
            if (TextUtils.isEmpty(info.downloadingMeta.second) && response.getStatus() == 8) {
                VitaContext.getErrorTracker()
                        .track(info.remoteInfo.uniqueName, 42);
            }
        }
        // The total size is divided by 1024, so 2048 becomes 2.0. Costs are clamped at zero so
        // negative values never reach the reports.
        info.downloadSize = (response.getTotalSize() / 1024.0F);
        info.downloadTime = Math.max(0, response.getTotalCost());
        info.downloadUrl = response.getUrl();
        info.reWritedHost = VitaUtils.getHost(response.getInnerRealUseUrl());
        info.downloadNetTime = Math.max(0, response.getDownloadCost());
        info.downloadIsJumpSuspend = response.isEverBeenInterrupted();
        info.downloadIsBgSuspend = response.isEverBeenPaused();
        // Any status other than 8 takes the failure path. For 16, the first occurrence of a
        // retryable error (or any non-retryable error) is reported as event 11 and its key is
        // recorded, and onDownloadFailed then runs in every case. Other statuses end the task with
        // DOWNLOAD_CALLBACK_ERROR and no retry.
        if (response.getStatus() != 8) {
            Logger2.error(LOG_TAG, "Download NOT Success. compId: %s. responseCode: %d; ErrorCode: %d; ErrorMsg: %s",
                    info.remoteInfo.uniqueName, response.getResponseCode(), response.getErrorCode(), response.getErrorMsg());
            if (response.getStatus() == 16) {
                if (isRetryAllowed(response, info.remoteInfo.uniqueName, info.remoteInfo.version)) {
                    reportPatchEvent(11,
                            "downloadErrorReason: " + response.getErrorCode() + "-" + response.getResponseCode(),
                            info, response);
                    failedDownloadKeys.add(buildFailKey(response.getErrorCode(), response.getResponseCode(),
                            info.remoteInfo.uniqueName, info.remoteInfo.version));
                }
                onDownloadFailed(response, info);
            } else {
                finishWithResult(info, false, new ResultInfo(ResultType.DOWNLOAD_CALLBACK_ERROR, "download error. " + response.getStatus()));
                Logger2.info(LOG_TAG, "Download error. status: %d; uniqueName: %s", response.getStatus(), info.remoteInfo.uniqueName);
            }
            return;
        }
        // Success path order: download-state listeners hear that the download finished, the
        // optional manual-update callback runs, and then the file is queued for verification and
        // patching.
        notifyComponentRemoved(info.remoteInfo);

        notifyManualUpdate(info);

        scheduleDownload(response, info);
    }

    private void notifyManualUpdate(CompDownloadInfo info) {
        // Runs only when the manual-update switch is on. The patch type is read from the URL
        // stored in downloadingMeta.
        if (!ABUtils.isCompManualUpdateSwitch()) {
            return;
        }
        PatchType patchType = VitaDownload.getPatchType(info, info.downloadingMeta.first);
        boolean isDegrade = info.isDegrade;
        // Only the three diff types count as a diff.
        boolean isDiff = (patchType == PatchType.BR_DIFF
                || patchType == PatchType.Z7_DIFF
                || patchType == PatchType.ZIP_DIFF);
        // The suffix is "br" for BR_DIFF or BR_FULL and "7z" for Z7_DIFF or Z7_FULL. Every other
        // type, including UNKNOWN and the zip types, gives "zip".
        String suffix = (patchType == PatchType.BR_DIFF
                || patchType == PatchType.BR_FULL) ? "br"
                : (patchType == PatchType.Z7_DIFF
                || patchType == PatchType.Z7_FULL) ? "7z" : "zip";
        VitaContext.getModuleProvider().getComponentCallback().onDownloadFinished(info, isDegrade, isDiff, suffix);
    }

    private boolean isRetryAllowed(DownloadResponse response, String compId,
                                   String version) {
        // Returns false only for a retryable error whose key is already in failedDownloadKeys;
        // non-retryable errors always return true. Example: the first 503 for component a at
        // version 2 returns true and handleDownloadResponse records the key, and a second
        // identical 503 returns false.
        if (isRetryableError(response)) {
            return !failedDownloadKeys.contains(
                    buildFailKey(response.getErrorCode(), response.getResponseCode(), compId, version));
        }
        return true;
    }

    private String buildFailKey(final int errorCode, final int responseCode,
                                final String compId, final String version) {
        // Plain concatenation with no separator between id and version. For example, "a", "1.2",
        // errorCode -3 and responseCode 0 give "a1.2-3-0".
        return compId + version + errorCode + "-" + responseCode;
    }

    private boolean isRetryableError(DownloadResponse response) {
        int responseCode = response.getResponseCode();
        int errorCode = response.getErrorCode();
        // True for response codes 400 to 487, response codes 500 to 599, or error codes -100 to
        // -1. For example, 404 is true, 488 is false, and response 200 with error 0 is false.
        return (400 <= responseCode
                && responseCode < 488)
                || (500 <= responseCode
                && responseCode < 600)
                || (-100 <= errorCode
                && errorCode < 0);
    }

    private boolean isFileReady(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        final File file = new File(path);
        // A file counts as ready only when the path is non-empty, the file exists and its length
        // is above zero.
        return SafeCollections.exists(file) && file.length() > 0;
    }

    private void scheduleDownload(DownloadResponse response, CompDownloadInfo info) {
        // Unless the priority is already 8 or the flow-control flag is on, immediacy and priority
        // are refreshed from the component callback. They then set the executor order used below.
        boolean checkImmediateDownload =
                AbTestManager.getAbTest().isFlowControl("ab_vita_set_immediatedownload_6030", false);
        if (info.downloadPriority != 8 || checkImmediateDownload) {
            info.downloadImmediately = VitaContext.getModuleProvider().getComponentCallback()
                    .isComponentAvailable(info.remoteInfo.uniqueName);
            info.downloadPriority = VitaContext.getModuleProvider().getComponentCallback()
                    .getComponentVersion(info.remoteInfo.uniqueName);
        }

        long startTime = System.currentTimeMillis();

        Logger2.debug(LOG_TAG, "execute:run1 compId:%s, downloadImmediately:%b, downloadPriority:%d, startTime: %d, backgroundDownload: %b",
                info.remoteInfo.uniqueName, info.downloadImmediately, info.downloadPriority, startTime, info.remoteInfo.backgroundDownload);

        // The executor flag is the inverse of remoteInfo.backgroundDownload. On staging builds it
        // is also false for names containing "titan".
        boolean isBgDownload = AppBuildConfig.isStaging ?
                !info.remoteInfo.backgroundDownload && !info.remoteInfo.uniqueName.contains("titan")
                : !info.remoteInfo.backgroundDownload;
        FsOperationExecutor.get().submit(() -> {
            Logger2.info(LOG_TAG, "execute:run2 compId:%s, downloadImmediately:%b, downloadPriority:%d, startTime: %d, "
                            + "currentTime:%d, costTime:%d, backgroundDownload: %b", info.remoteInfo.uniqueName, info.downloadImmediately, info.downloadPriority,
                    startTime, System.currentTimeMillis(), (System.currentTimeMillis() - startTime), info.remoteInfo.backgroundDownload);
            // The task runs later on the executor thread, so the file is checked again there. A
            // missing file is reported as event 46 and ends the task without a retry.
            if (!isFileReady(response.getFileSavePath())) {
                Logger2.info(LOG_TAG, "PatchFile is not found for %s", info.remoteInfo.uniqueName);
                reportPatchEvent(46,
                        "Patch file not found before verifying the sign.", info, response);
                finishWithResult(info, false, new ResultInfo(ResultType.PATCH_FAIL,
                        "PatchFile is not found"));
                return;
            }
            // If the installed version already equals the target, the work is treated as done. The
            // Iris record is removed and the task finishes as SUCCESS without patching.
            String realLocalVersion = fileManager.getCompVersion(info.remoteInfo.uniqueName);
            String targetVersion = info.remoteInfo.version;
            if (TextUtils.equals(realLocalVersion, targetVersion)) {
                Logger2.info(LOG_TAG, "Component has been updated, skip this update. comp:%s; "
                        + "localVersion: %s; targetVersion: %s", info.remoteInfo.uniqueName, realLocalVersion, targetVersion);
                IrisDownloadService.getInstance()
                        .removeInfoById(response.getId());
                finishWithResult(info, true, new ResultInfo(ResultType.SUCCESS,
                        "Component has been updated"));
                return;
            }
            String originLocalVersion = info.localVersion;
            // A diff is applied only if the installed version still equals the localVersion
            // recorded when the download was queued. Otherwise event 20 is reported and
            // retryDownload moves on to the next candidate URL.
            if (isPatchTypeDiff(info, response) && !TextUtils.equals(realLocalVersion, originLocalVersion)) {
                Logger2.info(LOG_TAG, "Local version has changed, don't do patch. comp:%s; realLocalVersion: "
                        + "%s; targetVersion: %s", info.remoteInfo.uniqueName, realLocalVersion, originLocalVersion);
                final String patchTypeConflictCode = "local version has changed";
                reportPatchEvent(20, patchTypeConflictCode, info, response);
                retryDownload(response, info, patchTypeConflictCode);
                return;
            }

            // The try/finally makes sure UPDATE_STATUS is cleared even if verification or patching
            // throws.
            UPDATE_STATUS.startUpdate(info.remoteInfo.uniqueName);
            try {
                // The IOException is kept so that its message, rather than the signature, becomes
                // the reason for event 6 when verification fails.
                boolean isSignVerified = false;
                IOException ioException = null;
                try {
                    isSignVerified = verifyFileSign(response.getFileSavePath(), info.downloadingMeta.second);
                } catch (IOException e) {
                    ioException = e;
                }
                if (isSignVerified) {
                    ApmTool.reportComponentUpdate(ReportPatchCode.DOWNLOAD_SUCCESS, info);
                    final String dirName = info.remoteInfo.dirName;
                    // The component leaves the MMKV downloading set, and the directory may be
                    // deleted, only when prepareAndPatch returns true; on any failure the entry
                    // stays.
                    if (prepareAndPatch(response, info)) {
                        cleanupDirectory(info, dirName);
                    }
                    Logger2.info(LOG_TAG, "End process downloaded file: %s in Thread: %d",
                            info.remoteInfo.uniqueName, Thread.currentThread().getId());
                } else {
                    Logger2.info(LOG_TAG, "Sign verify Fails for %s, sign is %s",
                            info.remoteInfo.uniqueName, info.downloadingMeta.second);
                    String message = ioException != null ? ioException.getMessage() : info.downloadingMeta.second;
                    reportPatchEvent(6, message, info, response);
                    onDownloadFailed(response, info);
                }
            } finally {
                UPDATE_STATUS.clear();
            }
        }, info.downloadPriority, isBgDownload, info.remoteInfo.sortSeq, info.remoteInfo.uniqueName);
    }

    private boolean verifyFileSign(String downloadedFilePath, String signature) throws IOException {
        // Returns false for an empty path or a missing file. The stream is always closed in the
        // finally block, and an IOException from opening or verifying reaches the caller.
        if (TextUtils.isEmpty(downloadedFilePath)) {
            return false;
        }
        File downloadedFile = new File(downloadedFilePath);
        if (!SafeCollections.exists(downloadedFile)) {
            return false;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(downloadedFile);
            return VitaUtils.verifySignature(signature, fis);
        } finally {
            VitaUtils.closeQuietly(fis);
        }
    }

    /**
     * 下载失败后的统一处理入口。
     * <p>
     * 触发重试逻辑；非可重试错误且没有候选 URL 时通知下载失败。
     * </p>
     */
    private void onDownloadFailed(DownloadResponse response, CompDownloadInfo info) {
        Logger2.info(LOG_TAG, "[download failed] %s", info.remoteInfo.uniqueName);
        // retryDownload always runs first and may start the next candidate. When it does start
        // one, startDownload overwrites downloadingMeta, so the lookup below works out the
        // candidate after the one now downloading.
        retryDownload(response, info, "download failed");

        // For non-retryable errors, listeners hear of the failure with reason 1 only when no
        // further candidate URL is left, and DOWNLOAD_FAILURE is reported either way.
        if (!isRetryableError(response)) {
            String retryUrl = acquireNextDownloadUrl(info).first;
            if (TextUtils.isEmpty(retryUrl)) {
                notifyComponentFailed(info.remoteInfo, 1);
            }

            ApmTool.reportComponentUpdate(ReportPatchCode.DOWNLOAD_FAILURE, info);
        }
    }

    /**
     * 清理当前下载任务，从候选 URL 中选择下一个重新下载。
     */
    private void retryDownload(DownloadResponse response, CompDownloadInfo compDownloadInfo, String reason) {
        Logger2.info(LOG_TAG, "Retry download");

        // The current Iris record is removed before the next URL is chosen.
        IrisDownloadService.getInstance().removeInfoById(response.getId());

        // The next URL depends on the type of the URL in downloadingMeta; see
        // acquireNextDownloadUrl.
        Pair<String, String> nextUrl = acquireNextDownloadUrl(compDownloadInfo);
        if (!TextUtils.isEmpty(nextUrl.first)) {
            Logger2.info(LOG_TAG, "[Retry download] for %s", compDownloadInfo.remoteInfo.uniqueName);
            // Marks the download as degraded before startDownload serialises the info, so the
            // retried request's appData carries the flag. The return value of startDownload is not
            // checked here.
            compDownloadInfo.isDegrade = true;
            startDownload(compDownloadInfo);
            getPatchTypeName(compDownloadInfo, nextUrl.first);
        } else {
            // With no candidate left, the task ends as ALL_RETRY_FAIL and the given reason is
            // added to the message.
            ResultInfo resultInfo = new ResultInfo(ResultType.ALL_RETRY_FAIL, ("No more url to retry: " + reason));
            finishWithResult(compDownloadInfo, false, resultInfo);
            Logger2.error(LOG_TAG, "No more url to retry download: %s", compDownloadInfo.remoteInfo.uniqueName);
        }
    }

    /**
     * 在验签通过后执行 patch 相关逻辑。
     * <p>
     * 包括目录与 manifest 校验、文件分离准备、moveCompBack 和黑名单检查。
     * 该方法由文件操作线程调用。
     * </p>
     */
    private boolean prepareAndPatch(DownloadResponse response, CompDownloadInfo compDownloadInfo) {
        // Null guards end the task with EXCEPTION_PROTECTION. For a null info a placeholder
        // CompDownloadInfo is passed, since finishWithResult needs an object.
        if (compDownloadInfo == null) {
            ResultInfo resultInfo = new ResultInfo(ResultType.EXCEPTION_PROTECTION, "compDownloadInfo is null");
            finishWithResult(new CompDownloadInfo(null, ""), false, resultInfo);
            return false;
        }
        if (compDownloadInfo.remoteInfo == null) {
            ResultInfo resultInfo = new ResultInfo(ResultType.EXCEPTION_PROTECTION, "compDownloadInfo remote is null");
            finishWithResult(compDownloadInfo, false, resultInfo);
            return false;
        }
        // Patch-start listeners are notified before any of the checks below, so a later failure in
        // this method still follows an onPatchStart.
        notifyDownloadComplete(compDownloadInfo.remoteInfo);

        Logger2.info(LOG_TAG, "download succeed and sign is verified: %s",
                compDownloadInfo.remoteInfo.uniqueName);

        // The file is checked again here. A missing file is reported as event 14 and ends the task
        // as PATCH_FAIL without a retry.
        if (!isFileReady(response.getFileSavePath())) {
            Logger2.error(LOG_TAG, "[Stop Patch] PatchFile not found for %s",
                    compDownloadInfo.remoteInfo.uniqueName);
            reportPatchEvent(14, "patchFile not found",
                    compDownloadInfo, response);
            ResultInfo resultInfo = new ResultInfo(ResultType.PATCH_FAIL, "PatchFile not found");
            finishWithResult(compDownloadInfo, false, resultInfo);
            return false;
        }
        // Only diff packages depend on the existing local copy. Full packages skip straight to the
        // blacklist check.
        if (isPatchTypeDiff(compDownloadInfo, response)) {
            // New-dir components install into a per-version directory, so dirName is rewritten to
            // the unique name, a separator and the version (for example "foo" and "1.3" give
            // "foo/1.3"). The old local info and its manifest must still exist for the diff to
            // apply; otherwise the task retries with the next URL.
            if (NewDirCompUtils.isNewDirComp(compDownloadInfo.remoteInfo.uniqueName)) {
                compDownloadInfo.remoteInfo.dirName = compDownloadInfo.remoteInfo.uniqueName +
                        File.separator + compDownloadInfo.remoteInfo.version;
                LocalComponentInfo oldLocalInfo = VitaContext.getModuleProvider().getLocalComponentRepo()
                        .getLocalComp(compDownloadInfo.remoteInfo.uniqueName);
                if (oldLocalInfo == null) {
                    Logger2.warn(LOG_TAG, "old local info is null, retry download, compId:%s", compDownloadInfo
                            .remoteInfo.uniqueName);
                    retryDownload(response, compDownloadInfo, "old local info is null");
                    return false;
                }
                String oldDirName = oldLocalInfo.dirName;
                File file = fileManager.getCompFile(oldDirName, compDownloadInfo.remoteInfo.uniqueName);
                if (!SafeCollections.exists(file)) {
                    Logger2.info(LOG_TAG, "[Stop Patch] old comp manifest not found, directly retry! %s",
                            compDownloadInfo.remoteInfo.uniqueName);
                    reportPatchEvent(21, "manifest not found",
                            compDownloadInfo, response);
                    fileManager.getCompInfoByName(compDownloadInfo.remoteInfo.uniqueName);
                    retryDownload(response, compDownloadInfo, "manifest not found");
                    return false;
                }
            } else {
                // Legacy components compare the resource path for remoteInfo.dirName with the path
                // resolved from the name. An empty path ends the task, and a mismatch means the
                // directory has changed, so DIR_MODIFY is reported and the task retries.
                String compPath = fileManager.getResourcePath(
                        compDownloadInfo.remoteInfo.uniqueName, compDownloadInfo.remoteInfo.dirName);
                String compVersion = fileManager.resolveCompPath(compDownloadInfo.remoteInfo.uniqueName);
                if (TextUtils.isEmpty(compPath)) {
                    Logger2.error(LOG_TAG, "[Stop Patch] sourcePath shouldn't be null. dirName: %s; componentKey: %s",
                            compDownloadInfo.remoteInfo.dirName, compDownloadInfo.remoteInfo.uniqueName);
                    ResultInfo resultInfo = new ResultInfo(ResultType.EXCEPTION_PROTECTION, "sourcePath shouldn't be null");
                    finishWithResult(compDownloadInfo, false, resultInfo);
                    return false;
                }
                if (!SafeCollections.equals(compPath, compVersion)) {
                    Logger2.warn(LOG_TAG, "comp %s dir change, retry download source: %s localPath: %s",
                            compDownloadInfo.remoteInfo.uniqueName, compPath, compVersion);
                    ApmTool.reportComponentUpdate(ReportPatchCode.DIR_MODIFY, compDownloadInfo);
                    retryDownload(response, compDownloadInfo, "comp dir change");
                    return false;
                }
                // The diff also needs the component's manifest in its current directory. Without
                // it, event 21 is reported and the task retries.
                File file = fileManager.getCompFile(compDownloadInfo.remoteInfo.dirName,
                        compDownloadInfo.remoteInfo.uniqueName);
                if (!SafeCollections.exists(file)) {
                    Logger2.info(LOG_TAG, "[Stop Patch] Manifest not found, directly retry! %s",
                            compDownloadInfo.remoteInfo.uniqueName);
                    reportPatchEvent(21, "manifest not found",
                            compDownloadInfo, response);
                    fileManager.getCompInfoByName(compDownloadInfo.remoteInfo.uniqueName);
                    retryDownload(response, compDownloadInfo, "manifest not found");
                    return false;
                }
            }

            // File-separate preparation runs only when a separate patch is pending, the local
            // component is not already in that state and has no absolute files directory. A failed
            // verifyComp is reported with its message and cost, and the task retries.
            if (VitaContext.getFileSeparatePatchManager().hasPatch(compDownloadInfo.remoteInfo.uniqueName)) {
                LocalComponentInfo localComponentInfo
                        = fileManager.getLocalCompInfo(compDownloadInfo.remoteInfo.uniqueName);
                if (localComponentInfo != null && !localComponentInfo.isFileSeparatePatching
                        && TextUtils.isEmpty(localComponentInfo.getAbsFilesDir())) {
                    final long startTime = System.currentTimeMillis();
                    android.util.Pair<Boolean, String> prepareRet = fileManager.verifyComp(
                            compDownloadInfo.remoteInfo.uniqueName, localComponentInfo);
                    final long costTime = System.currentTimeMillis() - startTime;
                    if (!NullUnboxGuard.unboxBoolean(prepareRet.first)) {
                        Logger2.error(LOG_TAG, "[Stop Patch] fileSeparatePatchPrepare failed! %s",
                                compDownloadInfo.remoteInfo.uniqueName);

                        ApmTool.reportFileSepPatch(ReportPatchCode.FILE_SEPA_PREPARE_FAILURE,
                                compDownloadInfo.remoteInfo.uniqueName, "", prepareRet.second, costTime);
                        fileManager.getCompInfoByName(compDownloadInfo.remoteInfo.uniqueName);
                        retryDownload(response, compDownloadInfo, "fileSeparatePatchPrepare failed");
                        return false;
                    } else {
                        ApmTool.reportFileSepPatch(ReportPatchCode.FILE_SEPA_PREPARE_SUCCESS,
                                compDownloadInfo.remoteInfo.uniqueName, "", prepareRet.second, costTime);
                        Logger2.info(LOG_TAG, "fileSeparatePatchPrepare success, compId is %s",
                                compDownloadInfo.remoteInfo.uniqueName);
                    }
                }
            }

            // A local component with an absolute files directory must be moved back with
            // moveCompBack before the diff is applied. The time it takes is reported with both
            // success and failure.
            LocalComponentInfo localComponentInfo
                    = fileManager.getLocalCompInfo(compDownloadInfo.remoteInfo.uniqueName);
            if (localComponentInfo != null && !TextUtils.isEmpty(localComponentInfo.getAbsFilesDir())) {
                String localVersion = compDownloadInfo.localVersion;
                String newVersion = compDownloadInfo.remoteInfo.version;
                final long startTime = System.currentTimeMillis();
                android.util.Pair<Boolean, String> moveRet = VitaContext.getModuleProvider()
                        .getComponentFileSystem()
                        .getComponentManager(compDownloadInfo.remoteInfo.uniqueName)
                        .moveCompBack(compDownloadInfo.remoteInfo.uniqueName, localComponentInfo);
                final long costTime = System.currentTimeMillis() - startTime;
                if (!NullUnboxGuard.unboxBoolean(moveRet.first)) {
                    Logger2.error(LOG_TAG, "[Stop Patch] moveCompBack failed! %s ,reason: %s",
                            compDownloadInfo.remoteInfo.uniqueName, moveRet.second);

                    ApmTool.reportMoveCompPatch(ReportMoveDiffCode.MOVE_COMP_BACK_FAILURE,
                            compDownloadInfo.remoteInfo.uniqueName, "", moveRet.second, costTime);

                    // A "local comp version change" failure where the local version already equals
                    // the new version means another process finished the update. The task ends as
                    // SUCCESS and returns true, so the caller still cleans up the directory.
                    if (TextUtils.equals("local comp version change", moveRet.second)) {
                        LocalComponentInfo localCompInfo = fileManager.getLocalCompInfo(compDownloadInfo.remoteInfo.uniqueName);
                        if (localCompInfo != null && TextUtils.equals(localCompInfo.getCompVersion(), newVersion)) {
                            Logger2.info(LOG_TAG, "moveCompBack fail but update by other process");
                            IrisDownloadService.getInstance()
                                    .removeInfoById(response.getId());
                            ResultInfo resultInfo = new ResultInfo(ResultType.SUCCESS, "Component has been updated");
                            finishWithResult(compDownloadInfo, true, resultInfo);
                            return true;
                        }
                    }

                    // Any other move-back failure applies the MoveBackPolicy experiment and then
                    // retries with the next URL.
                    onMoveBackFailed(compDownloadInfo, localVersion, moveRet);
                    retryDownload(response, compDownloadInfo, "moveCompBack failed");
                    return false;
                } else {
                    ApmTool.reportMoveCompPatch(ReportMoveDiffCode.MOVE_COMP_BACK_SUCCESS,
                            compDownloadInfo.remoteInfo.uniqueName, "", moveRet.second, costTime);
                    Logger2.info(LOG_TAG, "moveCompBack success, compId is %s", compDownloadInfo.remoteInfo.uniqueName);
                }
            }
        }
        // The blacklist is checked after preparation for both diff and full packages. A
        // blacklisted component ends as BLACK_LIST before any patching.
        if (VitaContext.getVitaManager().getBlacklistComps().contains(compDownloadInfo.remoteInfo.uniqueName)) {
            Logger2.info(LOG_TAG, "[Stop Patch] Blacklist component: %s won't do Patch",
                    compDownloadInfo.remoteInfo.uniqueName);
            ResultInfo resultInfo = new ResultInfo(ResultType.BLACK_LIST, "is hit balck list");
            finishWithResult(compDownloadInfo, false, resultInfo);
            return false;
        }
        Logger2.info(LOG_TAG, "[Start patch] %s; [Patch type] %s; [Security Level] %s",
                compDownloadInfo.remoteInfo.uniqueName,
                getPatchTypeName(compDownloadInfo, compDownloadInfo.downloadingMeta.first),
                compDownloadInfo.remoteInfo.securityLevel);
        // notifyBeforeCompUpdate is called only when the manager is a VitaManagerImpl. It receives
        // the id, the recorded local version and the target version.
        if (VitaContext.getVitaManager() instanceof VitaManagerImpl) {
            ((VitaManagerImpl) VitaContext.getVitaManager()).notifyBeforeCompUpdate(compDownloadInfo.remoteInfo.uniqueName, compDownloadInfo.localVersion, compDownloadInfo.remoteInfo.version);
        }
        return runPatch(response, compDownloadInfo);
    }

    private void onMoveBackFailed(CompDownloadInfo compDownloadInfo, String localVersion,
                                  android.util.Pair<Boolean, String> moveRet) {
        // The experiment value defaults to "0" when unset.
        String abValue = VitaContext.getConfigCenter().getExpValue("vita_remove_comp_info_when_move_back_fail_7030", "0");
        boolean removeCompInfo;
        // "0" always calls getLocalCompByVersion below. "2" calls it unless the failure reason is
        // the lock failure. Every other value, including "1", skips it.
        if (TextUtils.equals(MoveBackPolicy.MODE_DISABLED, abValue)) {
            removeCompInfo = true;
        } else if (TextUtils.equals(MoveBackPolicy.MODE_SKIP_ON_LOCK_FAIL, abValue)) {
            removeCompInfo =
                    !TextUtils.equals("try lock fail when move comp back", moveRet.second);
            if (!removeCompInfo) {
                Logger2.info(LOG_TAG, "moveCompBack fail skip  removeCompInfo by try lock fail");
            }
        } else {
            removeCompInfo = false;
            Logger2.info(LOG_TAG, "moveCompBack fail skip removeCompInfo");
        }

        // Uses the localVersion recorded when the download was queued, not the version read at
        // this moment.
        if (removeCompInfo) {
            VitaContext.getModuleProvider().getLocalComponentRepo()
                    .getLocalCompByVersion(compDownloadInfo.remoteInfo.uniqueName, localVersion);
        }
    }

    private boolean runPatch(DownloadResponse response, CompDownloadInfo compInfo) {
        // A null id is reported as unexpected and returns false without finishWithResult or a
        // retry.
        if (compInfo.remoteInfo.uniqueName == null) {
            VitaContext.getErrorReporter().onUnexpected("comp id is null");
            return false;
        }
        // The zip-diff support flag is stored on the info before START_PATCH so the reports and
        // failure tags carry it.
        compInfo.isSupportZipDiff = ABUtils.isSupportZipDiff();
        ApmTool.reportComponentUpdate(ReportPatchCode.START_PATCH, compInfo);
        if (VitaCipher.isValidCipherLevel(compInfo.remoteInfo.securityLevel)) {
            ApmTool.reportComponentUpdate(ReportPatchCode.START_DECRYPT, compInfo);
        }
        // The callback's timers chain: startMs is set at patch start, patchTime runs from there to
        // onPatched, and patchUpgradeTime runs from onPatched to onSuccess.
        final ComponentPatcher.PatchCallback listener = new ComponentPatcher.PatchCallback() {
            long startMs;
            long endMs;

            @Override
            public void onPatchStart(DiffPatcher patcher) {
                // The patcher's start and finish times are stored as decryptTime and
                // decompressTime.
                patcher.setPatchListener(new PatchListener() {
                    @Override
                    public void onStart(final long time) {
                        compInfo.decryptTime = time;
                    }

                    @Override
                    public void onFinish(final long time) {
                        compInfo.decompressTime = time;
                    }
                });
                startMs = System.currentTimeMillis();
                ApmTool.reportComponentUpdate(ReportPatchCode.PATCH_TO_EXTRA_DIR_START, compInfo);
            }

            @Override
            public void onPatched() {
                endMs = System.currentTimeMillis();
                compInfo.patchTime = endMs - startMs;
                Logger2.info(LOG_TAG, "compId is %s, patch time is %s",
                        compInfo.remoteInfo.uniqueName, compInfo.patchTime);
                ApmTool.reportComponentUpdate(ReportPatchCode.PATCH_TO_EXTRA_DIR_SUCCESS, compInfo);
            }

            @Override
            public void onSuccess() {
                long patchUpgradeEnd = System.currentTimeMillis();
                compInfo.patchUpgradeTime = patchUpgradeEnd - endMs;
                Logger2.info(LOG_TAG, "compId is %s, patch upgrade time is %s",
                        compInfo.remoteInfo.uniqueName, compInfo.patchUpgradeTime);
                ApmTool.reportComponentUpdate(ReportPatchCode.PATCH_UPGRADE_SUCCESS, compInfo);

                // After a successful new-dir upgrade, markCompDeleted is called for the new
                // per-version directory, such as "foo/1.3".
                if (NewDirCompUtils.isNewDirComp(compInfo.remoteInfo.uniqueName)) {
                    String currentDirName = compInfo.remoteInfo.uniqueName + File.separator +
                            compInfo.remoteInfo.version;
                    Logger2.info(LOG_TAG, "patch success, clean redundancy files in new dir "
                            + "according to manifest file, dir is %s", currentDirName);
                    fileManager.markCompDeleted(compInfo.remoteInfo.uniqueName, currentDirName);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Reporting happens only when retry is allowed for this exception. Storage and
                // permission errors are recorded so that the same message for the same version is
                // reported once, and a no-space error also triggers the low-storage cleanup.
                if (compInfo != null && compInfo.remoteInfo != null
                        && isRetryAllowedForException(e, compInfo.remoteInfo.uniqueName,
                        compInfo.remoteInfo.version)) {
                    reportPatchFailure(e, compInfo, response);
                    if (isStorageOrPermissionError(e)) {
                        patchFailKeys.add(buildExceptionFailKey(e,
                                compInfo.remoteInfo.uniqueName, compInfo.remoteInfo.version));
                    }
                    if (isNoSpaceError(e)) {
                        Logger2.info(LOG_TAG, "on patch fail because of low storage, invoke clean");
                        VitaContext.getModuleProvider().getLowStorage().invokeLowStorageClean();
                    }
                }
                // retryDownload runs for every patch failure, whether or not it was reported, with
                // the exception message as the reason.
                retryDownload(response, compInfo, SafeCollections.getMessage(e));
            }
        };
        // The diff type comes from the URL suffix. For example, "x.br" gives "br" only when Brotli
        // is available; without Brotli it matches neither ".7z" nor ".zip", so event 10 is
        // reported and the task retries.
        if (brotliEnabled && (compInfo.downloadingMeta.first != null)
                && compInfo.downloadingMeta.first.endsWith(EXT_BR)) {
            compInfo.remoteInfo.diffType = "br";
        } else if ((compInfo.downloadingMeta.first != null)
                && compInfo.downloadingMeta.first.endsWith(EXT_7Z)) {
            compInfo.remoteInfo.diffType = "7z";
        } else if ((compInfo.downloadingMeta.first != null)
                && compInfo.downloadingMeta.first.endsWith(EXT_ZIP)) {
            compInfo.remoteInfo.diffType = "zip";
        } else {
            String patchNotSupportMessage =
                    SafeFormatUtils.format("wrong component format: neither br, 7z nor zip. Url is: %s", compInfo.downloadingMeta.first);
            Logger2.error(LOG_TAG, patchNotSupportMessage);
            reportPatchEvent(10, patchNotSupportMessage, compInfo,
                    response);
            retryDownload(response, compInfo, "wrong component format: neither br, 7z nor zip");
            return false;
        }

        boolean patchSuccess;
        // New-dir components are upgraded into their per-version directory through
        // upgradeToUpgradingPool, which is told whether the package is a diff. Legacy components
        // use patchComponent.
        if (NewDirCompUtils.isNewDirComp(compInfo.remoteInfo.uniqueName)) {
            final boolean isDiff = isPatchTypeDiff(compInfo, response);
            compInfo.remoteInfo.dirName = compInfo.remoteInfo.uniqueName + File.separator +
                    compInfo.remoteInfo.version;

            patchSuccess = VitaContext.getComponentPatchManager().getComponentPatch(compInfo.remoteInfo.uniqueName)
                    .upgradeToUpgradingPool(response.getFileSavePath(), isDiff, compInfo.remoteInfo, listener);
        } else {
            patchSuccess = VitaContext.getComponentPatchManager().getComponentPatch(compInfo.remoteInfo.uniqueName)
                    .patchComponent(response.getFileSavePath(), compInfo.remoteInfo, listener);
        }
        Logger2.info(LOG_TAG, "[Patch result] %s, compId is %s ", patchSuccess, compInfo.remoteInfo.uniqueName);

        // The Iris record is removed and invalid files are cleaned up whatever the result. On
        // failure the method returns false without calling finishWithResult here.
        IrisDownloadService.getInstance().removeInfoById(response.getId());

        // 清理过期的文件
        VitaContext.getVitaFileManager()
                .cleanUpInvalid();

        if (!patchSuccess) {
            Logger2.info(LOG_TAG, "patch not success, compId is %s", compInfo.remoteInfo.uniqueName);
            return false;
        }
        if (VitaCipher.isValidCipherLevel(compInfo.remoteInfo.securityLevel)) {
            ApmTool.reportComponentUpdate(ReportPatchCode.DECRYPT_SUCCESS, compInfo);
        }
        ApmTool.reportComponentUpdate(ReportPatchCode.PATCH_SUCCESS, compInfo);

        // Success order: patch listeners, then the component index from the local repo's current
        // info (skipped when that is null), the resource-visit id, invokeCompUpdated, and finally
        // SUCCESS through finishWithResult.
        notifyPatchComplete(compInfo.remoteInfo);
        LocalComponentInfo localInfo = VitaContext.getModuleProvider().getLocalComponentRepo()
                .getLocalComp(compInfo.remoteInfo.uniqueName);
        if (localInfo != null) {
            CompIndexHelper.getInstance().upgradeCompIndex(localInfo.dirName,
                    localInfo.uniqueName, localInfo.version);
        }
        CompResourceVisitHelper.getInstance().updateCompId(compInfo.remoteInfo.uniqueName);

        // 通知上层最终结果
        final String compId = compInfo.remoteInfo.uniqueName;

        if (VitaContext.getVitaManager() instanceof VitaManagerImpl) {
            ((VitaManagerImpl) VitaContext.getVitaManager()).invokeCompUpdated(compId);
        }

        ResultInfo resultInfo = new ResultInfo(ResultType.SUCCESS, null);
        finishWithResult(compInfo, true, resultInfo);
        return true;
    }

    private void cleanupDirectory(CompDownloadInfo compInfo, String dirName) {
        // The directory is deleted only when this component's removal from the MMKV set committed
        // and the set for dirName is now empty. Example: set {a, b}; when a finishes, {b} remains
        // and nothing is deleted; when b finishes, the set is empty and the directory is deleted.
        if (removeDownloadingComp(dirName, compInfo.remoteInfo.uniqueName) && isNoDownloadingComp(dirName)) {
            fileManager.deleteCompDir(dirName);
        }
    }

    private boolean isPatchTypeDiff(CompDownloadInfo compInfo, DownloadResponse response) {
        // Classifies by the URL that Iris reports in the response, not by downloadingMeta.
        String downloadType = getPatchTypeName(compInfo, response.getUrl());
        return SafeCollections.equals(PatchType.BR_DIFF.val, downloadType) ||
                SafeCollections.equals(PatchType.Z7_DIFF.val, downloadType) ||
                SafeCollections.equals(PatchType.ZIP_DIFF.val, downloadType);
    }

    private void reportPatchFailure(Exception e, CompDownloadInfo compDownloadInfo,
                                    DownloadResponse response) {
        // Storage and permission errors skip the PATCH_FAILURE report and the patch-failure
        // listeners. For other errors, listeners hear reason 0 only when no candidate URL is left.
        final boolean isStorageError = isStorageOrPermissionError(e);
        if (!isStorageError) {
            if (e instanceof DecryptException) {
                ApmTool.reportComponentUpdate(ReportPatchCode.DECRYPT_FAILURE, compDownloadInfo);
            }
            ApmTool.reportComponentUpdate(ReportPatchCode.PATCH_FAILURE, compDownloadInfo);
            String retryUrl = acquireNextDownloadUrl(compDownloadInfo).first;
            if (TextUtils.isEmpty(retryUrl)) {
                notifyPatchFailed(compDownloadInfo.remoteInfo, 0);
            }
        }
        String patchingFileName = "";
        long patchingOldFileSize = -1L;
        ArrayMapBuilder arrayMapBuilder = ArrayMapBuilder.create();
        // PatchIoException gives the file path and size. PatchFailure puts its detail and
        // costMillis into the same two fields and adds its stage and fatal flag as tags.
        if (e instanceof PatchIoException) {
            PatchIoException patchIoException = (PatchIoException) e;
            patchingFileName = patchIoException.filePath;
            patchingOldFileSize = patchIoException.fileSize;
        } else if (e instanceof PatchFailure) {
            PatchFailure patchFailure = (PatchFailure) e;
            patchingFileName = patchFailure.detail;
            patchingOldFileSize = patchFailure.costMillis;
            arrayMapBuilder.put("zip_patch_resultCode", patchFailure.stage + "");
            arrayMapBuilder.put("is_zip_patch_available", patchFailure.fatal + "");
            Logger2.error(LOG_TAG, "[Patch Fail] apk diff info code: %d; isSupportZipPatch: "
                            + "%b; isZipPatchAvailable: %b",
                    patchFailure.stage, patchFailure.retryable, patchFailure.fatal);
        }
        Logger2.error(LOG_TAG, "[Patch Fail] compName: %s; error: %s; curPatchingFile: %s; curFileSize: %d",
                compDownloadInfo.remoteInfo.uniqueName, SafeCollections.getMessage(e), patchingFileName, patchingOldFileSize);
        // Free internal space is formatted for display with the application context and sent as a
        // tag.
        long availableInternalSpace = VitaUtils.getAvailableInternalSpace();
        String availableSpaceStr = Formatter.formatFileSize(
                PddActivityThread.currentApplication()
                        .getApplicationContext(),
                availableInternalSpace);

        File manifestFile = fileManager.getCompFile(compDownloadInfo.remoteInfo.dirName,
                compDownloadInfo.remoteInfo.uniqueName);
        if (!TextUtils.isEmpty(compDownloadInfo.zipDiffFiles)) {
            arrayMapBuilder.put("zip_diff_files", compDownloadInfo.zipDiffFiles);
        }
        // lock_file_existed is always "false". manifest_exists is true only for an existing,
        // non-empty manifest in remoteInfo.dirName.
        arrayMapBuilder
                .put("available_space", availableSpaceStr)
                .put("patching_file_name", patchingFileName)
                .put("patching_old_file_size", String.valueOf(patchingOldFileSize))
                .put("lock_file_existed", String.valueOf(false))
                .put("manifest_exists", String.valueOf(SafeCollections.exists(manifestFile)
                        && manifestFile.length() > 0));
        arrayMapBuilder.put("secure_level", String.valueOf(compDownloadInfo.remoteInfo.securityLevel));
        arrayMapBuilder.put("secure_key", String.valueOf(compDownloadInfo.remoteInfo.securityKey));
        arrayMapBuilder.put("secure_version", String.valueOf(VitaContext.getVitaCipher().getCipherVersion()));
        arrayMapBuilder.put("is_support_zip_patch", String.valueOf(compDownloadInfo.isSupportZipDiff));
        arrayMapBuilder.put("is_zip_diff_package", String.valueOf(compDownloadInfo.isZipDiffPackage));

        // Every patch failure is reported as event 7 with all these tags. A DecryptException is
        // also reported as event 23 with the security fields only.
        Map<String, String> tags = arrayMapBuilder.build();
        reportPatchEventWithExtras(7,
                SafeCollections.getMessage(e), compDownloadInfo, response, tags);
        if (e instanceof DecryptException) {
            final Map<String, String> decryptExceptionTags = ArrayMapBuilder.create()
                    .put("secureLevel", String.valueOf(compDownloadInfo.remoteInfo.securityLevel))
                    .put("secureKey", String.valueOf(compDownloadInfo.remoteInfo.securityKey))
                    .put("secureVersion", String.valueOf(VitaContext.getVitaCipher().getCipherVersion()))
                    .build();
            reportPatchEventWithExtras(23,
                    SafeCollections.getMessage(e), compDownloadInfo, response, decryptExceptionTags);
        }
    }

    private boolean isRetryAllowedForException(Exception e, String compId, String version) {
        // Non-storage errors always return true. Storage and permission errors return false once
        // their key has been recorded.
        if (isStorageOrPermissionError(e)) {
            return !patchFailKeys.contains(buildExceptionFailKey(e, compId, version));
        }
        return true;
    }

    private String buildExceptionFailKey(Exception e, String compId, String version) {
        // Concatenation of id, version and message. For example, "a", "2" and "No space left on
        // device" give "a2No space left on device".
        return compId + version + SafeCollections.getMessage(e);
    }

    private boolean isStorageOrPermissionError(Exception e) {
        return isNoSpaceError(e) || isReadOnlyOrPermissionError(e);
    }

    private boolean isNoSpaceError(Exception e) {
        final String msg = SafeCollections.getMessage(e);
        if (TextUtils.isEmpty(msg)) {
            return false;
        }
        // Matches by substring of the exception message. An empty message is never a no-space
        // error.
        return msg.contains(ERR_NO_SPACE)
                || msg.contains(ERR_DISK_OVERFLOW)
                || msg.contains(ERR_WRITE_ENOSPC)
                || msg.contains(ERR_OPEN_ENOSPC);
    }

    private boolean isReadOnlyOrPermissionError(Exception e) {
        final String msg = SafeCollections.getMessage(e);
        if (TextUtils.isEmpty(msg)) {
            return false;
        }
        // Matches read-only or permission-denied text in the message; an empty message gives
        // false.
        return msg.contains(ERR_READ_ONLY)
                || msg.contains(ERR_PERMISSION_DENIED);
    }

    private void reportPatchEventWithExtras(final int errCode, final String reason, CompDownloadInfo compInfo, DownloadResponse response,
                                            Map<String, String> extraTags) {
        // The base tags describe the component, the URL, the patch type from the response URL, and
        // the version currently installed.
        Map<String, String> combinedTags = ArrayMapBuilder.create().
                put("compName", CompIdUtils.getCompId(compInfo.remoteInfo.uniqueName))
                .put("localVersion", compInfo.localVersion)
                .put("newVersion", compInfo.remoteInfo.version)
                .put("downloadUrl", response.getUrl())
                .put("patchType", getPatchTypeName(compInfo, response.getUrl()))
                .put("realLocalVersion", fileManager.getCompVersion(compInfo.remoteInfo.uniqueName))
                .put("irisDownloader", "true")
                .build();
        // Extra tags are merged after the base tags, so an extra tag with the same key replaces
        // the base value.
        if (extraTags != null && SafeCollections.mapSize(extraTags) > 0) {
            combinedTags.putAll(extraTags);
        }
        VitaContext.getModuleProvider().getErrorTracker().reportWithTags(
                compInfo.remoteInfo.uniqueName, errCode, reason, combinedTags);

    }

    public void reportPatchEvent(final int errCode, final String reason, CompDownloadInfo compInfo, DownloadResponse response) {
        reportPatchEventWithExtras(errCode, reason, compInfo, response, null);
    }

    /**
     * 持久化下载队列，并过滤被屏蔽版本的组件。
     *
     * @param compDownloadInfos 本次待处理的组件下载列表
     */
    private void processDownloadList(List<CompDownloadInfo> compDownloadInfos) {
        // An empty or null list does nothing.
        if (SafeCollections.listSize(compDownloadInfos) > 0) {
            // The persist step runs before the loop because it removes from this same list any
            // component whose MMKV commit failed, so those are never started.
            persistDownloadingComps(compDownloadInfos);
            Iterator<CompDownloadInfo> iterator = SafeCollections.iterator(compDownloadInfos);
            while (iterator.hasNext()) {
                CompDownloadInfo compDownloadInfo = iterator.next();
                if (compDownloadInfo == null) {
                    continue;
                }
                // A blocked component version ends with "version block" and leaves the downloading
                // set at once, so its directory can be cleaned up right away.
                if (compDownloadInfo.remoteInfo != null
                        && VitaContext.getVitaManager().isBlock(compDownloadInfo.remoteInfo.uniqueName, compDownloadInfo.remoteInfo.version)) {
                    finishWithResult(compDownloadInfo, false, new ResultInfo(ResultType.EXCEPTION_PROTECTION, "version block"));
                    cleanupDirectory(compDownloadInfo, compDownloadInfo.remoteInfo.dirName);
                    continue;
                }
                notifyComponentAdded(compDownloadInfo.remoteInfo);
                boolean downloadContinue = startDownload(compDownloadInfo);
                // When startDownload returns false, for example because no URL was found or the
                // request could not be built, the task ends as DOWNLOAD_HANDLE_ERROR.
                if (!downloadContinue) {
                    finishWithResult(compDownloadInfo, false, new ResultInfo(ResultType.DOWNLOAD_HANDLE_ERROR, "download failed"));
                }
            }
        }
    }

    synchronized private void persistDownloadingComps(List<CompDownloadInfo> compDownloadInfos) {
        // Synchronized with removeDownloadingComp, so the read-merge-write of a directory's key
        // does not interleave with a removal on the same instance.
        Map<String, Set<String>> downloadingComps = new HashMap<>();
        Iterator<CompDownloadInfo> iterator = SafeCollections.iterator(compDownloadInfos);
        while (iterator.hasNext()) {
            CompDownloadInfo compVersionInfo = iterator.next();
            String dirName = compVersionInfo.remoteInfo.dirName;
            String compUniqueName = compVersionInfo.remoteInfo.uniqueName;
            final Set<String> comps;
            // Components are grouped by dirName, giving one set under
            // "vita_downloading_components_" + dirName. For example, a and b in dir d1 give {a, b}
            // under that key. This batch's names are merged into the stored set.
            if (downloadingComps.containsKey(dirName)) {
                comps = SafeCollections.get(downloadingComps, dirName);
            } else {
                comps = new HashSet<>();
            }
            comps.add(compUniqueName);
            SafeCollections.put(downloadingComps, compVersionInfo.remoteInfo.dirName, comps);
        }

        for (Map.Entry<String, Set<String>> entry : downloadingComps.entrySet()) {
            // The stored set is copied into a new HashSet before this batch's names are merged in,
            // rather than being changed in place.
            Set<String> mergedComps = new HashSet<>(mmkv.getStringSet(DOWNLOADING_KEY_PREFIX + entry.getKey(), new HashSet<String>()));
            mergedComps.addAll(entry.getValue());
            // When the commit fails, every component of this directory is removed from the
            // caller's list, so processDownloadList does not start them.
            if (!mmkv.edit().putStringSet(DOWNLOADING_KEY_PREFIX + entry.getKey(), mergedComps)
                    .commit()) {
                final Set<String> entryComps = entry.getValue();
                if (entryComps == null) {
                    continue;
                }
                Iterator<CompDownloadInfo> infoIterator
                        = SafeCollections.iterator(compDownloadInfos);
                while (infoIterator.hasNext()) {
                    final CompDownloadInfo info = infoIterator.next();
                    if (info == null) {
                        continue;
                    }

                    if (entryComps.contains(info.remoteInfo.uniqueName)) {
                        infoIterator.remove();
                    }
                }
            }

        }
    }

    synchronized private boolean removeDownloadingComp(String dirName, String compId) {
        // The stored set is copied, the name removed and the set written back. Removing an absent
        // name still writes, and the commit result is returned either way.
        Set<String> oldMmkvSet = new HashSet<>(mmkv.getStringSet(DOWNLOADING_KEY_PREFIX + dirName, new HashSet<String>()));
        oldMmkvSet.remove(compId);
        return mmkv.edit()
                .putStringSet(DOWNLOADING_KEY_PREFIX + dirName, oldMmkvSet)
                .commit();
    }

    private boolean isNoDownloadingComp(String dirName) {
        // A missing key reads as an empty set, so an unknown directory counts as having nothing
        // downloading.
        Set<String> oldMmkvSet = mmkv.getStringSet(DOWNLOADING_KEY_PREFIX + dirName, new HashSet<String>());
        return oldMmkvSet.isEmpty();
    }

    private void finishWithResult(CompDownloadInfo compInfo, boolean isSuccess, ResultInfo resultInfo) {
        // UPDATE_STATUS is cleared for every result. The manager is notified only when the info
        // carries a remoteInfo to name the component.
        UPDATE_STATUS.clear();
        if (compInfo != null && compInfo.remoteInfo != null) {
            notifyVitaManager(isSuccess, resultInfo, compInfo.remoteInfo.uniqueName);
        }
    }

    private void notifyVitaManager(boolean success, ResultInfo resultInfo, String... comps) {
        if (comps != null) {
            ((VitaManagerImpl) VitaContext.getVitaManager()).notifyCompFinishUpdate(success, resultInfo, comps);
        }
    }

    /**
     * 启动单个组件下载。
     * <p>
     * 会依次完成任务复用检查、Iris 请求构建和 caller key 持久化。
     * 返回 false 表示下载未能发起或被拒绝，由调用方结束该任务。
     * </p>
     */
    private boolean startDownload(CompDownloadInfo compDownloadInfo) {
        // compKey is the MMKV key that maps this component to its Iris caller id.
        String compKey = COMP_KEY_PREFIX + compDownloadInfo.remoteInfo.uniqueName;
        // The candidate is based on the URL currently in downloadingMeta, so repeated calls step
        // along the fallback chain in acquireNextDownloadUrl.
        Pair<String, String> downloadUrlToMeta = acquireNextDownloadUrl(compDownloadInfo);

        // first 表示是否需要发起新下载，second 表示已有下载任务是否已接手。
        Pair<Boolean, Boolean> queueCheckResult = checkDownloadQueue(compKey,
                compDownloadInfo.remoteInfo.uniqueName,
                downloadUrlToMeta.first,
                compDownloadInfo.remoteInfo.version, compDownloadInfo.downloadPriority);
        // When the check says no new download is needed, the result is whether an existing task
        // has taken over. For example, a running task gives false then true, so the method returns
        // true and no request is sent.
        if (queueCheckResult.first != null && !NullUnboxGuard.unboxBoolean(queueCheckResult.first)) {
            return queueCheckResult.second != null && NullUnboxGuard.unboxBoolean(queueCheckResult.second);
        }

        DownloadRequest.Builder builder = new DownloadRequest.Builder();
        String downloadUrl = downloadUrlToMeta.first;
        // An empty candidate means the fallback chain is exhausted, so no request is built.
        if (TextUtils.isEmpty(downloadUrl)) {
            Logger2.info(LOG_TAG, "download url is empty");
            return false;
        }

        // Host replacement applies only when the flag is on and the priority is not 8. The custom
        // task id is the lowercase MD5 of the original URL, not the replaced one.
        boolean enableReplaceHost = AbTestManager.getBoolean("vita_enable_replace_host_7250", false);
        if (enableReplaceHost) {
            if (compDownloadInfo.downloadPriority != 8) {
                builder.setUrl(HostUtil.replaceHost(downloadUrlToMeta.first));
            } else {
                builder.setUrl(downloadUrlToMeta.first);
            }

            boolean enableTaskId = AbTestManager.getBoolean("vita_enable_set_task_id_7270", false);
            if (enableTaskId && HostUtil.canReplaceHost(downloadUrlToMeta.first)) {
                String taskId = Md5Utils.md5LowerCase(downloadUrlToMeta.first);
                builder.setCustomTaskId(taskId);
                Logger2.info(LOG_TAG, "set taskId: %s, compId: %s, downloadPriority: %s", taskId,
                        compDownloadInfo.remoteInfo.uniqueName, compDownloadInfo.downloadPriority);
            }
        } else {
            builder.setUrl(downloadUrlToMeta.first);
        }
        // downloadingMeta is set before the info is serialised, so the appData returned in the
        // callback carries this URL and meta.
        compDownloadInfo.downloadingMeta = downloadUrlToMeta;

        builder.setPriority(mapPriorityToState(compDownloadInfo.downloadPriority));
        // Priority 8 passes through mapPriorityToState as 8 and also marks the request as
        // immediate.
        if (compDownloadInfo.downloadPriority == 8) {
            builder.setImmediate(true);
        }
        // startTime is set before toJson, so it travels in the appData too.
        compDownloadInfo.startTime = System.currentTimeMillis();
        builder.setAppData(
                        GsonUtil2.toJson(compDownloadInfo))
                .setChannel(DOWNLOAD_CHANNEL)
                .setOrder(compDownloadInfo.remoteInfo.sortSeq)
                .setEnableNotification(false);
        builder.setEngine(DownloadEngine.CDN);
        // Iris background mode follows remoteInfo.backgroundDownload. On staging builds, names
        // containing "titan" are also forced to background.
        builder.setBackground(AppBuildConfig.isStaging
                ? compDownloadInfo.remoteInfo.backgroundDownload || compDownloadInfo.remoteInfo.uniqueName.contains("titan")
                : compDownloadInfo.remoteInfo.backgroundDownload);

        Logger2.info(LOG_TAG, "[Start download component] compUniqueName: %s; RemoteVersion: %s;  LocalVersion: %s;"
                        + " urlType: %s; securityLevel: %d; background: %b",
                compDownloadInfo.remoteInfo.uniqueName,
                compDownloadInfo.remoteInfo.version, compDownloadInfo.localVersion,
                getPatchTypeName(compDownloadInfo, downloadUrlToMeta.first), compDownloadInfo.remoteInfo.securityLevel,
                compDownloadInfo.remoteInfo.backgroundDownload);

        try {
            DownloadCaller<DownloadResponse> caller;
            caller = IrisDownloadService.getInstance().newCaller(builder.build());
            // The caller id is stored under compKey, which is how checkDownloadQueue and
            // setComponentEnabled find this task later. A null caller still counts as started.
            if (caller != null) {
                caller.start(downloadCallback);
                IrisCallerInfo callerInfo = caller.getCallerInfo();
                if (callerInfo != null) {
                    mmkv.putString(compKey, callerInfo.getId());
                }
            }
            ApmTool.reportComponentUpdate(ReportPatchCode.START_DOWNLOAD, compDownloadInfo);
            return true;
        } catch (Exception e) {
            // Any exception while building or starting the request is reported as error 12 and
            // returns false, so the caller ends the task.
            VitaContext.getModuleProvider().getErrorTracker().report(
                    compDownloadInfo.remoteInfo.uniqueName,
                    12,
                    SafeCollections.getMessage(e));
            Logger2.error(LOG_TAG, "Ready to download: %s", SafeCollections.getMessage(e));
            return false;
        }
    }

    private static String getPatchTypeName(CompDownloadInfo compDownloadInfo, String url) {
        // A null type maps to the UNKNOWN value.
        PatchType patchTypeUrl = VitaDownload.getPatchType(compDownloadInfo, url);
        if (patchTypeUrl != null) {
            return patchTypeUrl.val;
        }
        return PatchType.UNKNOWN.val;
    }

    /**
     * 检查组件是否能够加入下载队列。
     * <p>
     * 会结合本地版本、下载中版本和 caller 的任务状态，决定“复用现有任务”
     * 还是“重新拉起下载”。
     * </p>
     */
    private Pair<Boolean, Boolean> checkDownloadQueue(String compKey,
                                                      String compName,
                                                      String urlName,
                                                      String targetVersion,
                                                      int downloadPriority) {
        IrisCallerInfo runningInfo = getDownloadTask(compKey);

        // The result pair is (start a new download, existing task handles it). v2 and v1 stand for
        // true and false.
        Boolean v1 = false;
        Boolean v2 = true;
        // No stored task, or one without appData, means a fresh download: (true, false).
        if (runningInfo == null || TextUtils.isEmpty(runningInfo.getAppData())) {
            return Pair.create(v2, v1);
        }

        // 已有任务的信息无法解析时，移除该任务并重新下载
        CompDownloadInfo info = SafeUtils.fromJson(gson, runningInfo.getAppData(),
                CompDownloadInfo.class);
        if (info == null) {
            this.irisDownloader.removeInfoById(runningInfo.getId());
            return Pair.create(v2, v1);
        }

        // When the URL check is enabled and the running task has a different URL, the old task is
        // removed and a fresh download starts.
        if (ABUtils.enableIrisDownloadUrlCheck() && !TextUtils.equals(runningInfo.getUrl(), urlName)) {
            Logger2.info(LOG_TAG, "url changed, it needs to download new url, compName=%s", compName);
            this.irisDownloader.removeInfoById(runningInfo.getId());
            return Pair.create(v2, v1);
        }

        // The running task was built against its own localVersion. If the installed version
        // differs, that task is removed and restarted. When the flow-control flag is on (its
        // default), a component present in the virtual version map is exempt from this check.
        String originLocalVersion = fileManager.getCompVersion(compName);
        boolean isHadReplaceSo = VitaContext.getModuleProvider()
                .getVirtualVersionStore()
                .getVirtualVersionMap().containsKey(compName);
        String curLocalVer = info.localVersion;
        if (!VitaContext.getConfigCenter().isFlowControl("ab_vita_ignore_so_version_check_6410", true)) {
            if (!TextUtils.equals(originLocalVersion, curLocalVer)) {
                Logger2.info(LOG_TAG, "localVersion has changed, download a new one. originLocalVersion: "
                                + "%s; curLocalVer: %s",
                        curLocalVer, originLocalVersion);
                this.irisDownloader.removeInfoById(runningInfo.getId());
                return Pair.create(v2, v1);
            }
        } else {
            if (!isHadReplaceSo && !TextUtils.equals(originLocalVersion, curLocalVer)) {
                Logger2.info(LOG_TAG, "localVersion has changed, download a new one. originLocalVersion: "
                                + "%s; curLocalVer: %s",
                        curLocalVer, originLocalVersion);
                this.irisDownloader.removeInfoById(runningInfo.getId());
                return Pair.create(v2, v1);
            }
        }

        String downloadingVersion = info.remoteInfo.version;
        Logger2.info(LOG_TAG, "[checkDownloadQueue] compKey: %s existed DB version: %s; targetVersion:"
                        + " %s; download Status: %d",
                info.remoteInfo.uniqueName, downloadingVersion, targetVersion, runningInfo.getStatus());

        // The running task's priority is updated to the new request's mapped priority before any
        // decision, so even a reused task picks it up.
        IrisDownloadService.getInstance().updatePriority(runningInfo.getId(), mapPriorityToState(downloadPriority));
        // If isSameVersion(downloading, target) holds, the old task is removed and the method
        // falls through to a new download. If only the reversed call holds, the result is (false,
        // false), so startDownload returns false.
        if (VitaUtils.isSameVersion(downloadingVersion, targetVersion)) {
            Logger2.info(LOG_TAG, "[checkDownloadQueue] targetVersion > downloadingVersion => Allow download");
            this.irisDownloader.removeInfoById(runningInfo.getId());
        } else if (VitaUtils.isSameVersion(targetVersion, downloadingVersion)) {
            Logger2.info(LOG_TAG, "[checkDownloadQueue] downloadingVersion > targetVersion => Disallow download");
            return Pair.create(v1, v1);
        } else {
            // Otherwise the decision follows the task status. Status 2 or 1 is kept running:
            // (false, true). Status 4 or 8 is resumed with the shared callback: (false, true).
            // Status 16 is removed and restarted. Any other status restarts without removing the
            // old record.
            int status = runningInfo.getStatus();
            if (status == 2 || status == 1) {
                Logger2.info(LOG_TAG, "[checkDownloadQueue] downloadingVersion is downloading => Disallow download");
                return Pair.create(v1, v2);

            } else if (status == 4 || status == 8) {
                Logger2.info(LOG_TAG, "[checkDownloadQueue] downloadingVersion is pausing /"
                        + " successFul, continue to download logic => Allow download");
                this.irisDownloader.resume(runningInfo.getId(), downloadCallback);
                return Pair.create(v1, v2);

            } else if (status == 16) {
                Logger2.info(LOG_TAG, "[checkDownloadQueue] downloadingVersion failed to download  => Allow download");
                this.irisDownloader.removeInfoById(runningInfo.getId());
            }
        }
        return Pair.create(v2, v1);
    }

    /**
     * 将组件下载优先级转换为下载器优先级：4 和 8 保持不变，其余为 2。
     */
    private int mapPriorityToState(int compDownloadPriority) {
        // For example, 0 or 6 become 2.
        if (compDownloadPriority == 8) {
            return 8;
        } else if (compDownloadPriority == 4) {
            return 4;
        } else {
            return 2;
        }
    }

    private IrisCallerInfo getDownloadTask(String compKey) {
        // The empty default means a component with no stored id has no task, and null is returned.
        String value = mmkv.getString(compKey, "");
        if (!TextUtils.isEmpty(value)) {
            return IrisDownloadService.getInstance().getIrisCallerInfo(value);
        }
        return null;
    }

    /**
     * 选择下一条可下载候选地址。
     * <p>
     * 首次下载优先 diff 包，再回退到 full 包；已下载过的类型按对应 full 包、zip full 包回退。
     * </p>
     */
    private Pair<String, String> acquireNextDownloadUrl(CompDownloadInfo compDownloadInfo) {
        RemoteComponentInfo compVersionInfo = compDownloadInfo.remoteInfo;
        Pair<String, String> ret = Pair.create("", "");
        // The next candidate depends on the type of the URL last used.
        PatchType patchTypeUrl = VitaDownload.getPatchType(compDownloadInfo, compDownloadInfo.downloadingMeta.first);
        switch (patchTypeUrl) {
            case UNKNOWN:
                // UNKNOWN with diff support tries, in order: br diff (only with Brotli), 7z diff,
                // zip diff, br full (only with Brotli), 7z full, zip full. For example, with
                // Brotli off and only a zip diff and a 7z full, the zip diff is chosen.
                if (compVersionInfo.supportDiff) {
                    ret = compVersionInfo.getBrDiffPair();
                    if (!brotliEnabled || isPairEmpty(ret)) {
                        ret = compVersionInfo.getZ7DiffPair();
                        if (isPairEmpty(ret)) {
                            ret = compVersionInfo.getZipDiffPair();
                            if (!isPairEmpty(ret)) {
                                break;
                            } else {
                                ret = compVersionInfo.getBrFullPair();
                            }
                            if (brotliEnabled && !isPairEmpty(ret)) {
                                break;
                            } else {
                                ret = compVersionInfo.getZ7FullPair();
                            }
                            if (!isPairEmpty(ret)) {
                                break;
                            } else {
                                ret = compVersionInfo.getZipFullPair();
                            }
                        }
                    }
                } else {
                    // Without diff support the order is br full (only with Brotli), then 7z full,
                    // then zip full.
                    ret = compVersionInfo.getBrFullPair();
                    if (!brotliEnabled || isPairEmpty(ret)) {
                        ret = compVersionInfo.getZ7FullPair();
                        if (!isPairEmpty(ret)) {
                            break;
                        } else {
                            ret = compVersionInfo.getZipFullPair();
                        }
                    }
                }
                break;
            // After a br diff the fallback is br full, then zip full. After a 7z diff it is 7z
            // full, then zip full.
            case BR_DIFF:
                ret = compVersionInfo.getBrFullPair();
                if (isPairEmpty(ret)) {
                    ret = compVersionInfo.getZipFullPair();
                }
                break;
            case Z7_DIFF:
                ret = compVersionInfo.getZ7FullPair();
                if (isPairEmpty(ret)) {
                    ret = compVersionInfo.getZipFullPair();
                }
                break;
            // After br full, 7z full or zip diff the only fallback is zip full. Any type not
            // listed keeps the empty pair, which callers treat as no URL left.
            case BR_FULL:
            case Z7_FULL:
            case ZIP_DIFF:
                ret = compVersionInfo.getZipFullPair();
                break;
        }
        Logger2.debug(LOG_TAG, "[acquireNextDownloadUrl] compId:%s, type:%s, ret:%s",
                compDownloadInfo.remoteInfo.uniqueName, patchTypeUrl, ret);
        return ret;
    }

    private boolean isPairEmpty(Pair<String, String> pair) {
        // A pair counts as empty when it is null or its URL is empty; the meta half is not
        // checked.
        return pair == null || TextUtils.isEmpty(pair.first);
    }

    @Override
    public void startDownload(List<CompDownloadInfo> compDownloadInfos) {
        // Single public entry point for a batch; see processDownloadList.
        processDownloadList(compDownloadInfos);
    }

    @Override
    public void setComponentEnabled(String compKey, boolean immediateDownload) {
        // The argument is the unique name. The "vita-comp-" prefix is added here to find the
        // stored caller id, and a missing task is only logged.
        IrisCallerInfo info = getDownloadTask(COMP_KEY_PREFIX + compKey);
        if (info == null || TextUtils.isEmpty(info.getAppData())) {
            Logger2.info(LOG_TAG, "download task is not exist");
            return;
        }
        // Immediate download sets priority 8, otherwise 2. Only the existing Iris task is changed,
        // not its stored appData.
        if (immediateDownload) {
            IrisDownloadService.getInstance().updatePriority(info.getId(), 8);
        } else {
            IrisDownloadService.getInstance().updatePriority(info.getId(), 2);
        }
        Logger2.debug(LOG_TAG, "set download task pri success, compKey is %s, "
                + "immediateDownload is %b", compKey, immediateDownload);
    }

    @Override
    public void addUpdateListener(DownloadStateListener listener) {
        componentListeners.add(listener);
    }

    @Override
    public void removeUpdateListener(DownloadStateListener listener) {
        componentListeners.remove(listener);
    }

    private void notifyComponentAdded(final RemoteComponentInfo info) {
        if (info == null) {
            return;
        }
        // Listeners are iterated over a copy, so a listener can add or remove listeners during its
        // callback without disturbing the loop. A null info is skipped here only.
        final List<DownloadStateListener> tmp
                = new ArrayList<>(componentListeners);
        Iterator<DownloadStateListener> iterator = SafeCollections.iterator(tmp);
        while (iterator.hasNext()) {
            iterator.next()
                    .onDownloadStart(info);
        }
    }

    private void notifyComponentRemoved(RemoteComponentInfo info) {
        final List<DownloadStateListener> tmp
                = new ArrayList<>(componentListeners);
        Iterator<DownloadStateListener> statusListenerIterator
                = SafeCollections.iterator(tmp);
        while (statusListenerIterator.hasNext()) {
            statusListenerIterator.next()
                    .onDownloadFinish(info);
        }
    }

    private void notifyComponentFailed(RemoteComponentInfo info, final int reason) {
        final List<DownloadStateListener> tmp
                = new ArrayList<>(componentListeners);
        Iterator<DownloadStateListener> statusListenerIterator
                = SafeCollections.iterator(tmp);
        while (statusListenerIterator.hasNext()) {
            statusListenerIterator.next()
                    .onDownloadFailure(info, reason);
        }
    }

    @Override
    public void addDownloadListener(PatchStateListener listener) {
        downloadStateListeners.add(listener);
    }

    @Override
    public void removeDownloadListener(PatchStateListener listener) {
        downloadStateListeners.remove(listener);
    }

    private void notifyDownloadComplete(RemoteComponentInfo info) {
        // Iterates a copy of the patch listeners for the same reason as notifyComponentAdded.
        Iterator<PatchStateListener> iterator = SafeCollections.iterator(new ArrayList<>(downloadStateListeners));
        while (iterator.hasNext()) {
            iterator.next()
                    .onPatchStart(info);
        }
    }

    private void notifyPatchComplete(RemoteComponentInfo info) {
        Iterator<PatchStateListener> iterator = SafeCollections.iterator(new ArrayList<>(downloadStateListeners));
        while (iterator.hasNext()) {
            iterator.next()
                    .onDownloadSuccess(info);
        }
    }

    private void notifyPatchFailed(RemoteComponentInfo info, int reason) {
        Iterator<PatchStateListener> iterator =
                SafeCollections.iterator(new ArrayList<>(downloadStateListeners));
        while (iterator.hasNext()) {
            iterator.next()
                    .onPatchFailure(info, reason);
        }
    }

    /**
     * The values are compared with the experiment value in onMoveBackFailed.
     */
    private interface MoveBackPolicy {

        /**
         * moveCompBack 失败时清理本地组件信息。
         */
        String MODE_DISABLED = "0";

        /**
         * moveCompBack 失败时不清理本地组件信息。
         */
        String MODE_ENABLED = "1";

        /**
         * moveCompBack 因 try lock 失败时跳过清理，其他失败时清理。
         */
        String MODE_SKIP_ON_LOCK_FAIL = "2";
    }
}
