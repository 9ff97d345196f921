/*
 * Sends router error reports through EventTracker, building ErrorReportParams from the given code
 * and message under a fixed module number.
 */
package com.valdanor.router.util;

import com.valdanor.core.report.EventTracker;
import com.valdanor.core.report.params.ErrorReportParams;

import java.util.Map;

public final class MonitorUtils {
    private final static String TAG = "Router.MonitorUtils";

    private static final int APP_ROUTER_PMM_MODULE = 10087;

    private MonitorUtils() {}

    /**
     * Delegates with null extras; this is the only path into the private overload.
     */
    public static void reportPmmError(int errorCode, String errorMsg) {
        MonitorUtils.reportPmmError(errorCode, errorMsg, null);
    }

    private static void reportPmmError(int errorCode, String errorMsg, Map<String, String> extras) {
        ErrorReportParams params = new ErrorReportParams.Builder()
                .setErrorCode(errorCode).setModule(APP_ROUTER_PMM_MODULE).setErrorMsg(errorMsg).setExtras(extras).build();
        EventTracker.getInstance().reportError(params);
    }
}
