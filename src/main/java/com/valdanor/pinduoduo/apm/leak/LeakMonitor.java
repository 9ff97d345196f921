package com.valdanor.pinduoduo.apm.leak;

import com.valdanor.pinduoduo.apm.leak.config.LeakMonitorConfig;

/**
 * Entry point of the Java leak monitor: starts the leak detector with the host's config.
 */
public class LeakMonitor {
    private static volatile LeakMonitor instance;

    private LeakMonitor() {
    }

    public static LeakMonitor getInstance() {
        if (instance == null) {
            synchronized (LeakMonitor.class) {
                if (instance == null) {
                    instance = new LeakMonitor();
                }
            }
        }
        return instance;
    }

    public void start(LeakMonitorConfig config) {
        LeakDetector.getInstance().start(config);
    }
}
