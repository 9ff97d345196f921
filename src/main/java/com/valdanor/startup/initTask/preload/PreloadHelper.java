/*
 * Warms application and startup code in the background when preloading is enabled. preloadAll
 * builds a list of Runnable tasks and submits each one to the shared thread pool under the Startup
 * business tag. The calling thread only enqueues work and returns at once.
 */
package com.valdanor.startup.initTask.preload;

import android.app.Application;

import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.application.ApplicationWarmer;
import com.valdanor.foundation.basekit.application.StartupWarmer;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PreloadHelper {
    public static void preloadAll(Application application, boolean enablePreload) {
        // When the flag is false nothing is queued and no warm-up runs.
        if (!enablePreload) {
            return;
        }

        List<Runnable> preloadList = new ArrayList<>();
        preloadList.add(new Runnable() { // ApplicationPreload#preload1
            @Override
            public void run() {
                ApplicationWarmer.warmUp();
                // Both warm-ups run one after the other on the same pool thread, and the log line
                // then marks that they have finished.
                StartupWarmer.warmUpStartup();
                PLog.i("ApplicationPreload", "preloadStartup");
            }
        });

        Iterator iterator = SafeCollections.iterator(preloadList);
        while (iterator.hasNext()) {
            Runnable runnable = (Runnable) iterator.next();
            // Every task in the list is submitted under the same task name.
            ThreadPool.getInstance().computeTask(ThreadBiz.Startup, "ApplicationPreload#preload1", runnable);
        }
    }
}
