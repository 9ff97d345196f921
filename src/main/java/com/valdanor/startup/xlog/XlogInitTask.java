/*
 * Initializes xlog through PLog at app startup. The arguments differ depending on whether logging
 * or debug mode is on. Log files go under the path from XlogUtil.getLogPath and are tagged with
 * the process suffix. Only when PLog reports the native library loaded is XlogLogger registered
 * with LoggerFactory, which routes the app's logging calls into xlog.
 */
package com.valdanor.startup.xlog;

import android.app.Application;
import android.app.PddActivityThread;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.LoggerFactory;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.foundation.basekit.utils.ProcessUtil;
import com.valdanor.startup.initTask.InitTask;

public class XlogInitTask implements InitTask {

    @Override
    public void init(Application application) {
        int ret;
        String cachePath = XlogUtil.getLogPath(application);
        String pidName = ProcessUtil.getProcessSuffix(application);
        if (AppBuildInfo.isLoggingEnabled() || AppBuildInfo.isDebugMode()) {
            // Logging or debug builds pass 0 and true where release builds pass 2 and false. All
            // other arguments are the same.
            ret = PLog.initWithDefaultPublicKey(application, PddActivityThread.currentProcessName(), false, 0, 0, cachePath, pidName, true);
            PLog.i("XLogInitTask", "is debug packet.");
        } else {
            ret = PLog.initWithDefaultPublicKey(application, PddActivityThread.currentProcessName(), false, 2, 0, cachePath, pidName, false);
            PLog.i("XLogInitTask", "is release packet.");
        }
        // On failure XlogLogger is not registered, and the return code is logged for diagnosis.
        if (ret == PLog.RET_LOAD_LIB_SUCCESS) {
            LoggerFactory.register(XlogLogger.class);
            PLog.i("XLogInitTask", "initXLog suc.");
        } else {
            PLog.e("XLogInitTask", "initXLog failed:" + ret);
        }

    }
}
