package com.valdanor.pinduoduo.apm.leak;

import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil3;
import com.valdanor.pinduoduo.apm.leak.config.LeakFilter;
import com.valdanor.pinduoduo.apm.leak.config.LeakMonitorConfig;

/**
 * Release rules: every switch follows the monitor config, dumps need a strong device, a day
 * since the last upload and free storage, and only after the user has opened some pages.
 */
public class DisabledStrategy implements LeakFilter {
    private static final long DUMP_INTERVAL_MS = 24 * 60 * 60 * 1000L;
    private static final int GOOD_DEVICE_LEVEL = 20;

    LeakMonitorConfig config() {
        return LeakDetector.getInstance().getConfig();
    }

    @Override
    public boolean isEnabled() {
        return config().isTrackEnabled();
    }

    @Override
    public boolean isDumpHeap() {
        return config().isMonitorEnabled() && config().isHeapDumpEnabled();
    }

    @Override
    public boolean isAutoDump() {
        return config().isHeapDumpEnabled();
    }

    @Override
    public boolean isReportEnabled() {
        return config().isReportEnabled();
    }

    @Override
    public boolean isIgnoreSystemView() {
        return true;
    }

    @Override
    public boolean isIgnoreDialog() {
        return true;
    }

    @Override
    public boolean isForegroundOnly() {
        return true;
    }

    @Override
    public int getMaxLeakCount() {
        return config().getMaxLeakCount();
    }

    @Override
    public boolean isGoodDevice() {
        return DeviceUtil3.getDeviceBenchmarkLevel(ApmContext.getInstance().getApplication()) >= GOOD_DEVICE_LEVEL;
    }

    @Override
    public boolean needRepair() {
        return config().isViewWatchEnabled();
    }

    @Override
    public int getMinCreatedActivityCount() {
        return 3;
    }

    @Override
    public boolean isBeyondDumpInterval() {
        return System.currentTimeMillis() - LeakDetector.getInstance().getLastUploadTime() > DUMP_INTERVAL_MS;
    }

    /**
     * Room for the raw dump and its archive: four times the largest dump kept.
     */
    @Override
    public boolean hasEnoughStorage() {
        return DeviceUtil3.getAvailableStorageSize() > 4 * config().getMaxHeapSize();
    }
}
