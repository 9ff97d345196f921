package com.valdanor.pinduoduo.arch.vita.utils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.config.ConfigServiceProxy;

public class ConfigUpdateJudge {

    // Stays true once the config is known to be updated in this process
    private static volatile boolean processUpdated = false;

    /**
     * True when the removal switch is on, or once the config service has reported an update. A
     * false answer is asked again on the next call.
     */
    public static boolean isUpdatedCurrentProcess() {
        if (AbTestManager.getBoolean("vita_remove_config_updated_judge_7220", false)) {
            return true;
        }
        if (processUpdated) {
            return true;
        }
        processUpdated = ConfigServiceProxy.getInstance().isUpdatedCurrentProcess();
        return processUpdated;
    }
}
