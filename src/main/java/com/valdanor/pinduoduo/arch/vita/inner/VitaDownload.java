/*
 * Maps a downloaded file path to the patch format it came from, and forwards batch downloads and
 * update-status queries to the update manager supplied by the module provider.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;

import java.util.List;

public class VitaDownload {

    /**
     * Each type carries a display label and a numeric id; UNKNOWN uses -1.
     */
    public enum PatchType {
        ZIP_DIFF("Zip Diff", 1),
        ZIP_FULL("Zip Full", 2),
        Z7_DIFF("7z Diff", 3),
        Z7_FULL("7z Full", 4),
        BR_DIFF("Br Diff", 5),
        BR_FULL("Br Full", 6),
        UNKNOWN("Unknown", -1);

        public final String val;
        public final int id;

        PatchType(String val, int id) {
            this.val = val;
            this.id = id;
        }
    }

    /**
     * The path is compared with the first element of each pair in this order: Br diff, 7z diff,
     * zip diff, Br full, 7z full, zip full. The first match wins, so a path present in two pairs
     * gets the earlier type. An empty path returns UNKNOWN before info is touched.
     */
    public static PatchType getPatchType(CompDownloadInfo info, String path) {
        if (TextUtils.isEmpty(path)) {
            return PatchType.UNKNOWN;
        } else if (SafeCollections.isEqual(path, info.remoteInfo.getBrDiffPair().first)) {
            return PatchType.BR_DIFF;
        } else if (SafeCollections.isEqual(path, info.remoteInfo.getZ7DiffPair().first)) {
            return PatchType.Z7_DIFF;
        } else if (SafeCollections.isEqual(path, info.remoteInfo.getZipDiffPair().first)) {
            return PatchType.ZIP_DIFF;
        } else if (SafeCollections.isEqual(path, info.remoteInfo.getBrFullPair().first)) {
            return PatchType.BR_FULL;
        } else if (SafeCollections.isEqual(path, info.remoteInfo.getZ7FullPair().first)) {
            return PatchType.Z7_FULL;
        } else if (SafeCollections.isEqual(path, info.remoteInfo.getZipFullPair().first)) {
            return PatchType.ZIP_FULL;
        }
        return PatchType.UNKNOWN;
    }


    public static void downloadComponents(List<CompDownloadInfo> downloadInfos) {
        VitaContext.getModuleProvider().getUpdateManager().startDownload(downloadInfos);
    }

    public static UpdateStatus getUpdateStatus() {
        return VitaContext.getModuleProvider().getUpdateManager().getUpdateStatus();
    }
}
