/*
 * Static entry points resolve per-type files and cache directories and delete single entries or
 * whole directory trees, each call asking StorageApiHolder for an API instance and forwarding to
 * it. The holder builds an instance of implClass by reflection when that class is set, and
 * otherwise, or if construction throws, uses DefaultStorageApi, which creates directories on
 * demand and deletes through SensitiveApiGuard. getMemInfo separately reports external storage
 * capacity in bytes.
 */
package com.valdanor.pinduoduo.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.reflect.Reflector;

import java.io.File;

/**
 * 该类提供按 StorageType 获取 Context.getFilesDir 和 Context.getCacheDir 下子目录的方法，以及外部存储容量统计。
 *
 * @see StorageType
 */
public class StorageUtils {
    public static File getFilesDir(Context context, StorageType type) {
        return StorageApiHolder.getApi().getFilesDir(context, type);
    }

    public static File getCacheDir(Context context, StorageType type) {
        return StorageApiHolder.getApi().getCacheDir(context, type);
    }

    public static boolean checkDir(File dir, String dirName) {
        return StorageApiHolder.getApi().checkDir(dir, dirName);
    }

    /**
     * Delegates to checkDir, which in the default API deletes the file; caller is passed along as
     * the name argument.
     */
    public static boolean deleteFile(File file, String caller) {
        return checkDir(file, caller);
    }

    public static void clearDir(File dir, String dirName) {
        StorageApiHolder.getApi().clearDir(dir, dirName);
    }

    /**
     * Returns {total, available} bytes of external storage; both stay 0 if the medium is not
     * mounted or any step throws. For example, 4096-byte blocks with 1000 total and 250 available
     * give {4096000, 1024000}.
     */
    public static long[] getMemInfo() {
        long[] ret = new long[2];

        StatFs stat;
        try {
            String sdStatus = Environment.getExternalStorageState();

            if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
                return ret;
            }
            File path = SensitiveApiGuard.getExternalStorageDirectory();

            stat = new StatFs(path.getPath());
            long blockSize, totalBlocks, availableBlocks;

            // Before API 18 only the int getters exist, so their values are widened to long before
            // the byte products are taken.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = (long) stat.getBlockSize();
                totalBlocks = (long) stat.getBlockCount();
                availableBlocks = (long) stat.getAvailableBlocks();
            } else {
                blockSize = stat.getBlockSizeLong();
                totalBlocks = stat.getBlockCountLong();
                availableBlocks = stat.getAvailableBlocksLong();
            }

            ret[0] = totalBlocks * blockSize;
            ret[1] = availableBlocks * blockSize;
        } catch (Exception ignore) {
            return ret;
        }

        return ret;
    }

    static class StorageApiHolder {

        static Class<StorageApi> implClass;

        /**
         * Each call builds a new instance; a reflection failure is swallowed so callers fall back
         * to the default API instead of seeing an exception.
         */
        public static StorageApi getApi() {
            if (implClass != null) {
                try {
                    return Reflector.of(implClass, "StorageApiAdapter#getInternalStorage").newInstance();
                } catch (Exception ignore) {
                }
            }
            return new DefaultStorageApi();
        }
    }

    static class DefaultStorageApi implements StorageApi {

        @Override
        public File getFilesDir(Context context, StorageType type) {
            // ensureDir's result is ignored, so the same path is returned whether or not creating
            // it succeeded.
            File dir = new File(context.getFilesDir(), type.getValue());
            ensureDir(dir);
            return dir;
        }

        @Override
        public File getCacheDir(Context context, StorageType type) {
            File dir = new File(context.getCacheDir(), type.getValue());
            ensureDir(dir);
            return dir;
        }

        @Override
        public boolean checkDir(File dir, String dirName) {
            return SensitiveApiGuard.deleteFile(dir);
        }

        @Override
        public boolean clearDir(File dir, String dirName) {
            return deleteRecursively(dir);
        }

        private boolean ensureDir(File dir) {
            if (!dir.exists()) {
                return dir.mkdirs();
            }
            return true;
        }

        /**
         * Deletes children depth-first before the directory itself, since a non-empty directory
         * cannot be removed; child results are ignored and the return value reflects only this
         * entry. A path that does not exist counts as deleted and gives true.
         */
        private boolean deleteRecursively(File dir) {
            boolean ret;
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        deleteRecursively(files[i]);
                    }
                }
                ret = SensitiveApiGuard.deleteFile(dir);
            } else {
                if (dir.exists()) {
                    ret = SensitiveApiGuard.deleteFile(dir);
                } else {
                    ret = true;
                }
            }
            return ret;
        }
    }
}
