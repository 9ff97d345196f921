/*
 * Second visibility counter fed by ActivityLifecycleManager's start and stop events, ignoring
 * activities that implement ListenerMarker. It notifies ContainerStateListeners with foreground
 * when the count goes from 0 to 1 and with background when a stop brings it back to 0.
 * inForeground keeps each transition from being reported twice.
 */
package com.melvetor.android.common.lifecycle;

import android.app.Activity;

import com.melvetor.android.common.interfaces.ListenerMarker;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.util.PopupLifecycleManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContainerLifecycleManager {

    private int activityCount = 0;
    private final List<ContainerStateListener> listeners = new ArrayList<>();
    private boolean ignoreEvents = false;
    private boolean pendingFirstStart = true;
    private boolean inForeground = false;

    public ContainerLifecycleManager() {
    }

    public void onContainerStarted(Activity activity) {
        // Ignored activities neither increment nor decrement the count, so they can never cause a
        // transition.
        if (isIgnoredActivity(activity)) {
            return;
        }

        final int size = activityCount++;
        if (size == 0 && !inForeground) {
            inForeground = true;
            dispatchState(3);
        }
    }

    private void dispatchState(int state) {
        // Only states 2 and 3 reach listeners; null entries are skipped and any other state does
        // nothing.
        if (listeners.isEmpty()) {
            Logger2.info("ContainerLifecycleManager", "callback is empty ");
            return;
        }

        Iterator iterator = SafeCollections.iterator(listeners);
        while (iterator.hasNext()) {
            ContainerStateListener l = (ContainerStateListener) iterator.next();
            if (l == null) {
                continue;
            }

            if (state == 2) {
                Logger2.info("ContainerLifecycleManager", "Go to back");
                l.onContainerBackground();
            } else if (state == 3) {
                Logger2.info("ContainerLifecycleManager", "Go to font");
                l.onContainerForeground();
            }
        }
    }

    public void onContainerStopped(Activity activity) {
        if (isIgnoredActivity(activity)) {
            return;
        }

        // A stop with no counted start is reported and dropped, so the count never goes negative.
        if (activityCount <= 0) {
            PopupLifecycleManager.reportFrontChangeCount(activity, activityCount);
            Logger2.info("ContainerLifecycleManager",
                    "onAppActivityStopped.frontChangeCount=0,onStart lifecycle  don't exec app background");
            return;
        }

        final int size = --activityCount;
        if (size == 0 && inForeground) {
            inForeground = false;
            dispatchState(2);
        }
    }

    private boolean isIgnoredActivity(Activity activity) {
        return activity instanceof ListenerMarker;
    }

    /**
     * Nulls are dropped but duplicates are kept, so a listener added twice is called twice.
     */
    void addListener(ContainerStateListener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
    }
}
