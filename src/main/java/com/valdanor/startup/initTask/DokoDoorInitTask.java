/*
 * Logs a line and starts DokodoorTask with the application held by PddActivityThread; the
 * application passed to init is not used.
 */
package com.valdanor.startup.initTask;

import android.app.Application;
import android.app.PddActivityThread;

import com.tencent.mars.xlog.PLog;
import xmg.mobilebase.utils.dokodoor.task.DokodoorTask;

public class DokoDoorInitTask implements InitTask {
    private final static String TAG = "DokoDoorInitTask";

    @Override
    public void init(Application application) {
        initReflect();
    }

    private static void initReflect() {
        PLog.i(TAG, "initReflect");
        DokodoorTask.start(PddActivityThread.getApplication());
    }
}
