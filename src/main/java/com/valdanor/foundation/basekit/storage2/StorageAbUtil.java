/*
 * Supplies storage-feature switches and limits from two remote sources. Three boolean switches
 * come from AB-test lookups and are cached in static Boolean fields after the first call.
 * Directory lists and numeric thresholds are instead read from the configuration service on every
 * call, and each has a built-in default. The class only reads these values and never writes them
 * back.
 */
package com.valdanor.foundation.basekit.storage2;

import android.app.PddActivityThread;
import android.content.Context;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.io.File;
import java.util.List;

public class StorageAbUtil {

    /**
     * Null means the switch has not been looked up yet. Once set, none of these fields is reset
     * anywhere in the class, so a changed experiment value is seen only in a new process.
     */
    private static Boolean reportOnceADayFlag;
    private static Boolean storageOpenFlag;
    private static Boolean doClearCacheFlag;

    public static boolean isStorageOpen() {
        if (storageOpenFlag == null) {
            // Defaults to off when the experiment supplies no value.
            storageOpenFlag = AbTestManager.getBoolean("ab_storage_open_13402", false);
            Logger.i("storage.StorageAbUtil", "abStorageOpen:" + NullUnboxGuard.unboxBoolean(storageOpenFlag));
        }
        return NullUnboxGuard.unboxBoolean(storageOpenFlag);
    }

    public static boolean isReportOnceADay() {
        if (reportOnceADayFlag == null) {
            // Unlike the other two switches, this one defaults to true.
            reportOnceADayFlag = AbTestManager.getBoolean("ab_storage_report_once_a_day_14500", true);
            Logger.i("storage.StorageAbUtil", "abStorageReportOnceADay:" + NullUnboxGuard.unboxBoolean(reportOnceADayFlag));
        }
        return NullUnboxGuard.unboxBoolean(reportOnceADayFlag);
    }

    public static boolean isDoClearCache() {
        if (doClearCacheFlag == null) {
            doClearCacheFlag = AbTestManager.getBoolean("ab_do_clear_cache_13402", false);
            Logger.i("storage.StorageAbUtil", "abDoClearCache:" + NullUnboxGuard.unboxBoolean(doClearCacheFlag));
        }
        return NullUnboxGuard.unboxBoolean(doClearCacheFlag);
    }

    public static List<String> getReportDirsWhiteList(Context context) {
        // The fallback JSON array names three subdirectories (photos, xLog, image_upload_temp)
        // under the directory returned by SafeCollections.getStorageDir, and it is parsed into a
        // list of strings.
        return JSONFormatUtils.fromJson2List(ConfigServiceProxy.getInstance().getConfiguration("device_info.storage_report_dirs_white_list_new", "[\"" + SafeCollections.getStorageDir(context) + File.separator + "photos\"," +
                "\"" + SafeCollections.getStorageDir(context) + File.separator + "xLog\"," +
                "\"" + SafeCollections.getStorageDir(context) + File.separator + "image_upload_temp\"]"), String.class);
    }

    public static List<String> getDeleteDirsSubFileWhiteList() {
        // This fallback is rooted at the application's internal files directory, not the storage
        // directory used by the report list above, so the two defaults may point at different
        // parents.
        return JSONFormatUtils.fromJson2List(ConfigServiceProxy.getInstance().getConfiguration("device_info.storage_delete_dirs_sub_file_white_list", "[\"" + PddActivityThread.currentApplication().getFilesDir() + File.separator + "photos\"]"), String.class);
    }

    public static long getSingleFileMaxSizeThreshold() {
        // The fallback 204800 equals 200 × 1024. The value is parsed again on each call, so config
        // changes take effect immediately.
        return NumberParser.parseLong(ConfigServiceProxy.getInstance().getConfiguration("device_info.single_file_max_size_threshold", "204800"));
    }

    public static long getSingleDirMaxSizeThreshold() {
        // The fallback 1048576 equals 1024 × 1024, which is larger than the single-file fallback.
        return NumberParser.parseLong(ConfigServiceProxy.getInstance().getConfiguration("device_info.single_dir_max_size_threshold", "1048576"));
    }

    public static int getMaxReportLongMapSize() {
        // The fallback is 300, parsed as an int on every call.
        return NumberParser.parseInt(ConfigServiceProxy.getInstance().getConfiguration("device_info.max_report_long_map_size", "300"));
    }
}
