/*
 * Measures a file or directory in bytes, returning 0 when SafeCollections.exists rejects the path;
 * otherwise it recursively sums the reported lengths.
 */
package com.valdanor.pinduoduo.pmm.utils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.io.File;

/**
 * Util to get file size
 */

public class FileSizeUtil {

    /**
     * 获取指定文件大小
     */
    public static long getFileSize(File file) {
        long size = 0;
        if (SafeCollections.exists(file)) {
            size = calculateSize(file);
        }
        return size;
    }

    /**
     * 返回文件/文件夹 大小
     */
    private static long calculateSize(File path) {
        // A directory's own length() value is added in before its children's sizes.
        long totalSize = path.length();
        if (path.isFile()) {
            return totalSize;
        }
        File[] files = path.listFiles();
        // listFiles returns null on I/O error or unreadable directories; such directories
        // contribute only their own length.
        if (files != null) {
            for (File file : files) {
                totalSize += calculateSize(file);
            }
        }
        return totalSize;
    }

}
