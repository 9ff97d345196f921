/*
 * Tracks the app's activities and passes every activity lifecycle callback on to each registered
 * AppLifecycleListener. The singleton registers itself with ActivityLifecycleDispatcher when first
 * built. It holds weak references to the current activity, the foreground activity and every
 * created activity, so it never keeps any of them alive. A count of started, non-transparent
 * activities answers isForeground. Container state changes from ContainerRegistry are forwarded
 * separately as app foreground and background events. Each dispatch walks a snapshot of the
 * listener list taken under its lock, so a listener added during a callback only sees later
 * events.
 */
package com.valdanor.pinduoduo.lifecycle;

import android.app.Activity;
import android.os.Bundle;

import com.melvetor.android.common.interfaces.ConfigMarker;
import com.melvetor.android.common.interfaces.ListenerMarker;
import com.melvetor.android.common.lifecycle.ContainerStateListener;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.activity_lifecycle.ActivityCallbackBase;
import com.valdanor.pinduoduo.activity_lifecycle.ActivityLifecycleDispatcher;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.container.ContainerRegistry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class LifecycleManager extends ActivityCallbackBase {
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a half-built
     * instance to another thread.
     */
    private static volatile LifecycleManager instance = null;
    /**
     * Wrapped in a synchronized list so addListener can run on any thread; dispatch never iterates
     * it directly but uses the copy from getListenerArray.
     */
    private final List<AppLifecycleListener> listeners;
    /**
     * Set on create and on resume, and cleared only when that same activity is destroyed; being
     * null is what marks the next created activity as the first one.
     */
    private WeakReference<Activity> currentActivity;
    /**
     * Follows currentActivity except that ConfigMarker activities and any class whose simple name
     * is MainFrameActivity are never recorded here.
     */
    private WeakReference<Activity> foregroundActivity;
    /**
     * Holds one weak reference per created activity; onActivityDestroyed removes the entry whose
     * referent is the destroyed activity.
     */
    private List<WeakReference<Activity>> activityRefs = new ArrayList<>();

    /**
     * Incremented on start and decremented on stop for every activity that is not a
     * ListenerMarker. For example, A starts (1), B starts over it (2) and A stops (1), so the app
     * still counts as foreground.
     */
    private int startedCount = 0;

    private LifecycleManager() {
        listeners = Collections.synchronizedList(new ArrayList<>());
        currentActivity = new WeakReference<>(null);
        foregroundActivity = new WeakReference<>(null);
        // Subscribing here means lifecycle events are only seen after the first getInstance call;
        // activities created earlier are not in activityRefs.
        ActivityLifecycleDispatcher.getInstance().addCallback(this);
        Logger2.info("LifecycleManager", "use new app foreground rule");
        // Container events go straight to onAppBackground and onAppForeground and do not read or
        // change startedCount.
        ContainerRegistry.register(new ContainerStateListener() {
            @Override
            public void onContainerBackground() {
                Object[] os = getListenerArray();
                if (os != null) {
                    for (Object o : os) {
                        ((AppLifecycleListener) o).onAppBackground();
                    }
                }
            }

            @Override
            public void onContainerForeground() {
                Object[] os = getListenerArray();
                if (os != null) {
                    for (Object o : os) {
                        ((AppLifecycleListener) o).onAppForeground();
                    }
                }
            }
        });
    }

    /**
     * Double-checked locking: the unlocked check skips the lock once the instance exists, and the
     * second check inside the lock stops two racing threads from both constructing it.
     */
    public static LifecycleManager getInstance() {
        if (instance == null) {
            synchronized (LifecycleManager.class) {
                if (instance == null) {
                    instance = new LifecycleManager();
                }
            }
        }
        return instance;
    }

    public boolean isForeground() {
        return startedCount != 0;
    }

    public void addListener(AppLifecycleListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Read before currentActivity is overwritten. It is also true after the top activity was
        // destroyed: A created, B created, B destroyed, C created fires onFirstActivityCreated
        // again.
        boolean noActivityBeforeCreate = (currentActivity.get() == null);
        currentActivity = new WeakReference<>(activity);
        if (!(activity instanceof ConfigMarker)
                && !SafeCollections.equals(activity.getClass().getSimpleName(), "MainFrameActivity"))
            foregroundActivity = new WeakReference<>(activity);
        activityRefs.add(new WeakReference<>(activity));
        Object[] os = getListenerArray();
        if (os != null) {
            // Listeners always hear onFirstActivityCreated, then onActivityCreated, then
            // onTopActivityChanged, each as a full pass over the snapshot.
            if (noActivityBeforeCreate) {
                for (Object o : os) {
                    ((AppLifecycleListener) o).onFirstActivityCreated();
                }
            }
            for (Object o : os) {
                ((AppLifecycleListener) o).onActivityCreated(activity, savedInstanceState);
            }
            for (Object o : os) {
                ((AppLifecycleListener) o).onTopActivityChanged(activity);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Transparent activities leave the count alone, so starting one over a stopped app does
        // not make isForeground true.
        if (!isTransparentActivity(activity))
            ++startedCount;

        if (!(activity instanceof ConfigMarker)
                && !SafeCollections.equals(activity.getClass().getSimpleName(), "MainFrameActivity"))
            foregroundActivity = new WeakReference<>(activity);

        Object[] os = getListenerArray();
        if (os != null) {
            for (Object o : os) {
                ((AppLifecycleListener) o).onActivityStarted(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // A reference comparison, so resuming the activity that was just created does not repeat
        // the onTopActivityChanged already sent from onActivityCreated.
        boolean isPageChanged = (currentActivity.get() != activity);
        currentActivity = new WeakReference<>(activity);
        if (!(activity instanceof ConfigMarker)
                && !SafeCollections.equals(activity.getClass().getSimpleName(), "MainFrameActivity"))
            foregroundActivity = new WeakReference<>(activity);
        Object[] os = getListenerArray();
        if (os != null) {
            for (Object o : os) {
                ((AppLifecycleListener) o).onActivityResumed(activity);
            }
            if (isPageChanged) {
                for (Object o : os) {
                    ((AppLifecycleListener) o).onTopActivityChanged(activity);
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Object[] os = getListenerArray();
        if (os != null) {
            for (Object o : os) {
                ((AppLifecycleListener) o).onActivityPaused(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Uses the same ListenerMarker test as onActivityStarted, so increments and decrements
        // stay paired for each activity.
        if (!isTransparentActivity(activity))
            --startedCount;

        Object[] os = getListenerArray();
        if (os != null) {
            for (Object o : os) {
                ((AppLifecycleListener) o).onActivityStopped(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity,
                                            Bundle bundle) {
        Object[] os = getListenerArray();
        if (os != null) {
            for (Object o : os) {
                ((AppLifecycleListener) o).onActivitySaveInstanceState(activity, bundle);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Captured before currentActivity is cleared, because the onTopActivityDestroyed decision
        // below needs the old value.
        boolean isTopPageDestroyed = (currentActivity.get() == activity);
        if (isTopPageDestroyed) {
            currentActivity = new WeakReference<>(null);
        }
        if (foregroundActivity.get() == activity) {
            foregroundActivity = new WeakReference<>(null);
        }
        Iterator<WeakReference<Activity>> iterator = SafeCollections.iterator(activityRefs);
        // Stops at the first match and breaks right after removing it, so the iterator is never
        // advanced after the list has changed.
        while (iterator.hasNext()) {
            WeakReference<Activity> activityRef = iterator.next();
            if (activityRef.get() == activity) {
                activityRefs.remove(activityRef);
                break;
            }
        }
        Object[] os = getListenerArray();
        if (os != null) {
            for (Object o : os) {
                ((AppLifecycleListener) o).onActivityDestroyed(activity);
            }

            if (isTopPageDestroyed) {
                for (Object o : os) {
                    ((AppLifecycleListener) o).onTopActivityDestroyed();
                }
            }
        }

    }

    /**
     * Returns null rather than an empty array when there are no listeners, which is why every
     * caller null-checks before looping.
     */
    private Object[] getListenerArray() {
        synchronized (listeners) {
            return SafeCollections.size(listeners) > 0 ? listeners.toArray() : null;
        }
    }

    /**
     * Activities marked with ListenerMarker are treated as transparent and do not count toward
     * foreground state.
     */
    private boolean isTransparentActivity(Activity activity) {
        if (activity instanceof ListenerMarker)
            return true;
        return false;
    }

    @Override
    public String getName() {
        return "LifecycleManager";
    }
}
