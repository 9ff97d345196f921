/*
 * Drives the app's startup tasks in phases called from the application object. startInitTasks runs
 * a fixed list of frame tasks in order at attach time. runOnCreateTasks runs the core, base and
 * deferred tasks and schedules Titan init one second later, runDelayedTasks runs the late tasks,
 * and registerBackgroundListener ties startup stage callbacks to the idle task helpers. Two static
 * fields are shared: applicationLike must be set before startInitTasks, and isMainProcess is
 * computed by startInitTasks and read by initCoreTasks and initOptionalTask, so startInitTasks
 * must run before the on-create phase.
 */
package com.valdanor.startup;

import android.app.PddActivityThread;
import android.util.Log;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger;
import com.valdanor.foundation.basekit.application.StartupComponentManager;
import com.valdanor.foundation.basekit.utils.AbUtils;
import com.valdanor.foundation.basekit.utils.ProcessUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.avoid.QueuedWorkHook;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.log.startup.StartupStageListener;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.startup.initTask.ApmReportInitTask;
import com.valdanor.startup.initTask.BaseKitInitTask;
import com.valdanor.startup.initTask.DokoDoorInitTask;
import com.valdanor.startup.initTask.DynamicSoLoadInitTask;
import com.valdanor.startup.initTask.EfixInitTask;
import com.valdanor.startup.initTask.EnvironmentInitTask;
import com.valdanor.startup.initTask.EventInitTask;
import com.valdanor.startup.initTask.FoundationSetupInitTask;
import com.valdanor.startup.initTask.GalerieUploadInitTask;
import com.valdanor.startup.initTask.InitTask;
import com.valdanor.startup.initTask.LifecycleCallbackTask;
import com.valdanor.startup.initTask.MediaCoreInitTask;
import com.valdanor.startup.initTask.MecoInitTask;
import com.valdanor.startup.initTask.MemoryLeakInitTask;
import com.valdanor.startup.initTask.MmkvInitTask;
import com.valdanor.startup.initTask.NovaAdapterInitTask;
import com.valdanor.startup.initTask.PatchInitTask;
import com.valdanor.startup.initTask.PushInitTask;
import com.valdanor.startup.initTask.QuickCallInitTask;
import com.valdanor.startup.initTask.RemoteConfigInitTask;
import com.valdanor.startup.initTask.RouterInitTask;
import com.valdanor.startup.initTask.SecureInitTask;
import com.valdanor.startup.initTask.TitanMessageInitTask;
import com.valdanor.startup.initTask.UpgradeInitTask;
import com.valdanor.startup.initTask.report.ReportInitializer;
import com.valdanor.startup.initTask.idle.HomeIdleTaskHelper;
import com.valdanor.startup.initTask.idle.HomeReadyTaskHelper;
import com.valdanor.startup.initTask.idle.UserIdleTaskHelper;
import com.valdanor.startup.initTask.titan.TitanInitTask;
import com.valdanor.startup.xlog.XlogInitTask;
import com.valdanor.startup.xlog.XlogUploadManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import xmg.mobilebase.kenit.entry.ApplicationLike;

public class TaskInitHelper {

    /**
     * Read by startInitTasks and passed to PatchInitTask; it is null if setApplicationLike was not
     * called first.
     */
    private static ApplicationLike applicationLike;
    /**
     * False until startInitTasks sets it, so the tasks gated on it are skipped if that call has
     * not happened.
     */
    static boolean isMainProcess;

    public static void startInitTasks() {
        isMainProcess = ProcessUtil.isMainProcess(PddActivityThread.getApplication());
        runInitTasks(applicationLike);
    }

    public static void setApplicationLike(ApplicationLike applicationLike) {
        TaskInitHelper.applicationLike = applicationLike;
    }

    /**
     * Tasks run in list order. An Exception from one task is logged and the remaining tasks still
     * run; Errors are not caught.
     */
    public static void runInitTasks(ApplicationLike applicationLike) {
        List<InitTask> initFrameTasks = Arrays.asList(
                new ApmReportInitTask(),
                new XlogInitTask(),
                new EfixInitTask(),
                new DokoDoorInitTask(),
                new FoundationSetupInitTask(),
                new MmkvInitTask(),
                new BaseKitInitTask(),
                new EnvironmentInitTask(),
                new RemoteConfigInitTask(),
                new PatchInitTask(applicationLike, TimeStamp.getRealLocalTimeV2()),
                new QuickCallInitTask(),
                new MediaCoreInitTask()
        );
        Iterator iterator = SafeCollections.iterator(initFrameTasks);
        while (iterator.hasNext()) {
            InitTask initTask = (InitTask) iterator.next();
            try {
                if (initTask != null) {
                    initTask.init(PddActivityThread.getApplication());
                }
            } catch (Exception e) {
                Logger.warn("TaskInitHelper", SafeCollections.exceptionMessage(e));
            }
        }
        // Runs after the loop and outside its try, so a failure here propagates to the caller.
        XlogUploadManager.getInstance().init(PddActivityThread.getApplication());
    }

    /**
     * None of these calls is guarded, so an exception from one stops every later call and reaches
     * the caller.
     */
    public static void runOnCreateTasks() {
        new TitanMessageInitTask().init(PddActivityThread.getApplication());
        initCoreTasks();
        scheduleTitanInit();
        initBaseTask();
        initDeferredTask();
        disableHiddenApiWarning();
    }

    private static void initDeferredTask() {
        new MecoInitTask().init(PddActivityThread.getApplication());
    }

    /**
     * Push init runs here only when the polish flag is on and this is the main process, which is
     * the counterpart of initCoreTasks.
     */
    public static void runDelayedTasks() {
        new SecureInitTask().init(PddActivityThread.getApplication());
        // QueuedWorkHook is installed only when this experiment flag is on; it defaults to false.
        if (AbTestManager.getBoolean("ab_start_fix_anr_14500", false)) {
            QueuedWorkHook.install();
        }
        if (AbUtils.isPolishPushInitEnabled() && ProcessUtil.isMainProcess(PddActivityThread.getApplication())) {
            new PushInitTask().init(PddActivityThread.getApplication());
        }
    }

    /**
     * Hands initTitan to the ThreadPool under ThreadBiz.Tool with a 1000 ms delay instead of
     * running it inline.
     */
    private static void scheduleTitanInit() {
        ThreadPool.getInstance().delayTask(ThreadBiz.Tool, "TaskInitHelper#initTitan", () -> initTitan(), 1000L);
    }

    /**
     * Any Exception from Titan init is logged with its stack trace, and it also skips
     * initOptionalTask.
     */
    private static void initTitan() {
        try {
            Logger.info("TaskInitHelper", "initTitan do in delay task");
            new TitanInitTask().init(PddActivityThread.getApplication());
            initOptionalTask();
        } catch (Exception exception) {
            Logger.error("TaskInitHelper", Log.getStackTraceString(exception));
        }
    }

    private static void initOptionalTask() {
        // Uses the stored isMainProcess rather than checking the process again.
        if (AbUtils.isNovaAdapterInitEnabled() && isMainProcess) {
            new NovaAdapterInitTask().init(PddActivityThread.getApplication());
        }
    }

    private static void initBaseTask() {
        new ReportInitializer().init(PddActivityThread.getApplication());
    }

    /**
     * The two blocks are independent, so a failure in the first is printed and the second still
     * runs. The first only fetches PackageParser$Package's String constructor and makes it
     * accessible.
     */
    private static void disableHiddenApiWarning() {
        try {
            Class<?> packageClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor<?> constructor = packageClass.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class<?> aClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = aClass.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            // currentActivityThread is static, hence the null receiver; the result is the instance
            // whose field is set below.
            Object activityThread = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown = aClass.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            // Marks the hidden API warning as already shown so it is not displayed
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only in the main process, based on the value set in startInitTasks. The tasks run in
     * the listed order with no exception handling.
     */
    private static void initCoreTasks() {
        if (!isMainProcess) {
            return;
        }
        new UpgradeInitTask().init(PddActivityThread.getApplication());
        new EventInitTask().init(PddActivityThread.getApplication());
        // Push init runs here only while the polish flag is off; with the flag on, runDelayedTasks
        // handles it instead.
        if (!AbUtils.isPolishPushInitEnabled()) {
            new PushInitTask().init(PddActivityThread.getApplication());
        }
        new LifecycleCallbackTask().init(PddActivityThread.getApplication());
        new GalerieUploadInitTask().init(PddActivityThread.getApplication());
        new RouterInitTask().init(PddActivityThread.getApplication());
        new MemoryLeakInitTask().init(PddActivityThread.getApplication());
        new DynamicSoLoadInitTask().init(PddActivityThread.getApplication());
    }

    public static void registerBackgroundListener() {
        // Each callback calls super with its flag and then fires one helper: onIdle fires the
        // home-ready tasks, onStart the home-idle tasks and onComplete the user-idle tasks. The
        // flag value does not change which helper runs.
        StartupComponentManager.addStageListener(new StartupStageListener() {
            @Override
            public void onIdle(boolean isIdle) {
                super.onIdle(isIdle);
                HomeReadyTaskHelper.onHomeReady();
            }

            @Override
            public void onStart(boolean isStart) {
                super.onStart(isStart);
                HomeIdleTaskHelper.onHomeIdle();
            }

            @Override
            public void onComplete(boolean isComplete) {
                super.onComplete(isComplete);
                UserIdleTaskHelper.onUserIdle();
            }
        });
    }

}
