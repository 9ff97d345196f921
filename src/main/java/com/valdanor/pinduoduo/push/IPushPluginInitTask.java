/*
 * A module service, keyed by PUSH_PLUGIN_INIT_TASK, exposing a single init entry point.
 */
package com.valdanor.pinduoduo.push;

import com.valdanor.router.ModuleService;

public interface IPushPluginInitTask extends ModuleService {
    String PUSH_PLUGIN_INIT_TASK = "push_plugin_init_task";

    void init();
}
