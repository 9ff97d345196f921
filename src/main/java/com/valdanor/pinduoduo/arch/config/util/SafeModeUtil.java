/*
 * Decides whether the app is inside a safe-mode window, using files named by timestamps under the
 * safe-mode storage directory. On class load, the latest finish-fix timestamp may be recorded as a
 * new start file, and then the largest start timestamp is loaded into memory. Safe mode holds
 * while the close-frozen flag file is absent and less than the window has passed since that start.
 */
package com.valdanor.pinduoduo.arch.config.util;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.storage.StorageType;
import com.valdanor.pinduoduo.storage.StorageUtils;

import java.io.File;

public class SafeModeUtil {
    private static final String TAG = "PinRC.SafeModeUtil";
    private static final String START_FROZEN_TIMESTAMP_DIR = "start_frozen_timestamp";
    private static final String FINISH_FIX_TIMESTAMP_DIR = "finish_fix_timestamp";
    public static final String OFFLINE_FLAG_FILE_NAME = "close_frozen";
    //默认10分钟的安全窗口期
    private static long SAFE_MODE_WINDOW_MS = 10 * 60 * 1000L;
    /**
     * If this file exists, safe mode is off no matter how recent the start timestamp is.
     */
    private static final File CLOSE_FROZEN_FILE = new File(StorageUtils.getFilesDir(NewBaseApplication.getApplication(), StorageType.SAFE_MODE), OFFLINE_FLAG_FILE_NAME);
    /**
     * 0 means no start file was found, and then the window check is false for any real clock
     * value.
     */
    private static long startFrozenTimestamp = 0;

    static {
        // Runs first so that a start file it creates is picked up by setStartFrozenTimestamp.
        refreshStartFrozenTimestamp();
        setStartFrozenTimestamp();
    }

    /**
     * 根据关闭冻结的标记文件是否存在及距开始冻结的时间来判断是否是安全模式.
     *
     * @return 是否安全模式
     */
    public static boolean isSafeMode() {
        // Example: start 1,000,000 ms and now 1,300,000 ms gives 300,000 < 600,000, so safe mode
        // is on unless the flag file exists.
        return !SafeCollections.exists(CLOSE_FROZEN_FILE) && (System.currentTimeMillis() - startFrozenTimestamp) < SAFE_MODE_WINDOW_MS;
    }

    /**
     * Does nothing without a finish-fix timestamp. Entries failing StorageUtils.checkDir are only
     * scheduled for deletion at exit, and their names still count toward the maximum.
     */
    private static void refreshStartFrozenTimestamp() {
        try {
            long lastFixTimestamp = getFinishFixTimestamp();
            if (lastFixTimestamp == 0) {
                return;
            }

            long lastStartTimestamp = 0;
            File lastStartFrozenDir = new File(StorageUtils.getFilesDir(NewBaseApplication.getApplication(), StorageType.SAFE_MODE), START_FROZEN_TIMESTAMP_DIR);
            if (!lastStartFrozenDir.exists()) {
                lastStartFrozenDir.mkdirs();
            }
            File[] files = lastStartFrozenDir.listFiles();
            if (files != null && files.length > 0) {
                for (File item : files) {
                    if (item != null) {
                        lastStartTimestamp = Math.max(MUtils.parseLongOrDefault(item.getName(), 0L), lastStartTimestamp);
                        if (!StorageUtils.checkDir(item, "SafeModeUtil")) {
                            item.deleteOnExit();
                            Logger2.info(TAG, "deleteOnExit: %s", item.getAbsolutePath());
                        }
                    }
                }
            }
            /**
             * 若最后一个fixTimestamp与startTimestamp差值大于SAFE_MODE_WINDOW_MS，以fixTimestamp作为新的startTimestamp
             */
            if ((lastFixTimestamp - lastStartTimestamp) > SAFE_MODE_WINDOW_MS) {
                lastStartTimestamp = lastFixTimestamp;
            }

            // createNewFile does nothing if that name already exists, so keeping the old start
            // adds no file.
            new File(lastStartFrozenDir, String.valueOf(lastStartTimestamp)).createNewFile();
        } catch (Throwable t) {
            Logger2.error(TAG, "refreshStartFrozenTimestamp error!", t);
        }
    }

    /**
     * Returns the largest timestamp among the file names. Names that do not parse count as 0, and
     * a missing directory gives 0.
     */
    private static long getFinishFixTimestamp() {
        File finishFixTimestampDir = new File(StorageUtils.getFilesDir(NewBaseApplication.getApplication(), StorageType.SAFE_MODE), FINISH_FIX_TIMESTAMP_DIR);
        if (!SafeCollections.exists(finishFixTimestampDir)) {
            return 0L;
        }
        File[] files = finishFixTimestampDir.listFiles();
        long result = 0;
        if (files != null && files.length > 0) {
            for (File item : files) {
                if (item != null) {
                    long timestamp = MUtils.parseLongOrDefault(item.getName(), 0);
                    if (timestamp > result) {
                        result = timestamp;
                        Logger2.info(TAG, "init enter safeMode timestamp is %s", result);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only raises startFrozenTimestamp, to the largest timestamp parsed from a file name.
     */
    private static void setStartFrozenTimestamp() {
        try {
            File lastStartFrozenDir = new File(StorageUtils.getFilesDir(NewBaseApplication.getApplication(), StorageType.SAFE_MODE), START_FROZEN_TIMESTAMP_DIR);
            if (!lastStartFrozenDir.exists()) {
                return;
            }
            File[] files = lastStartFrozenDir.listFiles();
            if (files == null || files.length <= 0) {
                return;
            }
            for (File item : files) {
                if (item != null) {
                    long timestamp = MUtils.parseLongOrDefault(item.getName(), 0L);
                    if (timestamp > startFrozenTimestamp) {
                        startFrozenTimestamp = timestamp;
                        Logger2.info(TAG, "setStartFrozenTimestamp is %s", timestamp);
                    }
                }
            }
        } catch (Throwable t) {
            Logger2.error(TAG, "setStartFrozenTimestamp error!", t);
        }
    }
}
