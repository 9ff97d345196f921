/*
 * Singleton that looks at the exit record of an earlier process and, when the crash callback turns
 * exit-reason processing on, picks out one case. On Android 14 and later, an exit with
 * REASON_OTHER whose description mentions a failed broadcast delivery is logged and reported as a
 * crash tagged EXIT_CRASH.
 */
package com.valdanor.pinduoduo.apm.crash.processexit;

import android.app.ApplicationExitInfo;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.crash.core.CrashReporter;

public class ExceptionExitReasonProcessor {

    private static volatile ExceptionExitReasonProcessor instance;

    private ExceptionExitReasonProcessor(){}

    /**
     * Double-checked locking: the volatile field lets callers skip the lock once the single
     * instance is published.
     */
    public static ExceptionExitReasonProcessor getInstance() {
        if (instance == null) {
            synchronized (ExceptionExitReasonProcessor.class) {
                if (instance == null) {
                    instance = new ExceptionExitReasonProcessor();
                }
            }
        }
        return instance;
    }

    public void handleExitInfo(ApplicationExitInfo applicationExitInfo) {
        if (applicationExitInfo == null) {
            return;
        }
        if (CrashReporter.getInstance().getCrashCallback().isExitReasonProcessEnabled()) {
            handleBroadcastDeliveryFailure(applicationExitInfo);
        }
    }

    private void handleBroadcastDeliveryFailure(ApplicationExitInfo exitInfo) {
        // Below API 34 nothing is checked, even when processing is enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return;
        }
        if (exitInfo.getReason() != ApplicationExitInfo.REASON_OTHER) {
            return;
        }

        String desc = exitInfo.getDescription();
        if (TextUtils.isEmpty(desc)) {
            return;
        }

        if (desc.contains("Can't deliver broadcast")) {
            ApmLogger.warn("Papm.ExceptionExitReasonProcessor","last process exit because broadcast deliver error!");
            // The new Throwable has no message, so the reported stack is this call site, not that
            // of the process that died.
            CrashReporter.getInstance().reportThrowable(new Throwable(), ProcessExitMonitor.EXIT_CRASH, null);
        }
    }

}
