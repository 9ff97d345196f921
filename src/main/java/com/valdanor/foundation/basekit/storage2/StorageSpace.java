/*
 * Measures the external storage volume with StatFs and returns a two-element array of bytes, with
 * the total at index 0 and the available space at index 1.
 */
package com.valdanor.foundation.basekit.storage2;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;

import java.io.File;

/**
 * 磁盘空间工具类
 */
public class StorageSpace {

    public static long[] getSdCardSpace() {
        long[] space = new long[2];
        try {
            // When storage is not mounted or any call throws, the array stays {0, 0}, which
            // StorageSizeMonitor treats as an invalid reading.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File file = SensitiveApiGuard.getExternalStorageDirectory();
                StatFs statFs = new StatFs(file.getPath());
                // API 18 added the long getters. Older releases use the int ones, whose results
                // are widened to long before multiplying, so the products cannot overflow int.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    long blockSize = statFs.getBlockSizeLong();
                    long totalBlocks = statFs.getBlockCountLong();
                    long availableBlocks = statFs.getAvailableBlocksLong();
                    // e.g. 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes in total.
                    space[0] = totalBlocks * blockSize;
                    space[1] = availableBlocks * blockSize;
                } else {
                    //noinspection deprecation
                    long blockSize = statFs.getBlockSize();
                    //noinspection deprecation
                    long totalBlocks = statFs.getBlockCount();
                    //noinspection deprecation
                    long availableBlocks = statFs.getAvailableBlocks();
                    space[0] = totalBlocks * blockSize;
                    space[1] = availableBlocks * blockSize;
                }
            }
        } catch (Exception e) {
            Logger2.printErrorStackTrace("Pdd.StorageApi", e);
        }
        return space;
    }

}
