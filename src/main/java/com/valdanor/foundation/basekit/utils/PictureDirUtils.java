/*
 * Builds a directory chain under external storage: the root, then DCIM, then a fixed pickup
 * folder, then an optional RecordMode subfolder. Each level is created if it is missing.
 */
package com.valdanor.foundation.basekit.utils;

import android.text.TextUtils;

import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeUtils;

import java.io.File;

public class PictureDirUtils {
    private static File getRootDir() {
        return SensitiveApiGuard.getExternalStorageDirectory();
    }

    private static File getDcimDir() {
        File file = new File(getRootDir(), "DCIM");
        ensureDir(file);
        return file;
    }

    private static File getPickupRootDir() {
        File file = new File(getDcimDir(), "多多取件");
        ensureDir(file);
        return file;
    }

    public static File getCategoryDir(RecordMode recordMode) {
        // recordMode must be non-null. A RecordMode with an empty value returns the pickup folder
        // itself instead of a subfolder.
        if (!TextUtils.isEmpty(recordMode.getValue())) {
            File file = new File(getPickupRootDir(), recordMode.getValue());
            ensureDir(file);
            return file;
        }
        return getPickupRootDir();
    }

    /**
     * Returns true when the directory already exists or mkdirs created it. The getters that call
     * it do not use this result.
     */
    private static boolean ensureDir(File dir) {
        return SafeUtils.exists(dir) || dir.mkdirs();
    }
}
