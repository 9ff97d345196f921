/*
 * Prefetches native libraries off the startup thread: init only queues a job on the Tool thread
 * pool and returns before it runs. The job starts LoadSoInitTask with PddActivityThread's
 * application, then asks DySoLoadUtil to check and fetch pxing_android.
 */
package com.valdanor.startup.initTask;

import android.app.Application;
import android.app.PddActivityThread;

import com.valdanor.foundation.basekit.dynamicso.DySoLoadUtil;
import com.valdanor.pinduoduo.dynamic_so.LoadSoInitTask;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Arrays;
import java.util.List;

public class DynamicSoPrefetchInitTask implements InitTask{
    @Override
    public void init(Application application) {
        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "DynamicSoInitTask", new Runnable() {
            @Override
            public void run() {
                LoadSoInitTask loadSoInitTask = new LoadSoInitTask();
                loadSoInitTask.start(PddActivityThread.getApplication());
                // The list holds exactly one library, and checkAndFetchSo gets null as its second
                // argument.
                List<String> soNameList = Arrays.asList("pxing_android");
                DySoLoadUtil.checkAndFetchSo(soNameList, null);
            }
        });
    }
}
