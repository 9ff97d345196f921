/*
 * Answers each detector question by reading the caton plugin's current config on every call, using
 * the cooldown value as the threshold.
 */
package com.valdanor.pinduoduo.apm.caton;

class ConfigCatonDetector implements CatonDetector {

    @Override
    public boolean isDetectEnabled() {
        return CatonPlugin.getInstance().getConfig().isTrackerEnabled();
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
