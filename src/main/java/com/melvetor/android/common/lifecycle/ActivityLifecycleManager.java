/*
 * Singleton activity-lifecycle callback that turns per-activity events into app-wide ones by
 * counting activities. The first create means start, and the first start means front. The stop
 * that brings the started count to 0 means background, and the destroy that brings the created
 * count to 0 means exit. Each transition goes first to an internal listener that logs and posts a
 * MessageCenter message, then through dispatchState to the single static listener and to the
 * listener list. Start and stop events are also forwarded to a ContainerLifecycleManager, and
 * behind an AB flag the internal front message is held until a startup-stage callback releases it.
 */
package com.melvetor.android.common.lifecycle;

import android.app.Activity;
import android.os.Bundle;

import com.melvetor.android.common.build.ProcessState;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.startup.StartupAbHelper;
import com.valdanor.pinduoduo.activity_lifecycle.ActivityCallbackBase;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.debug.DebugGuard;
import com.valdanor.pinduoduo.log.startup.StartupStageListener;
import com.valdanor.pinduoduo.log.startup.StartupStageMonitor;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.PopupLifecycleManager;

import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleManager extends ActivityCallbackBase {
    private static volatile ActivityLifecycleManager instance;

    /**
     * Counts activities that are started but not yet stopped; 0 means none is in the started
     * state.
     */
    private int activityCount = 0;
    /**
     * Counts activities that are created but not yet destroyed; it drives the start and exit
     * events.
     */
    private int createdCount = 0;
    private boolean inForeground = false;
    private final ContainerLifecycleManager containerManager = new ContainerLifecycleManager();

    // 延后"回到前台"上报，直到启动阶段回调触发后再补发
    private boolean delayForeground = StartupAbHelper.getAb("ab_delay_start_foreground_6370", false);
    /**
     * Stays true until it is released or the app goes to the background; while it is true and
     * delayForeground is on, the internal listener drops front events.
     */
    private boolean pendingForeground = true;

    /**
     * Holds a single listener, so a new one replaces the previous one; dispatchState calls it
     * before the list.
     */
    public static void setStateListener(AppStateListener listener) { staticStateListener = listener; }
    /**
     * There is no duplicate check, so adding the same listener twice makes it fire twice per
     * event.
     */
    public static void addStateListener(AppStateListener listener) { listeners.add(listener); }
    public static boolean isInitialized() { return instance != null; }

    private static final CopyOnWriteArrayList<AppStateListener> listeners = new CopyOnWriteArrayList<>();
    private static AppStateListener stateListener;
    private static AppStateListener staticStateListener;

    private ActivityLifecycleManager() {
        // Only this listener sends the MessageCenter messages, and only it is affected by the
        // delayed-front logic; dispatchState never calls it.
        stateListener = new AppStateListener() {
            @Override
            public void onAppStart() {
                Logger2.info("Pdd.ActivityLifecycleManager", "App start");
                Message2 message = new Message2();
                message.name = "app_first_activity_start_4750";
                MessageCenter.getInstance().send(message);
            }

            @Override
            public void onAppBackground() {
                // Going to the background clears the hold, so a later front message is sent
                // directly. Example: front is held at launch, the user leaves before the stage
                // callback and back is sent, returning sends front, and the stage callback then
                // sends nothing.
                if (delayForeground) {
                    pendingForeground = false;
                }

                Logger2.info("Pdd.ActivityLifecycleManager", "Go to background");
                Message2 message = new Message2();
                message.name = "app_go_to_back_4750";
                message.put("foreground_state_change_timestamp", TimeStamp.getRealLocalTimeV2());
                MessageCenter.getInstance().send(message, true);
            }

            @Override
            public void onAppExit() {
                Logger2.info("Pdd.ActivityLifecycleManager", "App exit");
                Message2 message = new Message2();
                message.name = "app_last_activity_exit_4750";
                MessageCenter.getInstance().send(message);
            }

            @Override
            public void onAppFront() {
                // 延后上报开启且尚未放行时跳过，由 releasePendingForeground 补发
                if (delayForeground && pendingForeground) {
                    return;
                }

                Logger2.info("Pdd.ActivityLifecycleManager", "Go to front");
                Message2 message = new Message2();
                message.name = "app_go_to_front_4750";
                message.put("foreground_state_change_timestamp", TimeStamp.getRealLocalTimeV2());
                MessageCenter.getInstance().send(message, true);
            }
        };

        // Runs after stateListener is set and after the field initializers, so delayForeground
        // already holds the AB value here.
        initDelayForeground();
    }

    public static ActivityLifecycleManager getInstance() {
        if (instance == null) {
            synchronized (ActivityLifecycleManager.class) {
                if (instance == null) {
                    instance = new ActivityLifecycleManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Logger2.info("Pdd.ActivityLifecycleManager", "onActivityCreated=%s", activity);
        // The post-increment compares the old value, so only the first created activity triggers
        // start.
        if (createdCount++ == 0) {
            AppStateListener listener = stateListener;
            if (listener != null) {
                listener.onAppStart();
            }
            dispatchState(1);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // App-level counting runs before the container manager sees the same event.
        onAppActivityStarted(activity);
        containerManager.onContainerStarted(activity);
    }

    private void onAppActivityStarted(Activity activity) {
        Logger2.info("Pdd.ActivityLifecycleManager", "onAppActivityStarted=%s,c=%d", activity,
                Integer.valueOf(activityCount));
        if (activityCount++ == 0) {
            inForeground = true;
            AppStateListener listener = stateListener;
            if (listener != null) {
                listener.onAppFront();
            }
            dispatchState(3);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        onAppActivityStopped(activity);
        containerManager.onContainerStopped(activity);
    }

    private void onAppActivityStopped(Activity activity) {
        Logger2.info("Pdd.ActivityLifecycleManager", "onAppActivityStopped=%s,c=%d", activity,
                Integer.valueOf(activityCount));
        int count = activityCount;
        // A stop without a counted start is reported and ignored, which keeps the count from going
        // below 0 and skips a false background event.
        if (count <= 0) {
            PopupLifecycleManager.reportFrontChangeCount(activity, count);
            Logger2.info("Pdd.ActivityLifecycleManager",
                    "onAppActivityStopped.frontChangeCount=0,onStart lifecycle  don't exec app background");
            return;
        }
        if ((activityCount = count - 1) == 0) {
            inForeground = false;
            AppStateListener listener = stateListener;
            if (listener != null) {
                listener.onAppBackground();
            }
            dispatchState(2);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The pre-decrement means exit fires when the last counted activity is destroyed.
        if (--createdCount == 0) {
            AppStateListener listener = stateListener;
            if (listener != null) {
                listener.onAppExit();
            }
            dispatchState(4);
        }
    }

    public boolean isAppInBackground() {
        // Outside the main process with DebugGuard on, the call is reported with a stack trace but
        // still answered.
        if (DebugGuard.isEnabled() && !ProcessState.isMainProcess()) {
            Throwable trace = new Throwable("use AppLifecycleManager not in main");
            Logger2.info("Pdd.ActivityLifecycleManager", "trace  is ", trace);
            PopupLifecycleManager.reportCrash(trace);
        }
        // Returns true before any activity has started, because inForeground starts false.
        return !inForeground;
    }

    // 1: start, 2: background, 3: front, 4: exit
    private void dispatchState(int state) {
        // The static listener gets each event before the list; the internal stateListener is not
        // called here.
        AppStateListener listener = staticStateListener;
        if (listener != null) {
            if (state == 1) {
                listener.onAppStart();
            } else if (state == 2) {
                listener.onAppBackground();
            } else if (state == 3) {
                listener.onAppFront();
            } else if (state == 4) {
                listener.onAppExit();
            }
        }
        CopyOnWriteArrayList<AppStateListener> list = listeners;
        // CopyOnWriteArrayList iteration works on a snapshot, so listeners added or removed during
        // a callback take effect from the next event.
        if (list != null && !list.isEmpty()) {
            for (AppStateListener l : listeners) {
                if (state == 1) {
                    l.onAppStart();
                } else if (state == 2) {
                    l.onAppBackground();
                } else if (state == 3) {
                    l.onAppFront();
                } else if (state == 4) {
                    l.onAppExit();
                }
            }
        }
    }

    public void addContainerListener(ContainerStateListener listener) {
        containerManager.addListener(listener);
    }

    private void initDelayForeground() {
        if (delayForeground) {
            // Registered only when the flag is on; otherwise pendingForeground is never released,
            // but it is also never checked.
            StartupStageMonitor.registerStageListener(new StartupStageListener() {
                @Override
                public void onStart(boolean value) {
                    // The stage's boolean is ignored, and the release is posted through
                    // ThreadPool.uiTask instead of running on the caller's thread.
                    ThreadPool.getInstance().uiTask(ThreadBiz.PddUI, "AppLifecycleManager#delayForeground",
                            () -> onStageReady());
                }

                private void onStageReady() {
                    releasePendingForeground();
                }
            });
        }
    }

    private void releasePendingForeground() {
        // The held front goes only to the internal listener, because dispatchState has already
        // delivered it to the others. If the app is not in the foreground at release, nothing is
        // sent.
        if (pendingForeground) {
            pendingForeground = false;
            if (inForeground) {
                AppStateListener listener = stateListener;
                if (listener != null) {
                    listener.onAppFront();
                }
            }
        }
    }

    @Override
    public String getName() {
        return "AppLifecycleManager";
    }

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
}
