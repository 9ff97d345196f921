package com.valdanor.pinduoduo.apm.crash.processexit;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.os.Build;

import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.report.callback.CrashPluginCallback;

import java.util.List;

/**
 * Looks up how the previous run of this process ended (API 30+), hands that exit to the exit
 * monitor, the exit-reason processor and the host callback, then saves this run's state so the
 * next launch can do the same.
 */
public class ProcessExitHandler {
    private static final String TAG = "Papm.ProcessExitHandler";

    public void handleLastExit(CrashPluginCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        try {
            ApplicationExitInfo lastExit = findLastExit();
            if (lastExit != null) {
                ApmLogger.info(TAG, "last process exit: " + lastExit);
                ProcessExitMonitor.instance().onProcessExitHappen(lastExit);
                ExceptionExitReasonProcessor.getInstance().handleExitInfo(lastExit);
                callback.onProcessExit(lastExit);
            }
        } catch (Throwable e) {
            ApmLogger.error(TAG, "handle last process exit error!", e);
        }
        ProcessExitMonitor.instance().saveCurrentProcessState();
    }

    /**
     * The most recent exit record of a process with this process's name.
     */
    private ApplicationExitInfo findLastExit() {
        Application application = ApmContext.getInstance().getApplication();
        ActivityManager am = (ActivityManager) SensitiveApiGuard.getSystemService(application, "activity");
        if (am == null) {
            return null;
        }
        List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(application.getPackageName(), 0, 0);
        if (exits == null) {
            return null;
        }
        String processName = ApmContext.getInstance().getProcessName();
        for (ApplicationExitInfo exit : exits) {
            if (SafeCollections.safeEquals(processName, exit.getProcessName())) {
                return exit;
            }
        }
        return null;
    }
}
