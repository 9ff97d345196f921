/*
 * Registers global Router interceptors, HomeTabRouterInterceptor first and SafeRouteInterceptor
 * last, and in between may run the module service named env_flag_provider.
 */
package com.valdanor.startup.initTask;

import android.app.Application;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.router.Router;
import com.valdanor.startup.intercepter.HomeTabRouterInterceptor;
import com.valdanor.startup.route.intercepter.SafeRouteInterceptor;

public class RouterInitTask implements InitTask {
    @Override
    public void init(Application application) {
        Router.addGlobalInterceptor(new HomeTabRouterInterceptor());
        // Runs only if ab_pro_env_flag_14800 is true, defaulting to true, and logging or debug
        // mode is on.
        if (AbTestManager.getBoolean("ab_pro_env_flag_14800", true)
                && (AppBuildInfo.isLoggingEnabled() || AppBuildInfo.isDebugMode())) {
            Router.build("env_flag_provider").getModuleService(Runnable.class).run();
        }
        Router.addGlobalInterceptor(new SafeRouteInterceptor());
    }
}
