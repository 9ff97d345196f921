/*
 * Runs a fixed batch of startup work once the home screen goes idle. onHomeIdle logs and delegates
 * to runTasks, which exits early outside the main process. Otherwise it runs, in order: start web
 * delivery, prefetch dynamic native libraries, clear caches, register the cookie-clearing receiver
 * and report the cold start.
 */
package com.valdanor.startup.initTask.idle;

import android.app.PddActivityThread;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.web.fastjs.FastJsInitializer;
import com.valdanor.foundation.basekit.startmonitor.AppStartMonitor;
import com.valdanor.foundation.basekit.cache.CacheCleaner;
import com.valdanor.foundation.basekit.utils.ProcessUtil;
import com.valdanor.startup.initTask.DynamicSoPrefetchInitTask;
import com.valdanor.startup.logout.ClearCookiesUtil;

public class HomeIdleTaskHelper {

    public static void onHomeIdle() {
        PLog.i("StartupComponent.HomeIdleTaskHelper", "首页Home Idle," + "开始处理HomeIdleTask");

        runTasks();
    }

    public static void runTasks() {
        // Only the main process runs the idle tasks
        if (!ProcessUtil.isMainProcess(PddActivityThread.getApplication())) {
            return;
        }
        initWebDeliver();
        new DynamicSoPrefetchInitTask().init(PddActivityThread.getApplication());
        CacheCleaner.getInstance().clearCache();
        ClearCookiesUtil.registerClearCookiesReceiver();
        // The cold-start report is sent only after every earlier idle step has returned.
        AppStartMonitor.getInstance().reportColdStart(PddActivityThread.getApplication());
    }

    private static void initWebDeliver() {
        FastJsInitializer.onAppStart(PddActivityThread.getApplication());
    }
}
