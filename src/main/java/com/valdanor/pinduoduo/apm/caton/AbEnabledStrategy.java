package com.valdanor.pinduoduo.apm.caton;

import com.valdanor.core.abtest.AbTestManager;

/**
 * Debug-mode detector: the AB switch decides whether lag detection runs, defaulting to the
 * config; the rest comes from the config.
 */
class AbEnabledStrategy implements CatonDetector {
    @Override
    public boolean isDetectEnabled() {
        return AbTestManager.getBoolean("ab_caton_tracker_enable_5130", CatonPlugin.getInstance().getConfig().isTrackerEnabled());
    }

    @Override
    public boolean isTraceEnabled() {
        return CatonPlugin.getInstance().getConfig().isUploadEnabled();
    }

    @Override
    public int getThresholdMs() {
        return CatonPlugin.getInstance().getConfig().getCooldownMs();
    }
}
