/*
 * Supplies LooperMonitor with its settings and the app's foreground state. getState parses the
 * JSON held in the ab_start_looper_monitor AB value into a PrinterState. setLifecycle forwards app
 * background and front events to the given lifecycle. isForeground reads AppStateRegistry
 * directly.
 */
package com.valdanor.startup.initTask;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.apm.common.utils.JsonUtils;
import com.valdanor.pinduoduo.apm.looper.LooperLifecycle;
import com.valdanor.pinduoduo.apm.looper.PrinterSource;
import com.valdanor.pinduoduo.apm.looper.PrinterState;
import com.valdanor.pinduoduo.appstate.AppStateRegistry;
import com.melvetor.android.common.lifecycle.AppStateListener;

/**
 * 为 LooperMonitor 提供配置和前后台状态
 */
public class LooperMonitorInitTask implements PrinterSource {

    @Override
    public PrinterState getState() {
        return JsonUtils.fromJson(AbTestManager.getValue("ab_start_looper_monitor", ""), PrinterState.class);
    }

    @Override
    public void setLifecycle(final LooperLifecycle lifecycle) {
        // Each call registers a new listener, and this class never unregisters it.
        AppStateRegistry.register(new AppStateListener() {
            @Override
            public void onAppBackground() {
                lifecycle.onBackground();
            }

            @Override
            public void onAppFront() {
                lifecycle.onFront();
            }
        });
    }

    @Override
    public boolean isForeground() {
        return AppStateRegistry.isForeground();
    }

}
