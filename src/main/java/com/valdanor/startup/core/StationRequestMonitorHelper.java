/*
 * Configures request monitoring. It reports process alive time and foreground state, and reads two
 * AB switches that default to true. It always disables API error reports and returns app id 38.
 * The module and group ids are written into two static objects on each getter call, and those same
 * objects are returned.
 */
package com.valdanor.startup.core;

import com.melvetor.android.common.build.ProcessState;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.net_adapter.hera.report.IRequestMonitorHelper;

public class StationRequestMonitorHelper implements IRequestMonitorHelper {

    /**
     * Static and shared by every helper. The getters overwrite the fields on each call and return
     * the same object, so all callers see one set of values.
     */
    private static final IRequestMonitorHelper.ErrorCodeModule errorCodeModules
            = new IRequestMonitorHelper.ErrorCodeModule();

    private static final IRequestMonitorHelper.MonitorReportGroupIds monitorReportGroupIds
            = new IRequestMonitorHelper.MonitorReportGroupIds();

    @Override
    public long getProcessAliveDuration() {
        return ProcessState.getElapsedMillis();
    }

    @Override
    public boolean openMonitor() {
        // Passes true as the default, so this reads true unless the flag yields false.
        return AbTestManager.getBoolean("ab_open_monitor_requet_detail_15201", true);
    }

    @Override
    public boolean enableReportApi() {
        return AbTestManager.getBoolean("ab_enable_report_api_to_pmm_15201", true);
    }

    @Override
    public boolean isForeground() {
        return Foundation.instance().appTools().isForeground();
    }

    /**
     * Returns false for every error, code and host.
     */
    @Override
    public boolean enableApiErrorReport(int error, int code, String host) {
        return false;
    }

    @Override
    public ErrorCodeModule getErrorCodeModule() {
        errorCodeModules.moduleId = 111292;
        return errorCodeModules;
    }

    @Override
    public MonitorReportGroupIds getMonitorReportGroupIds() {
        monitorReportGroupIds.mainGroupId = 92368;
        monitorReportGroupIds.badCaseGroupId = 92369;
        monitorReportGroupIds.pathGroupId = 92370;
        monitorReportGroupIds.apiGroupId = 92371;
        return monitorReportGroupIds;
    }

    @Override
    public int getAppid() {
        return 38;
    }
}
