/*
 * Application startup entry that runs the app's initialisation in two phases.
 * onBaseContextAttached publishes the Application and process facts, hands itself to
 * TaskInitHelper, runs the attach-time tasks and preloading, and starts cold-start timing.
 * onCreate runs the on-create tasks, registers the startup stage listener and initialises
 * StartupComponentManager, runs delayed tasks except on first launch, and finally registers the
 * activity lifecycle callbacks. AppStartMonitor markers bracket each stage.
 */
package com.valdanor.startup;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.melvetor.android.common.build.ProcessState;
import com.melvetor.android.common.lifecycle.ActivityLifecycleManager;
import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.application.StartupComponentManager;
import com.valdanor.foundation.basekit.application.StartupTimeoutConfig;
import com.valdanor.foundation.basekit.startmonitor.AppStartMonitor;
import com.valdanor.foundation.basekit.utils.ProcessUtil;
import com.valdanor.foundation.uikit.KvStore;
import com.valdanor.pinduoduo.basekit.commonutil.AppUtils;
import com.valdanor.pinduoduo.startup.component.Logger2;
import com.valdanor.pinduoduo.log.startup.StartupStageComponentConfig;
import com.valdanor.startup.initTask.preload.PreloadHelper;

import xmg.mobilebase.kenit.entry.DefaultApplicationLike;

public class DeliverApplicationLike extends DefaultApplicationLike {
    private static final String TAG = "DeliverApplication";
    boolean isFirst;

    public DeliverApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag,
                                  long applicationStartElapsedTime, long applicationStartMillisTime, Intent resultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, resultIntent);
    }

    @Override
    public void onBaseContextAttached(Context base) {
        // Taken before the super call so that the recorded attach time includes the base class's
        // own work.
        long startTime = SystemClock.elapsedRealtime();
        super.onBaseContextAttached(base);
        // Set before any task runs because TaskInitHelper reads the Application from
        // PddActivityThread.getApplication().
        PddActivityThread.setApplication(getApplication());
        ProcessState.processName = AppUtils.getProcessName(base);
        ProcessState.mainStartMillis = getApplicationStartMillisTime();
        ProcessState.appStartMillis = getApplicationStartElapsedTime();
        // Must come before startInitTasks, which passes this stored instance on to PatchInitTask.
        TaskInitHelper.setApplicationLike(this);
        TaskInitHelper.startInitTasks();
        PreloadHelper.preloadAll(getApplication(), ProcessUtil.isMainProcess(getApplication()));
        initColdStartStat(base, startTime);
        AppStartMonitor.getInstance().markStart("attach_base_deliver_end");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppStartMonitor.getInstance().markStart("app_create_start");
        TaskInitHelper.runOnCreateTasks();
        onCreateImpl(PddActivityThread.getApplication());
        // On first launch runDelayedTasks is skipped, and with it the Secure init and the
        // flag-gated Push init.
        if(!KvStore.isFirstLaunch(PddActivityThread.getApplication())) {
            TaskInitHelper.runDelayedTasks();
        }
        // Lifecycle callbacks are registered only after all on-create tasks, and any delayed
        // tasks, have run.
        getApplication().registerActivityLifecycleCallbacks(ActivityLifecycleManager.getInstance());
        getApplication().registerActivityLifecycleCallbacks(com.valdanor.pinduoduo.util.ActivityTracker.getInstance());
        getApplication().registerActivityLifecycleCallbacks(com.valdanor.pinduoduo.activity_lifecycle.ActivityLifecycleDispatcher.getInstance());
        AppStartMonitor.getInstance().markStart("app_create_end");
    }

    /**
     * Adds TaskInitHelper's stage listener ahead of initStartupComponent, so it is in place by the
     * time StartupComponentManager.init runs.
     */
    private void onCreateImpl(final Application app) {
        TaskInitHelper.registerBackgroundListener();
        initStartupComponent(app);
    }

    /**
     * Cold-start timing is enabled and recorded only in the main process. It uses the process
     * start time from the base class and the attach start time measured by the caller.
     */
    private void initColdStartStat(Context base, long baseAttachStartTime) {
        if (ProcessUtil.isMainProcess(base)) {
            AppStartMonitor.getInstance().setEnabled(base, true);
            AppStartMonitor.getInstance().onProcessStart(getApplicationStartElapsedTime());
            AppStartMonitor.getInstance().putStartTime("attach_base_deliver", baseAttachStartTime);
        }
    }

    private void initStartupComponent(final Application app) {
        AppStartMonitor.getInstance().markStart("startup_component_start");
        // Routes Logger2 debug and info output to PLog.
        Logger2.setPrinter(new Logger2.LogPrinter() {
            @Override
            public void debug(String tag, String msg) {
                PLog.d(tag, msg);
            }

            @Override
            public void info(String tag, String msg) {
                PLog.i(tag, msg);
            }
        });
        // Loaded before the builder reads the three timeout values from it.
        StartupTimeoutConfig.load();
        StartupComponentManager.init(StartupStageComponentConfig
                .Builder
                .create()
                .withApplication(getApplication())
                .withMainProcess(ProcessUtil.isMainProcess(app))
                .withCompleteTimeoutMillis(StartupTimeoutConfig.getCompleteTimeoutMillis())
                .withIdleTimeoutMillis(StartupTimeoutConfig.getIdleTimeoutMillis())
                .withUserIdleTimeoutMillis(StartupTimeoutConfig.getUserIdleTimeoutMillis())
                .withObserveHomeRender(true)
                .build());
        AppStartMonitor.getInstance().markStart("startup_component_end");
    }

}
