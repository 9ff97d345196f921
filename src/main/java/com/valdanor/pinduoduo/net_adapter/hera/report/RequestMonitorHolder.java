/*
 * Resolves the IRequestMonitorHelper used for request monitoring from the Router under a fixed
 * route key and caches it in a static volatile field. getHelper never returns null: it falls back
 * to a no-op helper that reports monitoring off and hands out shared default ErrorCodeModule and
 * MonitorReportGroupIds objects.
 */
package com.valdanor.pinduoduo.net_adapter.hera.report;

import com.valdanor.router.Router;

public class RequestMonitorHolder {
    /**
     * Read and written without a lock, so concurrent first calls may each resolve the service; the
     * last assignment stays.
     */
    private static volatile IRequestMonitorHelper cachedHelper;
    private static final IRequestMonitorHelper.ErrorCodeModule defaultErrorCodeModule = new IRequestMonitorHelper.ErrorCodeModule();
    private static final IRequestMonitorHelper.MonitorReportGroupIds defaultMonitorReportGroupIds = new IRequestMonitorHelper.MonitorReportGroupIds();
    private static final IRequestMonitorHelper noopHelper = new IRequestMonitorHelper() {
        @Override
        public boolean openMonitor() {
            return false;
        }

        @Override
        public int getAppid() {
            return 0;
        }

        @Override
        public long getProcessAliveDuration() {
            return -1;
        }

        @Override
        public boolean isForeground() {
            return false;
        }

        @Override
        public IRequestMonitorHelper.ErrorCodeModule getErrorCodeModule() {
            return defaultErrorCodeModule;
        }

        @Override
        public IRequestMonitorHelper.MonitorReportGroupIds getMonitorReportGroupIds() {
            return defaultMonitorReportGroupIds;
        }

        @Override
        public boolean enableApiErrorReport(int error, int businessError, String errorMessage) {
            return false;
        }
    };

    public static IRequestMonitorHelper getHelper() {
        if (cachedHelper == null) {
            if (Router.hasRoute("ROUTE_KEY_FOR_REQUEST_MONITOR_HELPER")) {
                // If the Router returns null, cachedHelper stays null, this call gets noopHelper,
                // and the next call tries the lookup again.
                cachedHelper = Router.build("ROUTE_KEY_FOR_REQUEST_MONITOR_HELPER")
                        .getGlobalService(IRequestMonitorHelper.class);
            } else {
                // Once the no-op is cached, a route registered later is never picked up.
                cachedHelper = noopHelper;
            }
        }
        if (cachedHelper == null) {
            return noopHelper;
        }
        return cachedHelper;
    }
}
