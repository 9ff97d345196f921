/*
 * Deletes single files, or the plain files directly inside a directory, and logs each outcome
 * through PLog. deleteDirContents calls deleteFile for every entry and can then remove the
 * directory itself.
 */
package com.valdanor.foundation.basekit.utils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeUtils;

import java.io.File;

public class FileDeleteUtils {


    private static final String LOG_TAG = "I-n-ter".replace("-", "") + "nal-S-t-o-ra-ge".replace("-", "");


    /**
     * 删除单个文件
     * Delete a single file
     *
     * @param filePath String
     * @return whether the file was deleted
     */
    public static boolean deleteFile(String filePath) {
        // filePath must not be null, because the File constructor throws on null. A missing path
        // or a path that names a directory returns false without deleting anything.
        File file = new File(filePath);
        if (SafeUtils.exists(file) && file.isFile()) {
            boolean deleteSuccess = SensitiveApiGuard.deleteFile(file);
            PLog.i(LOG_TAG, "deleteSingleFile:" + filePath + ", isSuccess: " + deleteSuccess);
            return deleteSuccess;
        }
        PLog.i(LOG_TAG, "deleteSingleFile:" + filePath + ", isExists: " + SafeUtils.exists(file));
        return false;
    }

    public static boolean deleteDirContents(String filePath, boolean deleteCurrentDir) {
        PLog.i(LOG_TAG, "try del, deleteDirSubFile:" + filePath + ",threadName=" + Thread.currentThread().getName());
        // A trailing separator is appended before the File is built. filePath must be non-null, or
        // endsWith throws.
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        if (!SafeUtils.exists(dirFile) || !dirFile.isDirectory()) {
            PLog.i(LOG_TAG, "files is exist: " + SafeUtils.exists(dirFile) + ", file is dir: " + dirFile.isDirectory());
            return false;
        }
        File[] files = dirFile.listFiles();
        if (files == null) {
            PLog.i(LOG_TAG, "files is null");
            return false;
        }
        PLog.i(LOG_TAG, "dir path: " + filePath + ", files count: " + files.length);
        boolean flag = true;
        // Only regular files at the top level are deleted and subdirectories are skipped, so a
        // folder holding a.txt and sub/ loses a.txt but keeps sub/. The loop stops at the first
        // failed delete and leaves the remaining files in place.
        for (File file : files) {
            if (file.isFile()) {
                flag = deleteFile(file.getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }
        if (!flag) {
            PLog.i(LOG_TAG, "deleteDirSubFile flag is false");
            return false;
        }
        // Removing the directory is tried only after every top-level file was deleted, and its
        // result becomes the return value.
        if (deleteCurrentDir) {
            boolean deleteSuccess = SensitiveApiGuard.deleteFile(dirFile);
            PLog.i(LOG_TAG, "deleteCurrentDir:" + filePath + "success: " + deleteSuccess);
            return deleteSuccess;
        }
        PLog.i(LOG_TAG, "deleteCurrentDir not be apply, return true");
        return true;
    }
}
