/*
 * Collects one storage snapshot per process and uploads it as a performance event, gated by an A/B
 * switch and optionally by a once-a-day check. start() schedules collectAppSize() on a background
 * pool after two seconds. The StorageSizeHelper callback validates the app, data, cache and
 * external-storage sizes. collectSizes() then loads thresholds, target directories and tracked
 * paths before reportSizes() walks the app's data directory. The walk fills instance maps that are
 * never cleared, so a second run on one instance would add to them; all reported sizes are in KB,
 * from integer division by 1024.
 */
package com.valdanor.foundation.basekit.storage2;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.basekit.utils.PmmReportUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.date.DateUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StorageSizeMonitor {

    private static final String TAG = "storage.StorageSizeMonitor";

    /**
     * Shared by all instances: the first start() that passes the A/B gate sets it, so later calls
     * in the process return early even if that run was skipped or failed.
     */
    public static volatile boolean hasReported = false;

    /**
     * Raw byte counts written by the StorageSizeHelper callback; they are converted to KB only in
     * reportSizes().
     */
    long appSize = 0L;
    long dataSize = 0L;
    long cacheSize = 0L;

    /**
     * External-storage bytes from StorageSpace.getSdCardSpace(), where index 0 is the total and
     * index 1 is the available space.
     */
    long sdAvailableSpace = 0L;
    long sdTotalSpace = 0L;

    private final Context context;
    /**
     * Divisor from bytes to KB; e.g. 5,000,000 bytes / 1024 = 4882 KB, with the remainder dropped.
     */
    private final int unitSize = 1024;

    /**
     * KB threshold from the A/B config; during the walk, files below layer 1 that are larger than
     * this go into largeFileList, keyed by absolute path in insertion order.
     */
    private long singleFileMaxSize = 0L;
    private final Map<String, Long> largeFileList = new LinkedHashMap<>();
    /**
     * KB threshold for directories below layer 1; those over it go into largeDirList in walk
     * order.
     */
    private long singleDirMaxSize = 0L;
    private final Map<String, Long> largeDirList = new LinkedHashMap<>();

    /**
     * Holds the files and cache directories; addDirSizes() reports the layer-1 size of each one
     * found among the walked children.
     */
    private final List<File> scanDirs = new ArrayList<>(4);

    /**
     * Absolute paths from the A/B whitelist; any directory that measureRecursive() visits on this
     * list has its KB size added to the report.
     */
    private final List<String> trackedPaths = new ArrayList<>();

    private boolean hasSizeError = false;

    /**
     * String fields of the upload, filled by addLargeSizes() with flags and detail strings.
     */
    private Map<String, String> extraMap = new HashMap<>();

    public StorageSizeMonitor(Context context) {
        this.context = context;
    }

    /**
     * Returns at once unless this is the first call in the process and the storage switch is on;
     * the checks run on the caller's thread and only the collection is deferred.
     */
    public void start() {
        if (!hasReported && StorageAbUtil.isStorageOpen()) {
            hasReported = true;
        } else {
            PLog.i(TAG, "abStorageOpen abandon, hasReport: " + hasReported);
            return;
        }
        // The stored time is overwritten before the same-day check, so a run that is skipped here
        // or aborts later still counts as today's report.
        long lastReportTime = UserPrefs.getLastReportTime();
        UserPrefs.setLastReportTime(TimeStamp.getRealLocalTimeV2());
        if (StorageAbUtil.isReportOnceADay() &&
                DateUtil.isSameDay(TimeStamp.getRealLocalTimeV2(), lastReportTime)) {
            PLog.i(TAG, "hasReport today, skip");
            return;
        }

        logReportStart();
        PLog.i(TAG, "reportStorageStats, start to collect app size");

        // Runs after 2000 ms on the Tool pool; an exception thrown by collectAppSize() itself is
        // logged rather than propagated.
        ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "StorageSizeMonitor#reportStorageStats", new Runnable() {
            @Override
            public void run() {
                try {
                    collectAppSize();
                } catch (Exception e) {
                    PLog.e(TAG, Log.getStackTraceString(e));
                }
            }
        }, 2000L);
    }

    private void collectAppSize() {
        // Below API 19, nothing is collected and nothing is logged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        // The callback receives the app, data and cache sizes in bytes at indexes 0, 1 and 2;
        // every later step runs inside it.
        StorageSizeHelper.getStorageSizes(context, (sizes) -> {
            this.appSize = SafeCollections.valueAt(sizes, 0);
            this.dataSize = SafeCollections.valueAt(sizes, 1);
            this.cacheSize = SafeCollections.valueAt(sizes, 2);

            // Rejects any non-positive value and any cache larger than data, so data of 10 MB with
            // a cache of 12 MB stops here.
            if (this.appSize <= 0 || this.dataSize <= 0 || this.cacheSize <= 0
                    || this.cacheSize > this.dataSize) {
                PLog.i(TAG, "app size is illegal, skip.");
                return;
            }

            long[] sdSizes = StorageSpace.getSdCardSpace();
            this.sdAvailableSpace = SafeCollections.valueAt(sdSizes, 1);
            this.sdTotalSpace = SafeCollections.valueAt(sdSizes, 0);
            // getSdCardSpace() leaves zeros when storage is not mounted or StatFs throws, so
            // zeros, or more available than total, mean there is no usable reading.
            if (this.sdAvailableSpace == 0L || this.sdTotalSpace == 0L
                    || this.sdAvailableSpace > this.sdTotalSpace) {
                PLog.i(TAG, "sd card size is illegal, skip.");
                return;
            }

            // An app size larger than the whole external volume is treated as a bad reading.
            if (this.appSize > this.sdTotalSpace) {
                Logger2.e(TAG, "collectAppSize.app size exception");
                return;
            }

            // Cloned installs are not reported; AppCloneChecker decides this from the data
            // directory path.
            if (AppCloneChecker.isAppCloned()) {
                Logger2.e(TAG, "collectAppSize.is app clone, skip");
                return;
            }

            PLog.i(TAG, "appSize:%s; dataSize:%s; cacheSize:%s; sdAvailableSpace:%s; sdTotalSpace:%s.",
                    this.appSize, this.dataSize, this.cacheSize, this.sdAvailableSpace, this.sdTotalSpace);

            collectSizes();
        });
    }

    private void collectSizes() {
        // 1. load threshold
        loadThresholds();

        // 2. get directories to statistic
        prepareScanDirs();

        // 3. get whitelist
        loadTrackedPaths();

        // 4. statistic
        reportSizes();
    }

    private void loadThresholds() {
        singleFileMaxSize = StorageAbUtil.getSingleFileMaxSizeThreshold();
        singleDirMaxSize = StorageAbUtil.getSingleDirMaxSizeThreshold();
        PLog.i(TAG, "mSingleFileMaxSizeThreshold: " + singleFileMaxSize
                + ", mSingleDirMaxSizeThreshold: " + singleDirMaxSize);
    }

    /**
     * Adds each directory when it exists or can be created; a null directory is also added, which
     * is why addDirSizes() checks each entry for null.
     */
    private void prepareScanDirs() {
        File file = SafeCollections.getFilesDir(context);
        if (file == null || SafeCollections.exists(file) || file.mkdirs()) {
            scanDirs.add(file);
        }
        File cacheFile = context.getCacheDir();
        if (cacheFile == null || SafeCollections.exists(cacheFile) || cacheFile.mkdirs()) {
            scanDirs.add(cacheFile);
        }
    }

    private void loadTrackedPaths() {
        trackedPaths.addAll(StorageAbUtil.getReportDirsWhiteList(context));
    }

    /**
     * Builds the numeric report in insertion order: first the walk results and tracked paths, then
     * the fixed size keys, all in KB.
     */
    private void reportSizes() {
        Map<String, Long> longDataMap = new LinkedHashMap<>();
        long dataSizeKb = this.dataSize / unitSize;
        long appSizeKb = this.appSize / unitSize;
        long cacheSizeKb = this.cacheSize / unitSize;
        long sdAvailableSpaceKb = this.sdAvailableSpace / unitSize;
        long sdTotalSpaceKb = this.sdTotalSpace / unitSize;

        // In KB, data larger than the whole external volume aborts the report before any directory
        // is walked.
        if (dataSizeKb > sdTotalSpaceKb) {
            Logger2.e(TAG, "collectAndUploadAppSize exception, sdTotalSpaceKb: ");
            return;
        }

        // The order matters: addDirSizes() runs the walk that fills the large lists, which
        // addLargeSizes() then counts and formats.
        addInternalSizes(longDataMap);
        addDirSizes(longDataMap);
        addLargeSizes(longDataMap);

        if (hasSizeError) {
            Logger2.e(TAG, "collectAndUploadAppSize.file size exception");
            return;
        }

        // total_size is data plus app; e.g. 200,000 KB of data and 150,000 KB of app give 350,000
        // KB.
        SafeCollections.put(longDataMap, "total_size", dataSizeKb + appSizeKb);
        SafeCollections.put(longDataMap, "app_size", appSizeKb);
        SafeCollections.put(longDataMap, "data_size", dataSizeKb);
        SafeCollections.put(longDataMap, "cache_size", cacheSizeKb);
        SafeCollections.put(longDataMap, "sd_available_space_size", sdAvailableSpaceKb);
        SafeCollections.put(longDataMap, "sd_total_space_size", sdTotalSpaceKb);
        SafeCollections.put(longDataMap, "sdk_version", (long) Build.VERSION.SDK_INT);

        // Passes copies, so the asynchronous upload reads snapshots rather than the maps this
        // instance keeps.
        uploadReport(new HashMap<>(longDataMap), new HashMap<>(extraMap));
    }

    /**
     * Reports only the top-level file bytes, not a recursive total, of the data directory (the
     * parent of the files directory), the files directory and the cache directory.
     */
    private void addInternalSizes(Map<String, Long> longDataMap) {
        File filesDir = SafeCollections.getFilesDir(context);
        if (filesDir == null) {
            return;
        }

        File internalDir = filesDir.getParentFile();
        if (internalDir == null) {
            return;
        }

        long internalSize = sumFileLengths(internalDir);
        long filesSize = sumFileLengths(filesDir);
        long cacheSize = sumFileLengths(context.getCacheDir());

        SafeCollections.put(longDataMap, "internal_subFiles", internalSize / unitSize);
        SafeCollections.put(longDataMap, "internal_subFiles/files_subFiles", filesSize / unitSize);
        SafeCollections.put(longDataMap, "internal_subFiles/cache_subFiles", cacheSize / unitSize);
    }

    /**
     * Runs the full recursive walk from the data directory at layer 0. It stores the total as
     * internal_file and the number of child directories as first_second_over_size.
     */
    private void addDirSizes(Map<String, Long> longDataMap) {
        File filesDir = SafeCollections.getFilesDir(context);
        if (filesDir == null) {
            return;
        }

        File internalDir = filesDir.getParentFile();
        if (internalDir == null) {
            return;
        }

        Map<String, Long> secondLayerMap = new LinkedHashMap<>();
        SafeCollections.put(longDataMap, "internal_file",
                measureRecursive(internalDir, longDataMap, 0, secondLayerMap) / unitSize);
        SafeCollections.put(longDataMap, "first_second_over_size",
                (long) SafeCollections.size(secondLayerMap));
        PLog.w(TAG, "secondLayerMap over size: " + SafeCollections.size(secondLayerMap));

        // Copies the layer-1 size of each scan directory that is a direct child of the data
        // directory; a scan directory elsewhere has no entry and is left out.
        Iterator<File> iterator = SafeCollections.iterator(this.scanDirs);
        while (iterator.hasNext()) {
            File file = iterator.next();
            if (file != null && SafeCollections.get(secondLayerMap, file.getAbsolutePath()) != null) {
                SafeCollections.put(longDataMap, file.getAbsolutePath(),
                        SafeCollections.get(secondLayerMap, file.getAbsolutePath()));
            }
        }
    }

    /**
     * Returns the recursive byte total of targetFile: files directly under a directory are summed
     * inline, and each subdirectory is measured one layer deeper. An exception is logged and the
     * sum so far is returned, so a partial size can reach the report.
     */
    private long measureRecursive(File targetFile, Map<String, Long> longDataMap, int layerNumber,
                                  Map<String, Long> secondLayerMap) {
        long fileSize = 0L;
        String filePath = targetFile.getAbsolutePath();
        try {
            if (targetFile.isFile()) {
                fileSize += targetFile.length();
            } else if (targetFile.isDirectory()) {
                // listFiles() returns null for an unreadable directory, which then counts as zero
                // bytes.
                File[] files = targetFile.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isFile()) {
                            fileSize += files[i].length();
                        } else if (files[i].isDirectory()) {
                            fileSize += measureRecursive(files[i], longDataMap, layerNumber + 1, secondLayerMap);
                        }
                    }
                }
            }
            if (this.trackedPaths.contains(filePath)) {
                longDataMap.put(filePath, fileSize / unitSize);
            }
            // Layer 1 is a direct child directory of the walk root; e.g. root/files is layer 1 and
            // root/files/a is layer 2.
            if (layerNumber == 1) {
                secondLayerMap.put(filePath, fileSize / unitSize);
            }
            // Only paths two or more levels below the root are compared against the KB thresholds.
            if (layerNumber > 1) {
                // Is this a large file or directory
                if (targetFile.isFile() && fileSize / unitSize > singleFileMaxSize) {
                    largeFileList.put(targetFile.getAbsolutePath(), fileSize / unitSize);
                } else if (targetFile.isDirectory() && fileSize / unitSize > singleDirMaxSize) {
                    largeDirList.put(targetFile.getAbsolutePath(), fileSize / unitSize);
                }
            }
        } catch (Exception e) {
            PLog.e(TAG, Log.getStackTraceString(e));
        }
        return fileSize;
    }

    /**
     * Sums only the direct non-directory children of dir; a null, non-directory or unreadable dir
     * gives 0.
     */
    private long sumFileLengths(File dir) {
        long totalSize = 0L;
        if (dir == null || !dir.isDirectory()) {
            return totalSize;
        }
        File files[] = dir.listFiles();
        if (files == null) {
            return totalSize;
        }
        for (File file : files) {
            if (file != null && !file.isDirectory()) {
                totalSize += file.length();
            }
        }
        return totalSize;
    }

    /**
     * Adds the counts of large files and large directories to the numeric map. For each list it
     * also adds a has_ flag of 1 or 0 and a detail string of path:KB; entries.
     */
    private void addLargeSizes(Map<String, Long> longDataMap) {
        SafeCollections.put(longDataMap, "large_file_size", (long) SafeCollections.size(largeFileList));
        SafeCollections.put(longDataMap, "large_dir_size", (long) SafeCollections.size(largeDirList));

        if (SafeCollections.size(largeFileList) > 0) {
            SafeCollections.put(extraMap, "has_large_file", "1");
            StringBuilder largeFileItem = new StringBuilder();
            int i = 0;
            for (Map.Entry<String, Long> entry : largeFileList.entrySet()) {
                i++;
                String key = entry.getKey();
                Long value = entry.getValue();
                largeFileItem.append(key).append(":").append(value).append(";");
                // The check comes after the append, so at most six entries are written; with eight
                // large entries, entries 1 to 6 appear and the loop stops at i = 6.
                if (i > 5) {
                    PLog.i(TAG, "assembleLargeReport found mLargeFileList over size, " +
                            "only report simple");
                    break;
                }
            }
            SafeCollections.put(extraMap, "large_file_detail", largeFileItem.toString());
        } else {
            SafeCollections.put(extraMap, "has_large_file", "0");
        }

        if (SafeCollections.size(largeDirList) > 0) {
            SafeCollections.put(extraMap, "has_large_dir", "1");
            StringBuilder largeDirItem = new StringBuilder();
            int i = 0;
            for (Map.Entry<String, Long> entry : largeDirList.entrySet()) {
                i++;
                String key = entry.getKey();
                Long value = entry.getValue();
                largeDirItem.append(key).append(":").append(value).append(";");
                if (i > 5) {
                    PLog.i(TAG, "assembleLargeReport found mLargeDirList over size, " +
                            "only report simple");
                    break;
                }
            }
            SafeCollections.put(extraMap, "large_dir_detail", largeDirItem.toString());
        } else {
            SafeCollections.put(extraMap, "has_large_dir", "0");
        }
    }

    /**
     * Logs the full contents, then drops the upload when the numeric map has more entries than the
     * A/B limit; each tracked path adds one key.
     */
    private void uploadReport(Map<String, Long> longDataMap, Map<String, String> exMap) {
        logReport(longDataMap, exMap);

        if (SafeCollections.size(longDataMap) > StorageAbUtil.getMaxReportLongMapSize()) {
            PLog.i(TAG, "try to report, but found longDataMap over size, skip.");
            return;
        }

        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "StorageSizeMonitor#uploadStorage",
                () -> sendReport(exMap, longDataMap));
    }

    /**
     * Runs on the Tool pool; the finish marker is logged only after reportFullEvent returns.
     */
    private void sendReport(Map<String, String> exMap, Map<String, Long> longDataMap) {
        PmmReportUtil.reportFullEvent(91604L, exMap, null, longDataMap, null);
        logReportFinish();
    }

    /**
     * The extra entries printed come from the field, which holds the same content as the exMap
     * copy.
     */
    private void logReport(Map<String, Long> longDataMap, Map<String, String> exMap) {
        PLog.i(TAG, "writeToLog, longDataMap.size: " + SafeCollections.size(longDataMap) +
                ", mExtraMap.size: " + SafeCollections.size(extraMap));
        Set<Map.Entry<String, Long>> entries = longDataMap.entrySet();
        for (Map.Entry<String, Long> entry : entries) {
            PLog.i(TAG, "longDataMap, k:v, " + entry.getKey() + " : " + entry.getValue());
        }
        for (Map.Entry<String, String> entry : extraMap.entrySet()) {
            PLog.i(TAG, "mExtraMap, k:v, " + entry.getKey() + " : " + entry.getValue());
        }
        PLog.i(TAG, "largeFileList.size: " + SafeCollections.size(largeFileList) + ", largeDirSize: " + SafeCollections.size(largeDirList));
        PLog.i(TAG, "mLargeFileList: " + largeFileList + ", mLargeDirList: " + largeDirList);
    }

    public void logReportStart() {
        PLog.i(TAG, "stoReportStart");
    }

    public void logReportFinish() {
        PLog.i(TAG, "stoReportFinish");
    }
}
