/*
 * Tracks whether the app is in the foreground by counting started activities. The move from zero
 * to one started activity posts onVisibleChange(true) to each non-null listener through the main
 * handler. The move back to zero calls onVisibleChange(false) on each listener directly, on the
 * calling thread. The listener list is passed in by the creator and read through SafeCollections
 * on every transition.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;

import java.util.Iterator;
import java.util.List;

/**
 * 前后台状态回调
 */
class AppStateCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Activities started and not yet stopped; e.g. A starts (1), B starts (2), A stops (1) fires
     * nothing, then B stops (0) reports background.
     */
    private int startedCount = 0;
    private ResourceSupplier resourceSupplier;
    private final List<AppTools.AppStateListener> listeners;

    AppStateCallbacks(List<AppTools.AppStateListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        // Only the transition from zero to one counts as coming to the foreground; later starts
        // only raise the count.
        if (startedCount != 1) {
            return;
        }
        // 已经到前台
        if (resourceSupplier == null) {
            // Looked up on the first foreground transition and reused for every later one.
            resourceSupplier = Foundation.instance().resourceSupplier();
        }
        Iterator iterator = SafeCollections.iterator(listeners);
        while (iterator.hasNext()) {
            AppTools.AppStateListener listener = (AppTools.AppStateListener) iterator.next();
            if (listener != null) {
                // The true notification is queued on the main handler, while false is delivered
                // synchronously, so a false can run before a true that is still queued.
                resourceSupplier.main().post(() -> notifyVisible(listener));
            }
        }
    }

    private static void notifyVisible(AppTools.AppStateListener listener) {
        listener.onVisibleChange(true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        // Only the drop to zero reports background.
        if (startedCount != 0) {
            return;
        }
        Iterator iterator = SafeCollections.iterator(listeners);
        while (iterator.hasNext()) {
            AppTools.AppStateListener listener = (AppTools.AppStateListener) iterator.next();
            if (listener != null) {
                listener.onVisibleChange(false);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Current number of started activities; 0 means none is started.
     */
    int getStartedCount() {
        return startedCount;
    }
}
