package com.valdanor.pinduoduo.apm.leak;

import com.valdanor.pinduoduo.apm.leak.config.LeakMonitorConfig;
import com.valdanor.pinduoduo.apm.leak.config.LeakStatsListener;

/**
 * Gives the leak stages the stats listener of the running monitor's config.
 */
final class LeakObserverHolder {
    private static final LeakObserverHolder INSTANCE = new LeakObserverHolder();

    static LeakObserverHolder getInstance() {
        return INSTANCE;
    }

    LeakStatsListener getObserver() {
        LeakMonitorConfig config = LeakDetector.getInstance().getConfig();
        return config == null ? null : config.getStatsListener();
    }
}
