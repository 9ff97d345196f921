/*
 * Runs an action so that, in release builds, an exception is logged, optionally reported to the
 * crash reporter under an A/B flag, and then handled by an optional error action instead of
 * propagating. Debuggable builds rethrow instead. A finally action, when set, runs after either
 * outcome.
 */
package com.valdanor.pinduoduo.amui.exception;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.amui.abtest.AmuiAbFlags;
import com.valdanor.pinduoduo.apm.crash.core.CrashReporter;
import com.valdanor.pinduoduo.basekit.common.NewAppConfig;

public class ExceptionSafe {
    /**
     * Any failure while reporting is logged and swallowed, so the error path never throws from
     * here.
     */
    private static void reportException(Exception rhinoException, String safeCallType) {
        try {
            PLog.i("ExceptionSafe", "reportRhino");
            CrashReporter.getInstance().report(rhinoException);
        } catch (Exception e) {
            PLog.printErrStackTrace("ExceptionSafe", e, "VoidChain");
        }
    }

    public static class VoidChain {
        private VoidAction action;
        private VoidAction onFinallyAction;
        private VoidAction onErrorAction;

        private VoidChain(VoidAction action) {
            this.action = action;
        }


        public static VoidChain of(VoidAction action) {
            return new VoidChain(action);
        }

        /**
         * The inner try handles a failure of the action. The outer finally runs the finally action
         * even when a debug build rethrows or the error action itself throws.
         */
        public void execute(String safeCallType) {
            try {
                try {
                    if (action != null) {
                        action.accept();
                    }
                } catch (Exception e) {
                    if (NewAppConfig.debuggable()) {
                        throw e;
                    } else {
                        PLog.printErrStackTrace("ExceptionSafe", e, "VoidChain, execute");
                        boolean exceptionSafeReportEnable = AmuiAbFlags.isExceptionSafeReportEnabled();
                        if (exceptionSafeReportEnable) {
                            ExceptionSafe.reportException(e, safeCallType);
                        }
                        if (onErrorAction != null) {
                            onErrorAction.accept();
                        }
                    }
                }
            } finally {
                if (onFinallyAction != null) {
                    onFinallyAction.accept();
                }
            }
        }
    }
}
