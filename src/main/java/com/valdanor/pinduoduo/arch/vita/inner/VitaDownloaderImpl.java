/*
 * Queues component downloads with the shared download service and turns its callbacks into
 * ActionResult notifications for the registered listeners. Each component's current task id is
 * kept in the key-value store under "vita-comp-" plus its unique name. doDownload inspects any
 * task already stored there, then either aborts, reuses a finished result cached in memoryResults,
 * or builds and starts a new request. The single shared downloadCallback routes every response to
 * onDownloadResponse. On failure that method retries through retryFailedDownload; on success it
 * checks the file, the local version and the signature before caching the result and reporting
 * completion.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.support.v4.util.Pair;
import android.text.TextUtils;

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
import com.valdanor.pinduoduo.arch.vita.LocalCompRepository;
import com.valdanor.pinduoduo.arch.vita.constants.VitaConstants;
import com.valdanor.pinduoduo.arch.vita.inner.VitaDownload.PatchType;
import com.valdanor.pinduoduo.arch.vita.inner.download.ActionResult;
import com.valdanor.pinduoduo.arch.vita.inner.download.DownloadValidator;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ApmTool;
import com.valdanor.pinduoduo.arch.vita.utils.GsonUtil2;
import com.valdanor.pinduoduo.arch.vita.utils.HostUtil;
import com.valdanor.pinduoduo.arch.vita.utils.SafeUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils2;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.vita.patch.md5.Md5Utils;
import com.melvetor.android.common.build.AppBuildConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import xmg.mobilebase.brotli.BrotliLoader;

/**
 * This class is responsible for adding in IrisDownloader queue, listening callback
 * and do download fail logic.
 */
class VitaDownloaderImpl implements ComponentDownloader {
    private static final String TAG = "Vita.VitaDownloaderImpl";
    /**
     * Prefix of the key-value store key that maps a component's unique name to its download task
     * id, as in "vita-comp-" plus the unique name.
     */
    private static final String VITA_COMP_PREFIX = "vita-comp-";

    private final Gson gson;

    private final IrisDownloadService irisDownloader;
    /**
     * Maps a download task id to the CompDownloadInfo that started it. Entries are added when a
     * task starts and removed when its response arrives, so a response can still name its
     * component when the app data cannot be parsed.
     */
    private final Map<String, CompDownloadInfo> downloadInfoMap;
    /**
     * Plain ArrayList filled by addTask and removeTask; notifyListeners iterates over a copy, so a
     * listener that removes itself during a callback does not disturb that iteration.
     */
    private final List<ResultCallback> listeners;

    // Keys of download failures that have already been reported.
    private final Set<String> failedKeys = new HashSet<>();
    /**
     * Finished, signature-checked downloads keyed by component unique name. doDownload locks this
     * map around the status check so that reading and reusing a cached result happen together.
     */
    private final Map<String, DownloadValidator> memoryResults = new ConcurrentHashMap<>();

    /**
     * Single callback instance shared by every started or resumed task; all results end in
     * onDownloadResponse, and progress updates are ignored.
     */
    private final DownloadCallback<DownloadResponse> downloadCallback =
            new DownloadCallback<DownloadResponse>() {

                @Override
                public void onCompleted(DownloadResponse downloadResponse) {
                    onResponse(downloadResponse);
                }

                @Override
                public void onProgress(long contentLength, long downloadBytes) {
                }

                public void onResponse(DownloadResponse response) {
                    onDownloadResponse(response);
                }
            };

    private final LocalCompRepository vitaFileManager;

    private final IVitaMMKV mmkv;

    /**
     * Read once at construction and passed to every URL choice, so whether brotli variants may be
     * picked cannot change for the life of this object.
     */
    private final boolean brotliSupported;

    /**
     * Collaborators are fetched eagerly, so VitaContext must already hold a file manager when this
     * is constructed; mmkv comes from that manager.
     */
    public VitaDownloaderImpl() {
        gson = JSONFormatUtils.getGson();
        irisDownloader = IrisDownloadService.getInstance();
        downloadInfoMap = new ConcurrentHashMap<>();
        listeners = new ArrayList<>();
        vitaFileManager = VitaContext.getVitaFileManager();
        mmkv = vitaFileManager.getMmkv();
        brotliSupported = BrotliLoader.isAvailable();
    }

    @Override
    public void startDownload(CompDownloadInfo info) {
        doDownload(info);
    }

    /**
     * Despite its name this does not store anything: it removes the given task from the download
     * service and retries the component with its next URL.
     */
    @Override
    public void putDownloadInfo(String downloadId, CompDownloadInfo curDownloadInfo) {
        retryFailedDownload(downloadId, curDownloadInfo);
    }

    /**
     * Changes the priority of the component's stored task only; when no task id is stored, or the
     * task has no app data, it logs and does nothing.
     */
    @Override
    public void setEnabled(String compKey, boolean immediateDownload) {
        IrisCallerInfo downloadTask = getDownloadTask(VITA_COMP_PREFIX + compKey);
        if (downloadTask == null || TextUtils.isEmpty(downloadTask.getAppData())) {
            Logger2.info(TAG, "download task is not exist");
            return;
        }

        // An immediate request raises the task to priority 8, the same value doDownload treats as
        // the urgent path; otherwise the task drops to 2.
        if (immediateDownload) {
            IrisDownloadService.getInstance().updatePriority(downloadTask.getId(), 8);
        } else {
            IrisDownloadService.getInstance().updatePriority(downloadTask.getId(), 2);
        }

        Logger2.debug(TAG, "set download task pri success, compKey is %s, immediateDownload is %b",
                compKey, immediateDownload);
    }

    @Override
    public void addTask(ResultCallback callback) {
        listeners.add(callback);
    }

    @Override
    public void removeTask(ResultCallback callback) {
        listeners.remove(callback);
    }

    /**
     * The listeners first receive a start progress event, and then exactly one of: abort 3 (a
     * newer version is already queued), abort 4 (the task is running or was resumed), complete 0
     * (a cached result was reused), abort 5 (no URL), abort 99 (the request could not start). If
     * none of these happens, the request is handed to the service and the outcome arrives later
     * through downloadCallback.
     */
    private void doDownload(final CompDownloadInfo compDownloadInfo) {
        notifyListeners(ActionResult.progress(0, "download start.", compDownloadInfo));
        String uniqueName = compDownloadInfo.remoteInfo.uniqueName;
        String versionKey = VITA_COMP_PREFIX + uniqueName;

        // The pair's first value is the URL to fetch and its second value is kept as
        // downloadingMeta; handleDownloadCompleted later verifies the file against that second
        // value.
        Pair<String, String> downloadPair = VitaInnerUtils.acquireNextDownloadUrl(brotliSupported, compDownloadInfo);
        IrisCallerInfo downloadInfo = getDownloadTask(versionKey);

        // checkDownloadQueue may itself delete the stored task when it is stale; false here only
        // means the queued task targets a newer version than this request.
        if (!checkDownloadQueue(downloadInfo,
                compDownloadInfo.remoteInfo.uniqueName,
                downloadPair.first,
                compDownloadInfo.remoteInfo.version,
                compDownloadInfo.downloadPriority)) {
            notifyListeners(ActionResult.abort(
                    3,
                    "pre download check, downloading version is bigger.",
                    compDownloadInfo));
            return;
        }

        // The status check and the reuse of a cached result run under the same lock as other
        // callers, so two threads asking for the same component see a consistent memoryResults
        // entry.
        synchronized (memoryResults) {
            int downloadStatus = checkDownloadStatus(compDownloadInfo.remoteInfo.uniqueName,
                    downloadInfo,
                    downloadPair.first);

            // Status 2 means the stored task is still running. Status 3 means it was just resumed
            // with downloadCallback, so its result will arrive through the usual response path and
            // a second request is not started.
            if (downloadStatus == 2
                    || downloadStatus == 3) {
                notifyListeners(ActionResult.abort(
                        4,
                        "target is in downloading queue",
                        compDownloadInfo));
                return;
            } else if (downloadStatus == 4) {
                // Status 4 is returned only when a validator already matched this task id and URL.
                // It is fetched again here, and if it is gone or cannot be copied the code falls
                // through and starts a new download.
                DownloadValidator validator = getMemoryResult(compDownloadInfo.remoteInfo.uniqueName);

                if (validator != null) {
                    // The copy succeeds only when the cached state has a non-empty URL in
                    // downloadingMeta; otherwise this request downloads again.
                    if (copyDownloadState(compDownloadInfo, validator.downloadInfo)) {
                        notifyListeners(ActionResult.complete(
                                0,
                                "download success from other thread",
                                compDownloadInfo,
                                validator.downloader));
                        return;
                    }
                }
            }
        }

        // Any leftover stored task, whether finished, failed or superseded, is removed before a
        // new one is created for the same component.
        if (downloadInfo != null && !TextUtils.isEmpty(downloadInfo.getId())) {
            irisDownloader.removeInfoById(downloadInfo.getId());
        }

        DownloadRequest.Builder requestBuilder = new DownloadRequest.Builder();

        // The URL is checked only after any old task has been removed, so an empty URL leaves the
        // component with no queued task.
        if(TextUtils.isEmpty(downloadPair.first)) {
            Logger2.info(TAG, "download url is empty");
            notifyListeners(ActionResult.abort(5, "download fail:url is empty.", compDownloadInfo));
            return;
        }
        // With this switch on, host replacement is applied to every request except priority 8,
        // which keeps the original URL.
        if (AbTestManager.getBoolean("vita_enable_replace_host_7250",false)){
            if (compDownloadInfo.downloadPriority != 8) {
                requestBuilder.setUrl(HostUtil.replaceHost(downloadPair.first));
            } else {
                requestBuilder.setUrl(downloadPair.first);
            }
            // The custom task id is the lower-case MD5 of the original URL, so two requests for
            // the same URL get the same task id.
            if (AbTestManager.getBoolean("vita_enable_set_task_id_7270",false)) {
                if (HostUtil.canReplaceHost(downloadPair.first)) {
                    String taskId = Md5Utils.md5LowerCase(downloadPair.first);
                    if (!TextUtils.isEmpty(taskId)) {
                        requestBuilder.setCustomTaskId(taskId);
                        Logger2.info(TAG, "set taskId: %s, compId: %s, downloadPriority: %s", taskId, compDownloadInfo.remoteInfo.uniqueName, compDownloadInfo.downloadPriority);
                    }
                }
            }
        } else {
            requestBuilder.setUrl(downloadPair.first);
        }
        // The chosen URL and meta value are stored before serialising, so they travel in the
        // request's app data and come back in the response.
        compDownloadInfo.downloadingMeta = downloadPair;
        requestBuilder.setPriority(toDownloadPriority(compDownloadInfo.downloadPriority));
        // Only priority 8 requests ask the service to retry on their own; the others rely on
        // retryFailedDownload to move to the next URL.
        if (compDownloadInfo.downloadPriority == 8) {
            requestBuilder.setAutoRetry(true);
        }
        compDownloadInfo.startTime = System.currentTimeMillis();
        // The whole CompDownloadInfo is serialised as app data; onDownloadResponse and
        // checkDownloadQueue rebuild it from this JSON, so startTime and downloadingMeta must be
        // set before this call.
        requestBuilder.setAppData(GsonUtil2.toJson(compDownloadInfo)).
                setChannel("vita_download_channel").
                setOrder(compDownloadInfo.remoteInfo.sortSeq).
                setIgnoreCache(false);
        requestBuilder.setEngine(DownloadEngine.CDN);

        // Redirects are allowed for background downloads; on staging builds they are also allowed
        // for any component whose name contains "titan".
        boolean canRedirect;
        if (AppBuildConfig.isStaging) {
            canRedirect = compDownloadInfo.remoteInfo.backgroundDownload ||
                    compDownloadInfo.remoteInfo.uniqueName.contains("titan");
        } else {
            canRedirect = compDownloadInfo.remoteInfo.backgroundDownload;
        }

        requestBuilder.setAllowRedirect(canRedirect);

        Logger2.info(TAG, "[Start download component] compUniqueName: %s; RemoteVersion: %s; " +
                        " LocalVersion: %s; urlType: %s; securityLevel: %d; background: %b",
                compDownloadInfo.remoteInfo.uniqueName,
                compDownloadInfo.remoteInfo.version,
                compDownloadInfo.localVersion,
                VitaInnerUtils.getPatchTypeValue(compDownloadInfo, downloadPair.first),
                compDownloadInfo.remoteInfo.securityLevel,
                compDownloadInfo.remoteInfo.backgroundDownload);


        // Any exception while creating or starting the request is tracked with code 12 and
        // reported to listeners as abort 99.
        try {
            DownloadCaller<DownloadResponse> downloadCaller = IrisDownloadService.getInstance().newCaller(requestBuilder.build());
            if (downloadCaller != null) {
                downloadCaller.start(downloadCallback);
                IrisCallerInfo irisCallerInfo = downloadCaller.getCallerInfo();
                if (irisCallerInfo != null) {
                    // The task id is saved under the component's key so that later calls to
                    // doDownload, setEnabled and checkDownloadQueue can find this task. When the
                    // service returns no caller info nothing is saved, and the next call sees no
                    // task.
                    mmkv.putString(versionKey, irisCallerInfo.getId());
                    downloadInfoMap.put(irisCallerInfo.getId(), compDownloadInfo);
                    Logger2.debug(TAG, "info Id is %s, compId is %s", irisCallerInfo.getId(), compDownloadInfo.remoteInfo.uniqueName);
                }
            }
            ApmTool.reportComponentUpdate(VitaConstants.ReportPatchCode.START_DOWNLOAD, compDownloadInfo);
        } catch (Exception e) {
            VitaContext.getModuleProvider().getErrorTracker().track(compDownloadInfo.remoteInfo.uniqueName,
                    12, SafeCollections.getMessage(e));
            Logger2.error(TAG, "Ready to download: %s", SafeCollections.getMessage(e));
            notifyListeners(ActionResult.abort(99,
                    SafeCollections.getMessage(e),
                    compDownloadInfo));
        }
    }

    /**
     * The stored task is removed first. When acquireNextDownloadUrl still gives a non-empty URL,
     * the component is marked degraded and doDownload runs again; otherwise listeners get abort
     * 25. doDownload asks for the next URL again itself, so the pair fetched here is only used to
     * decide whether to continue.
     */
    private void retryFailedDownload(String downloadId, CompDownloadInfo compDownloadInfo) {
        Logger2.info(TAG, "Retry download");
        IrisDownloadService.getInstance().removeInfoById(downloadId);
        Pair<String, String> pair = VitaInnerUtils.acquireNextDownloadUrl(brotliSupported, compDownloadInfo);
        if (!TextUtils.isEmpty(pair.first)) {
            Logger2.info(TAG, "[Retry download] for %s", compDownloadInfo.remoteInfo.uniqueName);
            compDownloadInfo.isDegrade = true;
            doDownload(compDownloadInfo);
        } else {
            notifyListeners(ActionResult.abort(25,
                    "No more url to retry",
                    compDownloadInfo));
            Logger2.error(TAG, "No more url to retry download: %s", compDownloadInfo.remoteInfo.uniqueName);
        }
    }

    /**
     * Rebuilds the component info from the response's app data. Non-success statuses are handled
     * here: 16 means failure and leads to a retry; any other status is reported as complete 2.
     * Status 8 fills in the download statistics and goes on to handleDownloadCompleted.
     */
    private void onDownloadResponse(DownloadResponse downloadResponse) {
        Logger2.info(TAG, "onReceive: %s", downloadResponse);
        if (downloadResponse == null) {
            Logger2.error(TAG, "DownloadResponse is empty");
            notifyListeners(ActionResult.progress(6, "DownloadResponse is empty"));
            return;
        }
        Logger2.info(TAG, "onReceive: id is %s, errorCode is %s, responseCode is %s",
                downloadResponse.getId(),
                downloadResponse.getErrorCode(),
                downloadResponse.getResponseCode());

        CompDownloadInfo compDownloadInfo = SafeUtils.fromJson(gson,
                downloadResponse.getAppData(),
                CompDownloadInfo.class);

        // The entry is removed here whatever the outcome, so downloadInfoMap never keeps a
        // finished task; the removed value is used only when the app data cannot be parsed.
        CompDownloadInfo compDownloadInfo1 = downloadInfoMap.remove(downloadResponse.getId());
        // Unparseable app data ends the task: it is deleted from the service and reported as
        // complete 7 with the mapped info, which may be null if this instance never started the
        // task.
        if (compDownloadInfo == null) {
            IrisDownloadService.getInstance().removeInfoById(downloadResponse.getId());
            notifyListeners(ActionResult.complete(7,
                    "compDownloadInfo is null.",
                    compDownloadInfo1,
                    downloadResponse));
            Logger2.error(TAG, "compDownloadInfo is null. %s", downloadResponse.getUrl());
            return;
        }

        Logger2.info(TAG, "onReceive: compId is %s", compDownloadInfo.remoteInfo.uniqueName);

        // For V3 components the signature is taken from the x-pos-meta-digest response header and
        // replaces the meta value chosen at start. A missing digest on a successful response is
        // tracked as error 42, and verification later runs with that empty value.
        if (compDownloadInfo.remoteInfo.isV3Comp) {
            Map<String, String> headers = downloadResponse.getHeaders();
            Logger2.info(TAG, "onReceive V3 comp %s", compDownloadInfo.remoteInfo.uniqueName);
            if (headers != null) {
                compDownloadInfo.downloadingMeta = new Pair<>(compDownloadInfo.downloadingMeta.first,
                        SafeCollections.get(headers, "x-pos-meta-digest"));
            } else {
                Logger2.warn(TAG, "v3 comp %s has no header : x-pos-meta-digest",
                        compDownloadInfo.remoteInfo.uniqueName);
            }
            if (TextUtils.isEmpty(compDownloadInfo.downloadingMeta.second)) {
                if (downloadResponse.getStatus() == 8) {
                    VitaContext.getErrorTracker().track(
                            compDownloadInfo.remoteInfo.uniqueName,
                            42
                    );
                }
            }
        }


        // The total size is stored in kilobytes: 2048 bytes becomes 2.0.
        compDownloadInfo.downloadSize = downloadResponse.getTotalSize() / 1024f;
        // Durations are clamped so they are never less than zero.
        compDownloadInfo.downloadTime = Math.max(0, downloadResponse.getTotalCost());
        compDownloadInfo.downloadUrl = downloadResponse.getUrl();
        compDownloadInfo.reWritedHost = VitaUtils.getHost(downloadResponse.getInnerRealUseUrl());
        compDownloadInfo.downloadNetTime = Math.max(0, downloadResponse.getDownloadCost());
        compDownloadInfo.downloadIsJumpSuspend = downloadResponse.isEverBeenInterrupted();
        compDownloadInfo.downloadIsBgSuspend = downloadResponse.isEverBeenPaused();


        int downloadStatus = downloadResponse.getStatus();
        if (downloadStatus != 8) {
            Logger2.error(TAG, "Download NOT Success. compId: %s. responseCode: %d; ErrorCode: " +
                            "%d; ErrorMsg: %s",
                    compDownloadInfo.remoteInfo.uniqueName,
                    downloadResponse.getResponseCode(),
                    downloadResponse.getErrorCode(),
                    downloadResponse.getErrorMsg());
            // For failure status 16, the error is reported once per combination of component,
            // version, error code and response code when canDownloadAfterFailure allows it; a
            // retry is then made in every case.
            if (downloadResponse.getStatus() == 16) {
                // canDownloadAfterFailure returns true for errors that are not retryable and for
                // retryable errors not yet in failedKeys, so a repeated retryable failure of the
                // same version is not reported twice.
                if (canDownloadAfterFailure(downloadResponse, compDownloadInfo.remoteInfo.uniqueName, compDownloadInfo.remoteInfo.version)) {
                    VitaInnerUtils.reportDownloadError(11,
                            "downloadErrorReason: " + downloadResponse.getErrorCode()
                                    + "-" + downloadResponse.getResponseCode(),
                            compDownloadInfo,
                            downloadResponse.getUrl());
                    failedKeys.add(buildFailureKey(downloadResponse.getErrorCode(),
                            downloadResponse.getResponseCode(),
                            compDownloadInfo.remoteInfo.uniqueName,
                            compDownloadInfo.remoteInfo.version));
                }

                Logger2.info(TAG, "[download failed] %s", compDownloadInfo.remoteInfo.uniqueName);
                // The retry runs before listeners hear progress 1, so a retry that aborts with
                // code 25 reaches them first.
                retryFailedDownload(downloadResponse.getId(), compDownloadInfo);
                notifyListeners(ActionResult.progress(1,
                        "Iris download fail.",
                        compDownloadInfo,
                        downloadResponse));
            } else {
                // Statuses other than success or failure end the flow with complete 2 and no
                // retry.
                notifyListeners(ActionResult.complete(2,
                        "Iris download status is not failed or successful.",
                        compDownloadInfo,
                        downloadResponse));
                Logger2.info(TAG, "Download error. status: %d; uniqueName: %s",
                        downloadResponse.getStatus(),
                        compDownloadInfo.remoteInfo.uniqueName);
            }
            return;
        }

        notifyPatchType(compDownloadInfo);

        handleDownloadCompleted(downloadResponse, compDownloadInfo);
    }

    /**
     * Runs the post-download checks in order: file present, component not already at the target
     * version, local base unchanged for diff patches, signature valid. Only after all of them pass
     * is the result cached and complete 0 sent; a changed base or a failed signature leads to a
     * retry instead.
     */
    private void handleDownloadCompleted(final DownloadResponse response,
                                         final CompDownloadInfo compDownloadInfo) {
        // Unless the flow-control switch is on, priority 8 downloads keep their availability flag
        // and priority; every other download overwrites both from the component callback.
        boolean isDisableImmediateDownloadVertical = AbTestManager.getAbTest().isFlowControl("ab_vita_set_immediatedownload_6030", false);
        if (compDownloadInfo.downloadPriority != 8 || isDisableImmediateDownloadVertical) {
            compDownloadInfo.downloadImmediately = VitaContext.getModuleProvider().getComponentCallback().isComponentAvailable(compDownloadInfo.remoteInfo.uniqueName);
            compDownloadInfo.downloadPriority = VitaContext.getModuleProvider().getComponentCallback().getComponentVersion(compDownloadInfo.remoteInfo.uniqueName);
        }

        String filePath = response.getFileSavePath();
        if (!VitaInnerUtils.isValidFile(filePath)) {
            Logger2.info(TAG, "Download file is not found for %s", compDownloadInfo.remoteInfo.uniqueName);
            VitaInnerUtils.reportDownloadError(46,
                    "Download file not found before verifying the sign.", compDownloadInfo, response.getUrl());
            notifyListeners(ActionResult.complete(8, "file is invalid.", compDownloadInfo, response));
            return;
        }

        // The version is read from disk now, not taken from the info, because another update may
        // have finished while this download ran.
        String realLocalVersion = vitaFileManager.getCompVersion(compDownloadInfo.remoteInfo.uniqueName);
        String targetVersion = compDownloadInfo.remoteInfo.version;
        if (TextUtils.equals(realLocalVersion, targetVersion)) {
            Logger2.info(TAG,
                    "Component has been updated, skip this update. comp:%s; localVersion: %s;" +
                            " targetVersion: %s",
                    compDownloadInfo.remoteInfo.uniqueName,
                    realLocalVersion,
                    targetVersion);
            IrisDownloadService.getInstance().removeInfoById(response.getId());
            notifyListeners(ActionResult.complete(9,
                    "Component has been updated",
                    compDownloadInfo,
                    response));
            return;
        }

        // A diff patch only applies to the local version it was built against, so if the installed
        // version moved since the request the download is retried instead of patched.
        String originLocalVersion = compDownloadInfo.localVersion;
        if (VitaInnerUtils.isDiffPatch(compDownloadInfo, response.getUrl())
                && !TextUtils.equals(realLocalVersion, originLocalVersion)) {
            Logger2.info(TAG, "Local version has changed, don't do patch. comp:%s; " +
                            "realLocalVersion: %s; targetVersion: %s",
                    compDownloadInfo.remoteInfo.uniqueName,
                    realLocalVersion,
                    originLocalVersion);
            VitaInnerUtils.reportDownloadError(20,
                    "local version has changed", compDownloadInfo, response.getUrl());
            retryFailedDownload(response.getId(), compDownloadInfo);
            notifyListeners(ActionResult.progress(10,
                    "Local version has changed.",
                    compDownloadInfo,
                    response));
            return;
        }

        // An IOException during verification is treated as a failed check; its message, or
        // otherwise the expected signature, becomes the error text for report code 6.
        boolean verifyPass = false;
        IOException signVerifyException = null;
        try {
            verifyPass = verifyFileSign(response.getFileSavePath(), compDownloadInfo.downloadingMeta.second);
        } catch (IOException e) {
            signVerifyException = e;
        }

        if (!verifyPass) { // Sign verify fails. Retry to download
            Logger2.info(TAG, "Sign verify Fails for %s, sign is %s",
                    compDownloadInfo.remoteInfo.uniqueName,
                    compDownloadInfo.downloadingMeta.second);
            String errorMsg = signVerifyException != null ?
                    signVerifyException.getMessage() : compDownloadInfo.downloadingMeta.second;
            VitaInnerUtils.reportDownloadError(6,
                    errorMsg, compDownloadInfo, response.getUrl());
            Logger2.info(TAG, "[download failed] %s", compDownloadInfo.remoteInfo.uniqueName);
            retryFailedDownload(response.getId(), compDownloadInfo);
            notifyListeners(ActionResult.progress(11,
                    "verify file sign failed.",
                    compDownloadInfo,
                    response));
            return;
        }

        // The result is cached under the component's unique name, so a later doDownload for the
        // same task id and URL can take status 4 and reuse it without downloading again.
        ApmTool.reportComponentUpdate(VitaConstants.ReportPatchCode.DOWNLOAD_SUCCESS,
                compDownloadInfo);
        // Keep the result in memory so another request for the same component can reuse it.
        putMemoryResult(compDownloadInfo.remoteInfo.uniqueName, compDownloadInfo, response);
        notifyListeners(ActionResult.complete(0,
                "download success",
                compDownloadInfo,
                response));
    }

    /**
     * Returns false for an empty path or a missing file without throwing; only opening or reading
     * the file can throw, and the stream is closed in every case.
     */
    private boolean verifyFileSign(String filePath, String sign) throws IOException {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        if (!SafeCollections.exists(file)) {
            return false;
        }
        FileInputStream zipInputStream = null;
        try {
            zipInputStream = new FileInputStream(file);
            return VitaUtils.verifySignature(sign, zipInputStream);
        } finally {
            VitaUtils.closeQuietly(zipInputStream);
        }
    }

    /**
     * Only runs when the manual update switch is on. It derives from the URL that was used whether
     * the download was a diff and which archive extension it had, then passes these to the
     * component callback together with the degrade flag set by retries.
     */
    private void notifyPatchType(CompDownloadInfo compDownloadInfo) {
        if (!ABUtils.isCompManualUpdateSwitch()) {
            return;
        }
        PatchType patchType = VitaDownload.getPatchType(compDownloadInfo, compDownloadInfo.downloadingMeta.first);
        boolean degrade = compDownloadInfo.isDegrade;
        boolean isDiff = patchType == PatchType.BR_DIFF || patchType == PatchType.Z7_DIFF || patchType == PatchType.ZIP_DIFF;
        // BR_DIFF and BR_FULL give "br", Z7_DIFF and Z7_FULL give "7z", and every other patch
        // type, including any type added later, gives "zip".
        String extension = (patchType == PatchType.BR_DIFF || patchType == PatchType.BR_FULL) ? "br" : ((patchType == PatchType.Z7_DIFF || patchType == PatchType.Z7_FULL) ? "7z" : "zip");

        VitaContext.getModuleProvider().getComponentCallback().onDownloadFinished(compDownloadInfo, degrade, isDiff, extension);
    }


    /**
     * Decides whether a failure should be reported: errors that are not retryable are always
     * reported, and retryable ones are reported only the first time their key is seen.
     */
    private boolean canDownloadAfterFailure(DownloadResponse downloadResponse, String compUniqueName, String remoteVersion) {

        if (!VitaInnerUtils.isRetryableError(downloadResponse.getResponseCode(), downloadResponse.getErrorCode())) {
            return true;
        }

        String key = buildFailureKey(downloadResponse.getErrorCode(),
                downloadResponse.getResponseCode(),
                compUniqueName,
                remoteVersion);

        return !failedKeys.contains(key);
    }


    /**
     * Concatenates the parts without separators except before the response code: name "abc",
     * version "1.2.0", error 5, response 404 gives "abc1.2.05-404".
     */
    private String buildFailureKey(int errorCode, int responseCode, String k1, String k2) {
        StringBuilder builder = new StringBuilder();
        builder.append(k1).append(k2).append(errorCode)
                .append("-").append(responseCode);
        return builder.toString();
    }

    /**
     * Returns true when a new request may go ahead. On most of those paths the stale stored task
     * is removed first: when its app data cannot be parsed, when its URL differs (if that check is
     * enabled), when the local version changed, or when the requested version is newer. It returns
     * false only when the queued task targets a newer version; a task with an equal version is
     * kept and doDownload then checks its status.
     */
    private boolean checkDownloadQueue(IrisCallerInfo downloadInfo,
                                       String compUniqueName,
                                       String originUrl,
                                       String curRemoteVersion, int previousDownloadPriority) {
        // No stored task, or one without app data, means there is nothing to compare against, so
        // the download may go ahead.
        if (downloadInfo == null || TextUtils.isEmpty(downloadInfo.getAppData())) {
            return true;
        }

        CompDownloadInfo compDownloadInfo = SafeUtils.fromJson(gson,
                downloadInfo.getAppData(),
                CompDownloadInfo.class);

        if (compDownloadInfo == null) {
            irisDownloader.removeInfoById(downloadInfo.getId());
            return true;
        }
        boolean enableIrisDownloadUrlCheck = ABUtils.enableIrisDownloadUrlCheck();

        // With the URL check on, a stored task for a different URL is dropped, so retries to a new
        // URL are never blocked by an old task.
        if (enableIrisDownloadUrlCheck) {
            boolean isUrlNotChanged = TextUtils.equals(downloadInfo.getUrl(), originUrl);

            if (!isUrlNotChanged) {
                Logger2.info(TAG, "url changed, it needs to download new url, compName=%s", compUniqueName);
                irisDownloader.removeInfoById(downloadInfo.getId());
                return true;
            }
        }

        String curLocalVer = vitaFileManager.getCompVersion(compUniqueName);
        boolean isVirtualComp = VitaContext.getModuleProvider().getVirtualVersionStore().getVirtualVersionMap().containsKey(compUniqueName);
        String originLocalVersion = compDownloadInfo.localVersion;

        // While this switch is on, components listed in the virtual version store skip the local
        // version comparison; otherwise every component is compared.
        if (VitaContext.getConfigCenter().isFlowControl("ab_vita_ignore_so_version_check_6410", true)) {
            if (!isVirtualComp && !TextUtils.equals(curLocalVer, originLocalVersion)) {
                Logger2.info(TAG, "localVersion has changed, download a new one. " +
                                "originLocalVersion: %s; curLocalVer: %s",
                        originLocalVersion, curLocalVer);
                irisDownloader.removeInfoById(downloadInfo.getId());
                return true;
            }
        } else {
            if (!TextUtils.equals(curLocalVer, originLocalVersion)) {
                Logger2.info(TAG, "localVersion has changed, download a new one. " +
                                "originLocalVersion: %s; curLocalVer: %s",
                        originLocalVersion, curLocalVer);
                irisDownloader.removeInfoById(downloadInfo.getId());
                return true;
            }
        }

        String downloadingVersion = compDownloadInfo.remoteInfo.version;
        Logger2.info(TAG, "[checkDownloadQueue] compKey: %s existed DB version: %s; targetVersion: %s; " +
                        "download Status: %d",
                compDownloadInfo.remoteInfo.uniqueName, downloadingVersion,
                curRemoteVersion, downloadInfo.getStatus());

        // The queued task takes the priority of the current request even when the task is later
        // kept or removed.
        IrisDownloadService.getInstance().updatePriority(downloadInfo.getId(), toDownloadPriority(previousDownloadPriority));


        // The first check, logged as the target being newer than the queued version, removes the
        // queued task and allows the download. The reverse check disallows it. Equal versions fall
        // through to true.
        if (VersionUtils2.isNewerVersion(downloadingVersion, curRemoteVersion)) {
            Logger2.info(TAG, "[checkDownloadQueue] targetVersion > downloadingVersion => " +
                            "Allow download");
            irisDownloader.removeInfoById(downloadInfo.getId());
        } else if(VersionUtils2.isNewerVersion(curRemoteVersion, downloadingVersion)) {
            Logger2.info(TAG, "[checkDownloadQueue] downloadingVersion > targetVersion => " +
                    "Disallow download");
            return false;
        }
        return true;
    }

    /**
     * Returns 1 when a new download may start, 2 when the task is still downloading,
     * 3 when a paused task was resumed and 4 when a finished result in memory can be reused.
     */
    private int checkDownloadStatus(String uniqueName, IrisCallerInfo downloadInfo, String downloadUrl) {
        // Returns 1 when no task is stored, when the task failed (status 16, after removing it),
        // when a finished task has no matching cached result, and for any status not listed here.
        if (downloadInfo == null) return 1;
        int status = downloadInfo.getStatus();

        if (status == 2 ||
                status == 1) {
            Logger2.info(TAG, "[checkDownloadQueue] downloadingVersion is downloading => Disallow download");
            return 2;
        } else if(status == 4) {
            // Paused task: resume it with this downloader's callback.
            Logger2.info(TAG, "[checkDownloadQueue] downloadingVersion is pausing, continue to download logic => Allow download");
            irisDownloader.resume(downloadInfo.getId(), downloadCallback);
            return 3;
        } else if (status == 8) {
            // A successful task is reused only if the cached validator matches both this task id
            // and the URL chosen for this request.
            DownloadValidator downloadValidator = getMemoryResult(uniqueName);
            boolean flag =  downloadValidator != null && downloadValidator.matches(downloadInfo.getId(), downloadUrl);
            Logger2.info(TAG, "[checkDownloadQueue] downloadingVersion is successful, can download by memory flag => %s", flag);
            return flag ? 4 : 1;
        } else if(status == 16) {
            Logger2.info(TAG, "[checkDownloadQueue] downloadingVersion failed to download  => Allow download");
            irisDownloader.removeInfoById(downloadInfo.getId());
        }

        return 1;
    }

    /**
     * Looks up the task id stored for the key and fetches its info from the service; returns null
     * when no id is stored, and the service may also return null for an id it no longer knows.
     */
    private IrisCallerInfo getDownloadTask(String versionKey) {
        String id = mmkv.getString(versionKey, "");
        if (!TextUtils.isEmpty(id)) {
            return IrisDownloadService.getInstance().getIrisCallerInfo(id);
        }
        return null;
    }

    /**
     * Listeners are called synchronously on the caller's thread, in registration order, and null
     * entries are skipped. Codes 1 and 11, which are the retry-after-failure progress events, also
     * report a download failure when the error is not retryable.
     */
    private void notifyListeners(ActionResult actionResult) {
        Iterator iterator = SafeCollections.iterator(new ArrayList<>(listeners));
        while (iterator.hasNext()) {
            ResultCallback listener = (ResultCallback) iterator.next();
            if (listener == null) continue;
            listener.onResult(actionResult);
        }

        if (actionResult.code == 1 ||
                actionResult.code == 11) {
            if (!VitaInnerUtils.isRetryableError(actionResult.failure.responseCode, actionResult.failure.errorCode)) {
                ApmTool.reportComponentUpdate(VitaConstants.ReportPatchCode.DOWNLOAD_FAILURE,
                        actionResult.info);
            }
        }
    }

    /**
     * Clearing the entry makes later doDownload calls for this component download again instead of
     * reusing the cached result; an empty name is ignored.
     */
    public void removeMemoryResult(String uniqueName) {
        if (TextUtils.isEmpty(uniqueName)) {
            return;
        }
        memoryResults.remove(uniqueName);
    }

    private DownloadValidator getMemoryResult(String uniqueName) {
        return TextUtils.isEmpty(uniqueName) ? null : SafeCollections.get(memoryResults, uniqueName);
    }

    /**
     * A later result for the same unique name replaces the earlier one; nothing is stored when the
     * info, the response or the name is missing.
     */
    private void putMemoryResult(String uniqueName, CompDownloadInfo compDownloadInfo, DownloadResponse response) {
        if (compDownloadInfo == null || response == null || TextUtils.isEmpty(uniqueName)) {
            return;
        }
        SafeCollections.put(memoryResults, uniqueName, new DownloadValidator(compDownloadInfo, response));
    }

    /**
     * Copies the download fields from a cached result into the new request's info and reports
     * whether the copied meta has a usable URL; null on either side returns false and copies
     * nothing.
     */
    private boolean copyDownloadState(CompDownloadInfo dest, CompDownloadInfo src) {
        if (dest == null || src == null) {
            return false;
        }
        dest.downloadingMeta = src.downloadingMeta;
        dest.startTime = src.startTime;
        dest.downloadSize = src.downloadSize;
        dest.downloadTime = src.downloadTime;
        dest.downloadUrl = src.downloadUrl;
        dest.reWritedHost = src.reWritedHost;
        dest.downloadNetTime = src.downloadNetTime;
        dest.downloadIsJumpSuspend = src.downloadIsJumpSuspend;
        dest.downloadIsBgSuspend = src.downloadIsBgSuspend;
        return dest.downloadingMeta != null ? !TextUtils.isEmpty(dest.downloadingMeta.first) : false;
    }


    /**
     * Maps a request priority onto the three levels passed to the service: 4 and 8 are kept, and
     * every other value, for example 3 or 0, becomes 2.
     */
    private int toDownloadPriority(int priority) {
        switch (priority) {
            case 4:
                return 4;
            case 8:
                return 8;
            case 2:
            default:
                return 2;
        }
    }
}
