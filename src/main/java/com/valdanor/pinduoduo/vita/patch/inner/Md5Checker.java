/*
 * Checks an unpacked component directory against a deserialized map from relative file names to
 * expected length and MD5. Both checks walk the same map, skip the component's own manifest entry,
 * resolve each key under the given directory and stop at the first mismatch. Each returns a Pair
 * of success flag and reason message. A missing extra_info.json in a component whose id contains
 * "lib" is reported rather than failed, except in strict MD5 mode.
 */
package com.valdanor.pinduoduo.vita.patch.inner;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.vita.patch.md5.Md5Utils;

import java.io.File;
import java.util.Map;
import java.util.Objects;

public class Md5Checker {

    private static final String TAG = "Vita.Md5Checker";

    @SerializedName("component_id")
    public String componentId;

    @SerializedName("version")
    public String version;

    /**
     * Keys are paths relative to the checked directory; a null or empty map makes both checks fail
     * immediately with "empty md5 checker".
     */
    @SerializedName("md5_list")
    public Map<String, Md5Pack> md5PackMap;

    public static final class Md5Pack {
        @SerializedName("length")
        public long length;

        @SerializedName("md5")
        public String md5;
    }

    // 文件长度检测逻辑，对比实际的文件长度与 md5 里的文件长度
    public Pair<Boolean, String> validateFileLength(File interpreterDir) {
        if (md5PackMap == null || md5PackMap.isEmpty()) {
            Logger2.error(TAG, "validateFileLength, md5Checker pack map is null");
            return new Pair<>(false, "empty md5 checker");
        }

        long start = SystemClock.uptimeMillis();
        for (Map.Entry<String, Md5Pack> entry : md5PackMap.entrySet()) {
            // The manifest is skipped only on an exact key match: for componentId "foo" the key
            // "foo.manifest" is skipped, but "sub/foo.manifest" is still checked.
            if (TextUtils.equals(entry.getKey(), componentId + ".manifest")) {
                Logger2.debug(TAG, "validateFileLength, skip manifest: %s", entry.getKey());
                continue;
            }

            File file = new File(interpreterDir, entry.getKey());
            if (!SafeCollections.exists(file)) {
                // The suffix test runs on the absolute path, so a key like "a/extra_info.json"
                // also qualifies; such a file is reported and the loop moves on to the next entry.
                if (componentId.contains("lib") && file.getAbsolutePath().endsWith("extra_info.json")) {
                    VitaContext.getErrorReporter().onCompUnexpected("patchFileLengthExtraNotExist", componentId);
                } else {
                    return new Pair<>(false, SafeFormatUtils.safeFormat("file not exist: %s", file.getAbsolutePath()));
                }
            } else {
                // 比较文件的大小
                if (file.length() != entry.getValue().length) {
                    // Only the byte length is compared here, so file contents are never read by
                    // this method.
                    Logger2.error(TAG, "validateVComponentByFileLength, file length is null");
                    return new Pair<>(false, "error file: " + file.getAbsolutePath());
                }
            }

        }
        // Reached only when every entry passed; exceptions thrown in the loop are not caught here
        // and reach the caller, unlike in validateMd5.
        long cost = SystemClock.uptimeMillis() - start;
        Logger2.debug(TAG, "validateVComponentByFileLength, compKey: %s, cost: %s", componentId, cost);

        return new Pair<>(true, "");
    }

    public Pair<Boolean, String> validateMd5(File interpreterDir) {
        return validateMd5(interpreterDir, false);
    }

    public Pair<Boolean, String> validateMd5(File interpreterDir, boolean strict) {
        if (md5PackMap == null || md5PackMap.isEmpty()) {
            Logger2.error(TAG, "validateMd5, md5Checker pack map is null");
            return new Pair<>(false, "empty md5 checker");
        }

        long start = SystemClock.uptimeMillis();
        try {
            for (Map.Entry<String, Md5Pack> entry : md5PackMap.entrySet()) {
                if (TextUtils.equals(entry.getKey(), componentId + ".manifest")) {
                    Logger2.debug(TAG, "validateFileMd5, skip manifest: %s", entry.getKey());
                    continue;
                }

                File file = new File(interpreterDir, entry.getKey());
                if (!file.exists()) {
                    // With strict true, a missing extra_info.json is treated like any other
                    // missing file and fails the check.
                    if (!strict && componentId.contains("lib") && file.getAbsolutePath().endsWith("extra_info.json")) {
                        VitaContext.getErrorReporter().onCompUnexpected("patchMd5ExtraNotExist", componentId);
                    } else {
                        return new Pair<>(false, String.format("file not exist: %s", file.getAbsolutePath()));
                    }
                } else {
                    // 比较文件的 md5
                    if (!Objects.equals(Md5Utils.fileMd5(file), entry.getValue().md5)) {
                        Logger2.error(TAG, "validateVComponentByMd5, file md5 not equal");
                        return new Pair<>(false, "error file: " + file.getAbsolutePath());
                    }
                }
            }
            long cost = SystemClock.uptimeMillis() - start;
            Logger2.debug(TAG, "validateVComponentByMd5, compKey: %s, cost: %s", componentId, cost);
        } catch (Exception e) {
            Logger2.error(TAG, "md5 check exception:", e);
            return new Pair<>(false, SafeCollections.getMessage(e));
        }

        return new Pair<>(true, "");
    }
}
