package com.valdanor.pinduoduo.net_adapter.hera.report;

import java.util.Map;

/**
 * App-side settings of the request cost monitor, found through the router under
 * "ROUTE_KEY_FOR_REQUEST_MONITOR_HELPER". The default methods give the behaviour of an app that
 * sets nothing beyond the abstract ones.
 */
public interface IRequestMonitorHelper {

    boolean openMonitor();

    int getAppid();

    long getProcessAliveDuration();

    boolean isForeground();

    ErrorCodeModule getErrorCodeModule();

    MonitorReportGroupIds getMonitorReportGroupIds();

    boolean enableApiErrorReport(int error, int businessError, String errorMessage);

    default boolean enableReportApi() {
        return false;
    }

    default boolean useNewReportStyle() {
        return false;
    }

    /**
     * Lets the app forward a finished request's report data to its own channels.
     */
    default void dispatchReportInfo(Map<String, String> tags, Map<String, String> extras, Map<String, Long> longs,
                                    Map<String, String> statTags) {
    }

    default boolean ignoreSampling(String url) {
        return false;
    }

    default boolean isEnableReportForSchedule(String host) {
        return false;
    }

    default String getSimOperator() {
        return "";
    }

    default boolean isLocalVip(String vip) {
        return false;
    }

    default boolean isValidOperatorCode(String mccMnc) {
        return false;
    }

    /**
     * Module id under which API errors are reported.
     */
    class ErrorCodeModule {
        public int moduleId;
    }

    /**
     * Report group ids: main, bad case, path, API and host schedule.
     */
    class MonitorReportGroupIds {
        public long mainGroupId;
        public long badCaseGroupId;
        public long pathGroupId;
        public long apiGroupId;
        public long hostScheduleGroupId;
    }
}
