/*
 * Handles the user-idle stage of startup: onUserIdle logs and calls runTasks, which in the main
 * process starts a storage size monitor.
 */
package com.valdanor.startup.initTask.idle;

import android.app.PddActivityThread;

import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.storage2.StorageSizeMonitor;
import com.valdanor.foundation.basekit.utils.ProcessUtil;

public class UserIdleTaskHelper {

    public static void onUserIdle() {
        PLog.i("StartupComponent.UserIdleTaskHelper", "首页User Idle," + "开始处理UserIdleTask");

        runTasks();
    }

    public static void runTasks() {
        if (!ProcessUtil.isMainProcess(PddActivityThread.getApplication())) {
            return;
        }

        // The static hasReported flag is checked before construction, so once it is set no further
        // monitor is started.
        if (!StorageSizeMonitor.hasReported) {
            new StorageSizeMonitor(PddActivityThread.getApplication()).start();
        }
    }
}
