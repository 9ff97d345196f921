/*
 * Utility routines for the dynamic .so flow: feature switches read from AbTestManager, dotted
 * version comparison, copying a component's files from a release directory into a recovery
 * directory, a throttled MD5 sweep that deletes corrupt library directories, and mapping unzip or
 * fetch failures to DynamicSoErrorCode values. All members are static. The only shared state is
 * the once-only cache-clear flag and the multi-process MMKV timestamp that spaces out MD5 sweeps.
 * copyVitaFiles moves every byte through copyFile, and clearCacheOnNoSpaceFailure acts only on the
 * UNZIP_NO_SPACE_FAIL code that getUnzipErrorType returns for a no-space message.
 */
package com.valdanor.pinduoduo.dynamic_so;

import android.text.TextUtils;

import com.melvetor.android.common.build.SoBuildInfo;
import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.arch.vita.IFetcherListener;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;
import com.valdanor.pinduoduo.mmkv.config.ConfigType;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.so_loader.SoUtil;
import com.valdanor.pinduoduo.so_loader.util.FileUtils;
import com.valdanor.pinduoduo.storage.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

class DynamicSoHelper {

    /**
     * Set once, by claimCacheClearOnNoSpace, and never reset, so the cache clear runs at most once
     * while this class stays loaded. Volatile lets the unsynchronized fast check in
     * clearCacheOnNoSpaceFailure see that write.
     */
    private static volatile boolean cacheClearedOnNoSpace = false;

    public static boolean isBlackImmediateEnabled() {
        return AbTestManager.getBoolean("dynamic_so_enable_so_black_immediate_6930", true);
    }

    public static boolean isReportMaybeIllegalLoadEnabled() {
        return AbTestManager.getBoolean("dynamic_so_enable_report_maybe_illegal_load_7090", true);
    }

    public static boolean isClearCacheWhenUnzipNoSpaceEnabled() {
        return AbTestManager.getBoolean("dynamic_so_enable_clear_cache_when_unzip_no_space_7180", false);
    }

    /**
     * Minimum milliseconds between MD5 sweeps, read as a string experiment value and parsed; the
     * default is 86400000.
     */
    private static long getCheckMd5TimeGap() {
        return NumberParser.parseLong(AbTestManager.getValue("dynamic_so_check_so_md5_time_gap_7090", String.valueOf(86400000)));
    }

    /**
     * Returns true when compareVersion is newer than version. An empty version loses to any
     * non-empty compareVersion, while equal strings or an empty compareVersion give false.
     */
    public static boolean isNewerVersionString(String version, String compareVersion) {
        boolean newer = false;

        if (TextUtils.isEmpty(version) && !TextUtils.isEmpty(compareVersion)) {
            newer = true;
        } else if (!TextUtils.isEmpty(version) && !TextUtils.isEmpty(compareVersion) && !TextUtils.equals(version, compareVersion)) {
            String[] versionNumbers = SafeCollections.split(version, "\\.");
            String[] compareVersionNumbers = SafeCollections.split(compareVersion, "\\.");
            // Segments missing from the shorter version count as 0. So "1.2" against "1.2.1"
            // compares 0 with 1 at index 2 and returns true, while "1.0" against "1" finds no
            // difference and returns false. The index checks guard the arrays because length comes
            // from countSegments, not from the split arrays.
            int length = Math.max(SafeCollections.countSegments(version), SafeCollections.countSegments(compareVersion));

            for(int i = 0; i < length; ++i) {
                int a = i < versionNumbers.length ? SafeFormatUtils.safeParseInt(versionNumbers[i]) : 0;
                int b = i < compareVersionNumbers.length ? SafeFormatUtils.safeParseInt(compareVersionNumbers[i]) : 0;
                if (a != b) {
                    // Comparison is numeric per segment: "1.9" against "1.10" stops at 9 versus 10
                    // and reports the second as newer.
                    newer = b > a;
                    break;
                }
            }
        }

        return newer;
    }

    /**
     * Copies each relative path in fileList from releaseSoPath into recoverySoPath, recreating its
     * subdirectory. It stops at the first failure and returns false, leaving files already copied
     * in place. A null or empty list also returns false.
     */
    static boolean copyVitaFiles(List<String> fileList, String releaseSoPath, String recoverySoPath) {
        if (fileList != null && !fileList.isEmpty()) {
            try {

                for (String file : fileList) {
                    String sonPath = "";
                    String fileName = file;
                    // lastIndexOf takes a character code here. Text before the last match is the
                    // subdirectory and text after it is the file name; with no match the whole
                    // path is the name.
                    int parentIndex = file.lastIndexOf(47);
                    if (parentIndex >= 0) {
                        sonPath = file.substring(0, parentIndex);
                        fileName = file.substring(parentIndex + 1);
                    }

                    File oldFile = new File(releaseSoPath, file);
                    File newFile;
                    String son;
                    if (!TextUtils.isEmpty(sonPath)) {
                        File sonDirFile = new File(recoverySoPath, sonPath);
                        // A missing subdirectory that cannot be created aborts the whole copy
                        // rather than skipping the file.
                        if (!sonDirFile.exists() && !sonDirFile.mkdirs()) {
                            Logger2.info("Pdd.DynamicSOTask", "can not create dir, parentPath: %s, sonPath: %s", recoverySoPath, sonPath);
                            return false;
                        }

                        newFile = new File(sonDirFile, fileName);
                    } else {
                        newFile = new File(recoverySoPath, file);
                    }

                    son = newFile.getName();
                    if (!TextUtils.isEmpty(son) && son.endsWith(".so")) {
                        // so files are copied to a temp file first and then renamed into place
                        String name = son.replaceFirst("lib", "temp").replace(".so", "");
                        // The temp file sits in the loader's so directory, and the process name
                        // plus the current time keep concurrent copies from different processes or
                        // calls apart.
                        File tempFile = new File(PddSoLoader.getSoDirPath() + "/" + name + "_" + FileUtils.getProcessName() + "_" + System.currentTimeMillis() + ".tmp");
                        if (!copyFile(oldFile, tempFile)) {
                            return false;
                        }

                        if (newFile.getParentFile() != null && !newFile.getParentFile().exists()) {
                            newFile.getParentFile().mkdirs();
                        }

                        // On rename failure the temp file is handed to StorageUtils.checkDir
                        // before returning false.
                        if (!tempFile.renameTo(newFile)) {
                            StorageUtils.checkDir(tempFile, "com.valdanor.pinduoduo.dynamic_so.DynamicSOTask");
                            return false;
                        }
                    } else if (!copyFile(oldFile, newFile)) {
                        Logger2.error("Pdd.DynamicSOTask", "isCopyFailed, oldFile %s, newFile %s", oldFile, newFile);
                        return false;
                    }
                }

                return true;
            } catch (Exception e) {
                Logger2.error("Pdd.DynamicSOTask", "copy vita file fail", e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Streams srcFile into targetFile in 1 KB chunks, replacing any existing content. Returns
     * false when the source is not a regular file or any stream step throws. A parent directory
     * that mkdirs fails to create shows up as an exception from FileOutputStream, and so also as
     * false.
     */
    public static boolean copyFile(File srcFile, File targetFile) {
        if (!srcFile.isFile()) {
            return false;
        } else {
            if (targetFile.getParentFile() != null && !SafeCollections.dirExists(targetFile.getParentFile())) {
                targetFile.getParentFile().mkdirs();
            }

            FileInputStream fis = null;
            FileOutputStream fos = null;

            try {
                fis = new FileInputStream(srcFile);
                fos = new FileOutputStream(targetFile);
                byte[] buffer = new byte[1024];

                int length;
                while((length = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, length);
                }

                fos.flush();
                return true;
            } catch (Exception e) {
                Logger2.error("Pdd.DynamicSOTask", "copy file fail when copy folder", e);
                return false;
            } finally {
                // Both streams are closed here on every path, including when only the input stream
                // was opened.
                IoUtils.closeQuietly(fis);
                IoUtils.closeQuietly(fos);
            }

        }
    }

    /**
     * Checks each installed library directory's .so against the MD5 recorded for that directory
     * name and deletes directories that fail. It runs at most once per configured gap across
     * processes. An exception for one directory is logged and the scan moves on to the next.
     */
    public static void checkAndRemoveInvalidSoByMd5() {
        String soDir = PddSoLoader.getSoDirPath();
        if (soDir == null) {
            return;
        }
        String[] dirs = DynamicSOTask.getSoDirNames();
        if (dirs.length == 0) {
            return;
        }

        // Multi-process MMKV, so the last sweep time is shared between the app's processes. A
        // missing value reads as 0, which lets the first sweep run.
        MmkvSharedPreferences mmkvSp = new MmkvFactory.MmkvBuilder(ConfigType.HX, "dynamic_so_ts").enableNamespace().setProcessMode(MmkvFactory.ProcessMode.multiProcess).build();
        long lastCheckMd5Time = mmkvSp.getLong("last_check_md5_time", 0L);
        if (System.currentTimeMillis() - lastCheckMd5Time < getCheckMd5TimeGap()) {
            return;
        }

        Logger2.info("Pdd.DynamicSOTask", "start checkAndRemoveInvalidSoByMd5 dir size:" + dirs.length);
        long start = System.currentTimeMillis();
        int checkNum = 0;
        int deleteNum = 0;
        for (String dir : dirs) {
            try {
                String soName = DynamicSOTask.getSoNameFromDir(dir);
                if (TextUtils.isEmpty(soName)) {
                    continue;
                }
                String soDirPath = soDir + "/" + dir;
                // Example: a directory whose so name is foo is checked at <soDir>/<dir>/libfoo.so.
                String soFileName = "lib" + soName + ".so";
                File file = new File(soDirPath, soFileName);
                // skip files modified within the last minute
                if (file.exists() && System.currentTimeMillis() - file.lastModified() > 60000L) {
                    boolean md5Pass = SoUtil.checkFileMd5(dir, file.getAbsolutePath());
                    checkNum++;
                    if (!md5Pass) {
                        SoMonitorReporter.reportInvalidSoMd5(soName, dir);
                        deleteNum++;
                        // The whole directory is removed, not just the .so, so any sibling files
                        // go too.
                        PddSoLoader.deleteRecursively(new File(soDirPath));
                    }
                }
            } catch (Exception e) {
                Logger2.error("Pdd.DynamicSOTask", "checkAndRemoveInvalidSoByMd5", e);
            }
        }
        // The summary event is sent only when at least one directory was deleted.
        if (deleteNum > 0) {
            SoMonitorReporter.reportInvalidSoMd5Task(System.currentTimeMillis() - start, checkNum, deleteNum);
        }
        // The timestamp is stored only after the loop, so a sweep interrupted before this point is
        // retried on the next call. A sweep that deleted nothing still restarts the gap.
        mmkvSp.putLong("last_check_md5_time", System.currentTimeMillis());
        Logger2.info("Pdd.DynamicSOTask", "end checkAndRemoveInvalidSoByMd5 check:" + checkNum + ",delete:" + deleteNum);
    }

    /**
     * Returns true only when the local component's version is higher than the built-in one. Null
     * arguments, empty or equal versions, or fewer than two dotted parts on either side give
     * false.
     */
    public static boolean isLocalVersionNewer(LocalComponentInfo localComponentInfo, SoBuildInfo soBuildInfo) {
        boolean newer = false;

        if (localComponentInfo != null && soBuildInfo != null) {
            String localVersion = localComponentInfo.version;
            String buildVersion = soBuildInfo.version;
            if (TextUtils.isEmpty(localVersion) || TextUtils.isEmpty(buildVersion)) {
                return false;
            }

            if (TextUtils.equals(localVersion, buildVersion)) {
                return false;
            }

            // only the first two version parts are compared
            String[] localVersions = SafeCollections.split(localVersion, "\\.");
            String[] buildVersions = SafeCollections.split(buildVersion, "\\.");
            // Example: local 1.3.0 against build 1.2.9 gives true at the second part, but 1.2.5
            // against 1.2.1 gives false because the third parts are never looked at.
            if (localVersions.length >= 2 && buildVersions.length >= 2) {
                for(int i = 0; i < 2; ++i) {
                    int localV = NumberParser.parseInt(localVersions[i]);
                    int buildV = NumberParser.parseInt(buildVersions[i]);
                    if (localV != buildV) {
                        newer = localV > buildV;
                        break;
                    }
                }
            }
        }

        return newer;
    }

    /**
     * Classifies by substring of the error message, which must not be null. A message containing
     * both phrases is reported as no space, since that test runs first.
     */
    public static DynamicSoErrorCode getUnzipErrorType(String errMsg) {
        if (errMsg.contains("No space left on device")) {
            return DynamicSoErrorCode.UNZIP_NO_SPACE_FAIL;
        } else {
            return errMsg.contains("Permission denied") ? DynamicSoErrorCode.UNZIP_PERMISSION_FAIL : DynamicSoErrorCode.UNZIP_FAIL;
        }
    }

    /**
     * Linear scan of the enum for the first constant with this code; unmatched codes give UNKNOWN.
     */
    public static DynamicSoErrorCode getUnzipErrorTypeByCode(int code) {
        DynamicSoErrorCode[] errorCodes = DynamicSoErrorCode.values();
        int count = errorCodes.length;

        for(int i = 0; i < count; ++i) {
            DynamicSoErrorCode errorCode = errorCodes[i];
            if (errorCode.getCode() == code) {
                return errorCode;
            }
        }

        return DynamicSoErrorCode.UNKNOWN;
    }

    public static DynamicSoErrorCode getFetchFailType(IFetcherListener.ResultType type) {
        if (type == null) {
            return DynamicSoErrorCode.FETCH_FAIL;
        } else {
            // Result types map to codes laid out after FETCH_FAIL by ordinal. Ordinal 2 looks up
            // FETCH_FAIL's code plus 2, and ordinal 0 looks up FETCH_FAIL's own code. Any offset
            // with no matching constant falls back to FETCH_FAIL.
            DynamicSoErrorCode errorCode = getUnzipErrorTypeByCode(DynamicSoErrorCode.FETCH_FAIL.getCode() + type.ordinal());
            return errorCode == DynamicSoErrorCode.UNKNOWN ? DynamicSoErrorCode.FETCH_FAIL : errorCode;
        }
    }

    /**
     * The first time an unzip fails for lack of space while the experiment is on, this re-inits
     * the dynamic so provider and returns its init result. Every other call returns an empty
     * string.
     */
    public static String clearCacheOnNoSpaceFailure(DynamicSoErrorCode errorCode) {
        // The unsynchronized flag read is a cheap early exit. The experiment is checked before
        // claiming, so a disabled switch does not use up the one allowed clear.
        if (!cacheClearedOnNoSpace && errorCode == DynamicSoErrorCode.UNZIP_NO_SPACE_FAIL && isClearCacheWhenUnzipNoSpaceEnabled() && claimCacheClearOnNoSpace()) {
            return DynamicSoProviderManager.getProvider().init();
        } else {
            return "";
        }
    }

    /**
     * Flips the flag from false to true under the class lock. Only the caller that flips it gets
     * true, so two threads racing past the volatile check still trigger one init. The flag stays
     * set even if init fails.
     */
    private static synchronized boolean claimCacheClearOnNoSpace() {
        if (cacheClearedOnNoSpace) {
            return false;
        }
        cacheClearedOnNoSpace = true;
        return true;
    }

}
