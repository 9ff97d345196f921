package com.valdanor.pinduoduo.apm.leak;

/**
 * Debug rules: the release switches, but on any device, in the background too, with no dump
 * interval and no minimum page count.
 */
class EnabledStrategy extends DisabledStrategy {
    @Override
    public boolean isGoodDevice() {
        return true;
    }

    @Override
    public boolean isForegroundOnly() {
        return false;
    }

    @Override
    public int getMinCreatedActivityCount() {
        return 0;
    }

    @Override
    public boolean isBeyondDumpInterval() {
        return true;
    }
}
