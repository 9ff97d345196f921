package com.valdanor.pinduoduo.volantis.kenithelper.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Waits until the app has no visible activity, then asks to kill the processes once.
 */
public class KenitProcessKiller {

    public static class KillTask implements Application.ActivityLifecycleCallbacks {
        private final Application application;
        private final KillListener listener;

        public KillTask(Context context, KillListener listener) {
            this.application = (Application) context.getApplicationContext();
            this.listener = listener;
            if (isBackground()) {
                listener.onKill();
            } else {
                application.registerActivityLifecycleCallbacks(this);
            }
        }

        private static boolean isBackground() {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            return info.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (isBackground()) {
                application.unregisterActivityLifecycleCallbacks(this);
                listener.onKill();
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        public interface KillListener {
            void onKill();
        }
    }
}
