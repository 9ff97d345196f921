/*
 * Decides whether a file or path lies under the app's private data directory by comparing absolute
 * paths as string prefixes. isInternalFile turns a File into its absolute path and passes it to
 * isInternalPath, which fills the static root path from the application on first use and caches
 * it. While the AB flag is on, the root is looked up again on every call. Null or empty input, an
 * empty root or any thrown exception all give false.
 */
package com.valdanor.foundation.basekit.utils.storage;

import android.app.PddActivityThread;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;

import java.io.File;

public class InternalStorageUtil {
    /**
     * Cached root shared by all callers; it stays empty until the first isInternalPath call fills
     * it.
     */
    private static String internalRootDirPath;

    public static boolean isInternalFile(File tarFile) {
        if (tarFile == null) {
            PLog.e("InternalStorageUtil", "tarFile is null");
            return false;
        }
        String targetPath = tarFile.getAbsolutePath();
        return isInternalPath(targetPath);
    }

    public static boolean isInternalPath(String targetPath) {

        try {
            if (TextUtils.isEmpty( internalRootDirPath )
                    ||
                    AbTestManager.getBoolean("ab_pro_file_anr_14602", false)
            ) {
                // getDataDir exists only from API 24 (N); older levels reach the same directory as
                // the parent of getFilesDir.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    internalRootDirPath = PddActivityThread.getApplication().getDataDir().getAbsolutePath();
                } else {
                    internalRootDirPath = PddActivityThread.getApplication().getFilesDir().getParent();
                }
            }
            if (TextUtils.isEmpty(internalRootDirPath)) {
                PLog.e("InternalStorageUtil", "sInternalRootDirPath empty error");
                return false;
            }
            if (TextUtils.isEmpty(targetPath)) {
                return false;
            }
            // Root "/data/user/0/app" matches "/data/user/0/app/files/a.txt".
            if (targetPath.startsWith(internalRootDirPath)) {
                return true;
            }
        } catch (Exception e) {
            PLog.e("InternalStorageUtil", Log.getStackTraceString(e));
        }
        return false;
    }
}
