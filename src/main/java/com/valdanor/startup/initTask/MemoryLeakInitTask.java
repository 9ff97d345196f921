/*
 * Starts LeakMonitor at startup with a config whose flags are read from AbTestManager on each
 * call. Tracking is on when ab_memory_leak_1420 is unset, monitoring is off when
 * ab_leak_upload_1420 is unset, and reporting is always off.
 */
package com.valdanor.startup.initTask;

import android.app.Application;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.apm.leak.LeakMonitor;
import com.valdanor.pinduoduo.apm.leak.config.LeakMonitorConfig;

public class MemoryLeakInitTask implements InitTask {

    @Override
    public void init(Application application) {
        LeakMonitor.getInstance().start(new LeakMonitorConfig() {
            @Override
            public boolean isTrackEnabled() {
                return AbTestManager.getBoolean("ab_memory_leak_1420", true);
            }

            @Override
            public boolean isMonitorEnabled() {
                return AbTestManager.getBoolean("ab_leak_upload_1420", false);
            }

            @Override
            public boolean isReportEnabled() {
                return false;
            }
        });
    }
}
