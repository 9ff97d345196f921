package com.valdanor.foundation.basekit.application;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import com.valdanor.pinduoduo.log.Logger2;
import com.valdanor.pinduoduo.log.startup.StageCallbacks;
import com.valdanor.pinduoduo.log.startup.StartupStage;
import com.valdanor.pinduoduo.log.startup.StartupStageComponentConfig;
import com.valdanor.pinduoduo.log.startup.StartupStageListener;
import com.valdanor.pinduoduo.log.startup.StartupStageMonitor;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

/**
 * Drives the startup stages on the main thread. START comes at the first main-looper idle after the
 * home page reports its render (PageReadyHelper), or after the complete timeout when it never does
 * (or when home render is not observed). IDLE follows START after the idle timeout, COMPLETE follows
 * IDLE after the user-idle timeout. Each stage is dispatched once; "fast" tells that home rendered
 * before the complete timeout.
 */
public class StartupComponentManager {
    private static final String TAG = "StartupComponent.Manager";

    private static StartupStageComponentConfig config;
    private static Handler handler;
    private static boolean homeRendered;
    private static boolean fast;

    public static synchronized void init(StartupStageComponentConfig componentConfig) {
        if (config != null) {
            return;
        }
        config = componentConfig;
        AppContext.setApplication(componentConfig.getApplication());
        AppContext.setEnabled(true);
        Logger2.info(TAG, "init %s", componentConfig);
        handler = ThreadPool.getInstance().getMainHandler2(ThreadBiz.Startup);
        if (!componentConfig.isObserveHomeRender() || !componentConfig.isMainProcess()) {
            handler.post(StartupComponentManager::dispatchStartWhenIdle);
        } else {
            handler.postDelayed(() -> {
                if (StartupStageMonitor.getCurrentStage() == StartupStage.DEFAULT) {
                    Logger2.info(TAG, "home render not reported in %s ms", componentConfig.getStartupCompleteTimeoutMillis());
                    dispatchStartWhenIdle();
                }
            }, componentConfig.getStartupCompleteTimeoutMillis());
        }
    }

    public static void addStageListener(StartupStageListener listener) {
        StartupStageMonitor.registerStageListener(listener);
    }

    /**
     * The home page has drawn its content; repeated reports are ignored.
     */
    static void onHomeRendered() {
        Handler h;
        synchronized (StartupComponentManager.class) {
            if (homeRendered || config == null) {
                return;
            }
            homeRendered = true;
            fast = StartupStageMonitor.getCurrentStage() == StartupStage.DEFAULT;
            h = handler;
        }
        h.post(StartupComponentManager::dispatchStartWhenIdle);
    }

    private static void dispatchStartWhenIdle() {
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                if (StartupStageMonitor.getCurrentStage() == StartupStage.DEFAULT) {
                    dispatch(StartupStage.START);
                    handler.postDelayed(() -> dispatch(StartupStage.IDLE), config.getStartupIdleTimeoutMillis());
                }
                return false;
            }
        });
    }

    private static void dispatch(StartupStage stage) {
        Logger2.info(TAG, "stage %s, fast %s", stage, fast);
        StageCallbacks.dispatch(stage, fast);
        if (stage == StartupStage.IDLE) {
            handler.postDelayed(() -> dispatch(StartupStage.COMPLETE), config.getStartupUserIdleTimeoutMillis());
        }
    }
}
