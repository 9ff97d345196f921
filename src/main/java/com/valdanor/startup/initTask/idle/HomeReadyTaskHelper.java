/*
 * Marks the end of a cold start once the home page has drawn: onHomeReady logs and calls runTasks,
 * which records a "cold_start_finish" startup event only in the main process.
 */
package com.valdanor.startup.initTask.idle;

import android.app.PddActivityThread;

import com.android.efix.load.EfixPreloader;
import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.utils.ProcessUtil;

public class HomeReadyTaskHelper {

    public static void onHomeReady() {
        PLog.i("StartupComponent.HomeReadyTaskHelper", "首页绘制完毕," + "开始处理HomeReadyTask");

        runTasks();
    }

    public static void runTasks() {
        if (!ProcessUtil.isMainProcess(PddActivityThread.getApplication())) {
            return;
        }

        EfixPreloader.trackStartup("cold_start_finish");
    }
}
