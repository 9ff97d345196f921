/*
 * Routes short-link request records to one replaceable static delegate. The delegate starts as a
 * no-op, so recordOnlyShortLink can be called before any real delegate is installed, and a later
 * setter call replaces the delegate for all callers.
 */
package com.valdanor.basiccomponent.titan;

import com.valdanor.core.log.XLogger;

public class RequestTimeCostMonitorDelegate {
    private static final String TAG = "RequestTimeCostMonitorDelegate";

    public interface IRequestTimeCostMonitorDelegate {
        public void recordOnlyShortLink(String taskInfo);
    }

    private static IRequestTimeCostMonitorDelegate iRequestTimeCostMonitorDelegate = new IRequestTimeCostMonitorDelegate() {
        @Override
        public void recordOnlyShortLink(String taskInfo) {
        }
    };

    /**
     * The argument must not be null, because recordOnlyShortLink calls the field without a check.
     */
    public static void setiRequestTimeCostMonitorDelegate(IRequestTimeCostMonitorDelegate iRequestTimeCostMonitorDelegate) {
        RequestTimeCostMonitorDelegate.iRequestTimeCostMonitorDelegate = iRequestTimeCostMonitorDelegate;
        XLogger.i(TAG, "setiRequestTimeCostMonitorDelegate");
    }

    public static void recordOnlyShortLink(String taskInfo) {
        iRequestTimeCostMonitorDelegate.recordOnlyShortLink(taskInfo);
    }
}
