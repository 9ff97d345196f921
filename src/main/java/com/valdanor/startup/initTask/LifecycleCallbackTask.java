/*
 * Startup task that registers the page stack manager singleton to receive the application's
 * activity lifecycle callbacks.
 */
package com.valdanor.startup.initTask;

import android.app.Application;

import com.valdanor.foundation.basekit.utils.PageStackManager;

public class LifecycleCallbackTask implements InitTask {
    @Override
    public void init(Application app) {
        app.registerActivityLifecycleCallbacks(PageStackManager.getInstance());
    }
}
