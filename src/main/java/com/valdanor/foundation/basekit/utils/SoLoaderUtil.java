/*
 * Loads a native library by name through PddSoLoader with the application context and logs the
 * attempt.
 */
package com.valdanor.foundation.basekit.utils;

import android.app.PddActivityThread;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;

/**
 * Utility class for loading so file.
 */

public class SoLoaderUtil {
    /**
     * Catching Throwable also covers link errors. Failures are only logged at info level and are
     * not reported to the caller, who cannot tell whether the library loaded.
     */
    public static void loadSo(String soName) {
        PLog.i("PddsoLoaderUtil", "load name=%s", soName);
        try {
            PddSoLoader.loadLibrary(PddActivityThread.getApplication(), soName);
        } catch (Throwable e) {
            PLog.i("PddsoLoaderUtil", Log.getStackTraceString(e));
        }
    }
}
