/*
 * Measures the current app's app, data and cache byte totals and passes them to a SizeCallback as
 * a three-element array in that order. getStorageSizes chooses a path by API level. On O and later
 * it obtains the storage-stats and storage services plus the app's UID, then sums per-UID stats
 * across storage volumes. Below O it reports zeros. In every shown path the callback runs
 * synchronously on the caller's thread, once per call.
 */
package com.valdanor.foundation.basekit.storage2;

import android.app.PddActivityThread;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.valdanor.core.log.Logger;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeSystemCalls;

import java.util.UUID;

public class StorageSizeHelper {

    /**
     * Dashes are stripped once at class load, and every log line in the class shares this tag.
     */
    private static final String logTag = "s-to-ra-ge.d-e-l-i-v-e-r-S-t-o-I-n-f-o".replaceAll("-", "");

    /**
     * Trigger getting storage size info.
     *
     * @param context  If context is null, using application context.
     * @param callback SizeCallback instance.
     */
    public static void getStorageSizes(Context context, SizeCallback callback) {
        if (context == null) {
            context = PddActivityThread.getApplication();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSizesAboveO(context, callback);
        } else {
            getSizesBelowO(context, callback);
        }
    }

    private static void getSizesAboveO(Context context, SizeCallback callback) {
        // Starts as all zeros so each early return below reports zeros.
        long[] result = {0L, 0L, 0L};

        StorageStatsManager stats = (StorageStatsManager) SensitiveApiGuard.getSystemService(context, Context.STORAGE_STATS_SERVICE);
        if (stats == null) {
            callback.onResult(result);
            return;
        }
        StorageManager sm = (StorageManager) SensitiveApiGuard.getSystemService(context, Context.STORAGE_SERVICE);
        if (sm == null) {
            callback.onResult(result);
            return;
        }

        // -1 is getUidForPackage's sentinel for a package name the package manager does not
        // recognize.
        int uid = getUidForPackage(context, SafeCollections.getPackageName(context));
        if (uid == -1) {
            callback.onResult(result);
            return;
        }

        result = querySizes(stats, sm, uid);
        callback.onResult(result);
    }

    private static long[] querySizes(StorageStatsManager stats, StorageManager sm, int uid) {
        long appSize = 0;
        long dataSize = 0;
        long cacheSize = 0;


        try {
            // A volume with a null UUID maps to UUID_DEFAULT, and any other volume's UUID string
            // is parsed. The stats for the same UID are then added across volumes. For example, 50
            // MB of app bytes on one volume and 10 MB on another give appSize 60 MB.
            for (StorageVolume volume : sm.getStorageVolumes()) {
                try {
                    final String uuidStr = volume.getUuid();
                    final UUID uuid = uuidStr == null ?
                            StorageManager.UUID_DEFAULT : UUID.fromString(uuidStr);
                    final StorageStats s = stats.queryStatsForUid(uuid, uid);

                    appSize += s.getAppBytes();
                    dataSize += s.getDataBytes();
                    cacheSize += s.getCacheBytes();
                } catch (Exception e) {
                    Logger.i(logTag, e);
                    if (appSize == 0 && dataSize == 0 && cacheSize == 0) {
                        try {
                            // fall back to query just internal storage
                            final StorageStats s = stats.queryStatsForUid(StorageManager.UUID_DEFAULT, uid);
                            appSize += s.getAppBytes();
                            dataSize += s.getDataBytes();
                            cacheSize += s.getCacheBytes();
                        } catch (Exception e1) {
                            Logger.i(logTag, e1);
                        }
                    }
                    Logger.i(logTag, "size info AboveO.appSize:%s, dataSize:%s, cacheSize:%s", appSize, dataSize, cacheSize);
                    return new long[]{appSize, dataSize, cacheSize};
                }
            }
        } catch (Exception e) {
            // Reached when getStorageVolumes or the iteration itself throws, and any partial sums
            // are discarded in favor of zeros.
            appSize = 0;
            dataSize = 0;
            cacheSize = 0;
        }

        Logger.i(logTag, "size info AboveO.appSize:%s, dataSize:%s, cacheSize:%s", appSize, dataSize, cacheSize);
        return new long[]{appSize, dataSize, cacheSize};
    }

    /**
     * Below Android O sizes are not queried; reports zeros.
     */
    private static void getSizesBelowO(Context context, SizeCallback callback) {
        // No query is made here, so the callback always receives zeros on these versions.
        long[] result = {0L, 0L, 0L};

        callback.onResult(result);
    }

    /**
     * @param context application context
     * @param pack    package name of the target app
     * @return the UID which has been assigned to the package, or -1 if the package wasn't found
     */
    private static int getUidForPackage(Context context, String pack) {
        try {
            return SafeSystemCalls.getApplicationInfo(context.getPackageManager(), pack,
                    PackageManager.GET_META_DATA).uid;
        } catch (PackageManager.NameNotFoundException ignored) {
            // Only NameNotFoundException maps to -1, and any other exception propagates to the
            // caller.
            return -1;
        }
    }
}
