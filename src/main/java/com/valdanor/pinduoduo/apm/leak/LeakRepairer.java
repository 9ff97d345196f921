package com.valdanor.pinduoduo.apm.leak;

import android.view.View;

import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.leak.config.LeakMonitorConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands leaked views to the host config, which may release what holds them.
 */
final class LeakRepairer {
    private static final LeakRepairer INSTANCE = new LeakRepairer();

    static LeakRepairer getInstance() {
        return INSTANCE;
    }

    void repair(List<RefWatcher> watchers, LeakMonitorConfig config) {
        for (RefWatcher watcher : new ArrayList<>(watchers)) {
            Object target = watcher.getTarget().get();
            if (target instanceof View && watcher.isTargetLeak()) {
                try {
                    config.onViewLeaked((View) target);
                } catch (Throwable e) {
                    ApmLogger.warn("Papm.Leak.Repairer", "repair view error!", e);
                }
            }
        }
    }
}
