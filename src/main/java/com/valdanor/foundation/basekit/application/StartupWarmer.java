package com.valdanor.foundation.basekit.application;

import com.valdanor.pinduoduo.log.startup.StartupStageMonitor;

/**
 * Loads the startup component's stage classes and its timeout config ahead of
 * DeliverApplicationLike's onCreate, which uses them on the main thread.
 */
public class StartupWarmer {

    public static void warmUpStartup() {
        StartupTimeoutConfig.load();
        StartupStageMonitor.getCurrentStage();
    }
}
