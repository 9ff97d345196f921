/*
 * Decides whether the app is in the foreground and delivers that answer to a callback, either
 * locally or through a call aimed at the process named AppBuildConfig.processName.
 * isAppInForeground starts from the lifecycle manager's background flag and consults AppUtils when
 * the top activity from ActivityTracker is the main frame. requestForegroundStateWithMode answers
 * false without any cross-process call when that process is not running. Otherwise it passes
 * ForegroundStateInvoker.class and a result callback into a call chain; the invoker computes
 * isAppInForeground and hands the result to the callback it receives.
 */
package com.valdanor.pinduoduo.util;

import android.app.Activity;
import android.app.PddActivityThread;
import android.content.Context;
import android.text.TextUtils;

import cc.suitalk.ipcinvoker.d_2;
import cc.suitalk.ipcinvoker.g_2;
import cc.suitalk.ipcinvoker.i_2;
import cc.suitalk.ipcinvoker.o;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.lifecycle.ActivityLifecycleManager;
import com.melvetor.android.common.util.ProcessUtil;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.basekit.commonutil.AppUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class ForegroundUtils {

    /**
     * The Boolean argument is ignored; only the callback matters. With a null callback, nothing is
     * computed.
     */
    private static class ForegroundStateInvoker implements d_2 {

        @Override
        public void invoke(Object data, g_2 callback) {
            handleForegroundQuery((Boolean) data, callback);
        }


        public void handleForegroundQuery(Boolean data, g_2<Boolean> callback) {
            if (callback != null) {
                boolean isForeground = ForegroundUtils.isAppInForeground(i_2.a());
                Logger.info("AppOnForegroundUtils", i_2.d() + " isForeground:" + isForeground);
                callback.onCallback(isForeground);
            }
        }

    }

    /**
     * The result starts as the negation of ActivityLifecycleManager.isAppInBackground(). When
     * that negation is false and the top tracked activity's simple name is MainFrameActivity,
     * AppUtils.isAppForeground decides instead. The match is by simple name only, so a class of
     * that name in any package counts.
     */
    public static boolean isAppInForeground(Context mContext) {
        boolean isForeground = !ActivityLifecycleManager.getInstance().isAppInBackground();
        if (!isForeground) {
            Activity activity = ActivityTracker.getInstance().getTopActivity();
            if (activity != null) {
                if (TextUtils.equals("MainFrameActivity", activity.getClass().getSimpleName())) {
                    Logger.info("AppOnForegroundUtils", "hot start time" + ActivityTracker.getInstance().getTopActivity());
                    isForeground = AppUtils.isAppForeground(mContext);
                }
            }
        }

        return isForeground;
    }

    public interface ForegroundCallback {
        void onForegroundResult(boolean isForeground);
    }

    /**
     * The sync flag decides how the local false answer is delivered. With sync true, it is
     * delivered directly on the main thread or posted through uiTask from any other thread. With
     * sync false, it is delivered directly off the main thread or moved to a computeTask when
     * called on it. The local path calls the callback without a null check, so callers must pass
     * one.
     */
    public static void requestForegroundStateWithMode(ForegroundCallback callback, boolean sync) {
        // Main process not running: report background locally instead of asking it over IPC
        if (!ProcessUtil.isProcessRunning(PddActivityThread.getApplication(), AppBuildConfig.processName)) {
            if (sync) {
                if (ThreadPool.isMainThread()) {
                    callback.onForegroundResult(false);
                } else {
                    ThreadPool.getInstance().uiTask(ThreadBiz.PddUI, "AppOnForegroundUtils#getAppOnForegroundStatus", () -> notifyForegroundOnUi(callback));
                }
            } else {
                if (!ThreadPool.isMainThread()) {
                    callback.onForegroundResult(false);
                } else {
                    ThreadPool.getInstance().computeTask(ThreadBiz.PddUI, "AppOnForegroundUtils#getAppOnForegroundStatus", () -> notifyForegroundOnCompute(callback));
                }
            }
            return;
        }

        Logger.info("AppOnForegroundUtils", "ipc to get state");
        // The chain receives the process name, the invoker class, false, Boolean.FALSE, the sync
        // flag and the result callback, in that order; the final a() call completes it.
        o.a(AppBuildConfig.processName)
                .a(ForegroundStateInvoker.class)
                .a(false)
                .b(Boolean.FALSE)
                .a(sync, new g_2<Boolean>() {
                    @Override
                    public void onCallback(Boolean result) {
                        handleResult(result);
                    }

                    public void handleResult(Boolean result) {
                        if (callback != null) {
                            // A null result becomes false before unboxing. For example, a missing
                            // reply reaches the caller as background. A null ForegroundCallback is
                            // skipped on this path.
                            result = result == null ? false : result;
                            Logger.info("AppOnForegroundUtils", "ipc get state %b ", result);
                            callback.onForegroundResult(NullUnboxGuard.booleanValue(result));
                        }
                    }
                })
                .a();

    }
    
    /**
     * Both helpers report false; they are the bodies of the tasks posted above.
     */
    private static void notifyForegroundOnUi(ForegroundCallback callback) {
        callback.onForegroundResult(false);
    }

    private static void notifyForegroundOnCompute(ForegroundCallback callback) {
        callback.onForegroundResult(false);
    }

    /**
     * Always uses sync mode.
     */
    public static void requestForegroundState(ForegroundCallback callback) {
        requestForegroundStateWithMode(callback, true);
    }

}
