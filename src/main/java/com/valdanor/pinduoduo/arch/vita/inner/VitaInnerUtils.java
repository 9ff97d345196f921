/*
 * Static helpers for the component download path. A single shared UpdateStatus holds the progress
 * of the current update run. The other methods classify a download's patch type and its error
 * text, and send download errors with component details to the error tracker. They also pick the
 * next URL to fall back to after a failed download, and decide whether an HTTP or internal error
 * code is worth retrying.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.ArrayMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;

import java.io.File;
import java.util.Map;

final class VitaInnerUtils {

    private static final String TAG = "Vita.VitaInnerUtils";

    /**
     * Matched as substrings of an exception message, so surrounding text such as a file path does
     * not affect the match.
     */
    private static final String NO_SPACE_MSG = "No space left on device";
    private static final String ENOSPC_WRITE_MSG = "write failed: ENOSPC (No space left on device)";
    private static final String ENOSPC_OPEN_MSG = "open failed: ENOSPC (No space left on device)";
    private static final String DISK_OVERFLOW_MSG = "Disk space overflow";
    private static final String READ_ONLY_MSG = "Read-only file system";
    private static final String PERMISSION_DENIED_MSG = "Permission denied";

    /**
     * Shared by every caller in the package; clearUpdateStatus and startUpdate both change this
     * one object.
     */
    private static final UpdateStatus updateStatus = new UpdateStatus();

    static void clearUpdateStatus() {
        updateStatus.clear();
    }

    static void startUpdate(String updateId) {
        updateStatus.startUpdate(updateId);
    }

    static UpdateStatus getUpdateStatus() {
        return updateStatus;
    }

    /**
     * Falls back to UNKNOWN's value when no patch type can be determined.
     */
    static String getPatchTypeValue(CompDownloadInfo downloadInfo, String currentDownloadUrl) {
        VitaDownload.PatchType patchType = VitaDownload.getPatchType(downloadInfo, currentDownloadUrl);
        return patchType != null ? patchType.val : VitaDownload.PatchType.UNKNOWN.val;
    }

    /**
     * An empty path, a missing file and a zero-length file all count as invalid.
     */
    static boolean isValidFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return SafeCollections.exists(file) && file.length() > 0;
    }

    static boolean isDiffPatch(CompDownloadInfo downloadInfo, String currentDownloadUrl) {
        String patchType = getPatchTypeValue(downloadInfo, currentDownloadUrl);
        return SafeCollections.equals(VitaDownload.PatchType.BR_DIFF.val, patchType) ||
                SafeCollections.equals(VitaDownload.PatchType.Z7_DIFF.val, patchType) ||
                SafeCollections.equals(VitaDownload.PatchType.ZIP_DIFF.val, patchType);
    }

    /**
     * Read-only and permission-denied messages are grouped with out-of-space ones, so callers
     * treat all of them as storage failures.
     */
    static boolean isDiskFullError(String errorMessage) {
        return isNoSpaceError(errorMessage) || isReadOnlyOrPermissionError(errorMessage);
    }

    static boolean isNoSpaceError(String errorMessage) {
        if (TextUtils.isEmpty(errorMessage)) {
            return false;
        }
        return errorMessage.contains(NO_SPACE_MSG)
                || errorMessage.contains(DISK_OVERFLOW_MSG)
                || errorMessage.contains(ENOSPC_WRITE_MSG)
                || errorMessage.contains(ENOSPC_OPEN_MSG);
    }

    static boolean isReadOnlyOrPermissionError(String errorMessage) {
        if (TextUtils.isEmpty(errorMessage)) {
            return false;
        }
        return errorMessage.contains(READ_ONLY_MSG) || errorMessage.contains(PERMISSION_DENIED_MSG);
    }

    static void reportDownloadError(int errorCode, String errorMessage, CompDownloadInfo downloadInfo, String currentDownloadUrl) {
        reportDownloadError(errorCode, errorMessage, downloadInfo, currentDownloadUrl, null);
    }

    /**
     * The standard fields are filled first and extraParams are added last, so an extra entry with
     * the same key, such as "downloadUrl", replaces the standard value. downloadInfo and its
     * remoteInfo must be non-null.
     */
    static void reportDownloadError(int errorCode, String errorMessage, CompDownloadInfo downloadInfo, String currentDownloadUrl, Map<String, String> extraParams) {
        Map<String, String> params = ArrayMapBuilder.create()
                .put("compName", CompIdUtils.getCompId(downloadInfo.remoteInfo.uniqueName))
                .put("localVersion", downloadInfo.localVersion)
                .put("newVersion", downloadInfo.remoteInfo.version)
                .put("downloadUrl", currentDownloadUrl)
                .put("patchType", getPatchTypeValue(downloadInfo, currentDownloadUrl))
                .put("realLocalVersion", VitaContext.getVitaFileManager().getCompVersion(downloadInfo.remoteInfo.uniqueName))
                .put("irisDownloader", "true")
                .build();

        if (extraParams != null && !extraParams.isEmpty()) {
            params.putAll(extraParams);
        }

        VitaContext.getModuleProvider().getErrorTracker().track(downloadInfo.remoteInfo.uniqueName, errorCode, errorMessage, params);
    }

    /**
     * Picks the fallback after a failed attempt from the patch type of the URL now downloading
     * (downloadingMeta.first). A Brotli or 7z diff falls back to the full package of the same
     * format and then to the full zip, while any full package or a zip diff goes straight to the
     * full zip. An empty pair from the remote info means that variant is missing, and the result
     * may itself be empty.
     */
    static Pair<String, String> acquireNextDownloadUrl(boolean isOnDemand, CompDownloadInfo info) {
        RemoteComponentInfo remoteComp = info.remoteInfo;
        Pair<String, String> retPair = Pair.create("", "");
        VitaDownload.PatchType downloadingType = VitaDownload.getPatchType(info, info.downloadingMeta.first);
        switch (downloadingType) {
            case BR_DIFF:
                //BrDiff --> BrFull --> ZipFull
                retPair = remoteComp.getBrFullPair();
                if (isPairEmpty(retPair)) {
                    retPair = remoteComp.getZipFullPair();
                }
                break;
            case Z7_DIFF:
                //Z7Diff --> Z7Full --> ZipFull
                retPair = remoteComp.getZ7FullPair();
                if (isPairEmpty(retPair)) {
                    retPair = remoteComp.getZipFullPair();
                }
                break;
            case BR_FULL:
            case Z7_FULL:
            case ZIP_DIFF:
                //BrFull --> ZipFull
                //Z7Full --> ZipFull
                //ZipDiff --> ZipFull
                retPair = remoteComp.getZipFullPair();
                break;
            // With no known type and diffs supported, it tries BrDiff, Z7Diff and ZipDiff, then
            // BrFull, Z7Full and ZipFull. The Brotli variants are taken only for on-demand
            // requests and are otherwise passed over even when present. Example: not on demand,
            // supportDiff true, BrDiff and ZipDiff present and Z7Diff empty gives ZipDiff.
            case UNKNOWN: {
                if (remoteComp.supportDiff) {
                    //BrDiff --> Z7Diff --> ZipDiff --> BrFull --> Z7Full --> ZipFull
                    retPair = remoteComp.getBrDiffPair();
                    if (isOnDemand && !isPairEmpty(retPair)) {
                        break;
                    }
                    retPair = remoteComp.getZ7DiffPair();
                    if (!isPairEmpty(retPair)) {
                        break;
                    }
                    retPair = remoteComp.getZipDiffPair();
                    if (!isPairEmpty(retPair)) {
                        break;
                    }
                }
                retPair = remoteComp.getBrFullPair();
                if (isOnDemand && !isPairEmpty(retPair)) {
                    break;
                }
                //BrFull --> Z7Full --> ZipFull
                retPair = remoteComp.getZ7FullPair();
                if (!isPairEmpty(retPair)) {
                    break;
                }
                retPair = remoteComp.getZipFullPair();
                break;
            }
            default:
                break;
        }

        Logger2.v(TAG, "[acquireNextDownloadUrl] compId:%s, type:%s, ret:%s", info.remoteInfo.uniqueName, downloadingType, retPair);
        return retPair;
    }

    /**
     * A pair counts as empty when its first element is empty, whatever the second one holds.
     */
    private static boolean isPairEmpty(Pair<String, String> pair) {
        return pair == null || TextUtils.isEmpty(pair.first);
    }

    /**
     * Retryable cases are HTTP 400–487 or 500–599, or an internal code from -100 to -1. So 404 or
     * 503 retries, while HTTP 301 or 488 with error code 0 does not.
     */
    static boolean isRetryableError(int httpCode, int errorCode) {
        return (400 <= httpCode && httpCode < 488)
                || (500 <= httpCode && httpCode < 600)
                || (-100 <= errorCode && errorCode < 0);
    }
}
