/*
 * A single shared instance passes each activity lifecycle event on to every registered callback,
 * in the order they were registered. Each event method first skips activities whose class name is
 * in the ignore set. It then copies the callback list under its lock and wraps each callback call
 * in a begin/end trace pair, named from that callback's prefix. Finally it reports the elapsed
 * time of the whole pass to the trace listener. Trace and timing reports go to one volatile
 * listener and are dropped while it is null.
 */
package com.valdanor.pinduoduo.activity_lifecycle;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class ActivityLifecycleDispatcher extends ActivityCallbackBase {

    /**
     * Callbacks run in the order they were added, and additions and copies are guarded by this
     * list's own monitor. Duplicates are not filtered, so a callback added twice runs twice for
     * each event.
     */
    private final ArrayList<ActivityCallbackBase> callbacks = new ArrayList<>();

    /**
     * Holds fully qualified class names, because they are compared against getClass().getName(). A
     * simple name will not match, and neither will the name of a superclass of the running
     * activity.
     */
    private final HashSet<String> ignoredActivities = new HashSet<>();

    /**
     * Volatile so that a listener set on another thread is seen by the dispatching thread. Each
     * helper reads it once into a local, so a reset to null between the check and the call cannot
     * cause a NullPointerException.
     */
    private volatile ActivityTraceListener listener;

    /**
     * The holder class is initialized only on first use, and JVM class initialization guarantees
     * the instance is created once.
     */
    public static final ActivityLifecycleDispatcher getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void addCallback(ActivityCallbackBase callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    /**
     * Dispatch loops iterate over this copy, so a callback added during a dispatch, even from
     * inside a callback, causes no ConcurrentModificationException. Such a callback first receives
     * the next event.
     */
    private ArrayList<ActivityCallbackBase> snapshotCallbacks() {
        synchronized (callbacks) {
            return new ArrayList<>(callbacks);
        }
    }

    /**
     * Compares the class name by value against every entry. An empty set means no activity is
     * skipped.
     */
    private boolean isIgnored(Activity activity) {
        for (String ignoredActivity : ignoredActivities) {
            if (TextUtils.equals(ignoredActivity, activity.getClass().getName())) {
                // 此界面忽略
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
        super.onActivityPostCreated(activity, savedInstanceState);
        // Returns only after the super call, so below Android 10 the base handler still runs but
        // no registered callback receives this event.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        if (isIgnored(activity)) {
            return;
        }
        // elapsedRealtime is in milliseconds and is not moved by wall-clock changes. The measured
        // span covers building the tag, copying the list, every callback and the listener's trace
        // calls.
        long begin = SystemClock.elapsedRealtime();
        String tag = buildActivityTag(activity, "onActivityPostCreated");
        ArrayList<ActivityCallbackBase> list = snapshotCallbacks();
        // Iterates through the defensive iterator helper rather than through the list's own
        // iterator.
        Iterator iterator = SafeCollections.iterator(list);
        while (iterator.hasNext()) {
            ActivityCallbackBase callback = (ActivityCallbackBase) iterator.next();
            String traceTag = buildTraceName(callback, tag);
            // If a callback throws, its endTrace and the final recordTiming are skipped, and the
            // exception propagates to the caller with this trace left open.
            beginTrace(traceTag);
            callback.onActivityPostCreated(activity, savedInstanceState);
            endTrace(traceTag);
        }
        long end = SystemClock.elapsedRealtime();
        recordTiming(activity, "onActivityPostCreated", begin, end);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (isIgnored(activity)) {
            return;
        }
        // Same sequence as the post-created event, without the API-level gate or the super call.
        long begin = SystemClock.elapsedRealtime();
        String tag = buildActivityTag(activity, "onActivityCreated");
        ArrayList<ActivityCallbackBase> list = snapshotCallbacks();
        Iterator iterator = SafeCollections.iterator(list);
        while (iterator.hasNext()) {
            ActivityCallbackBase callback = (ActivityCallbackBase) iterator.next();
            String traceTag = buildTraceName(callback, tag);
            beginTrace(traceTag);
            callback.onActivityCreated(activity, savedInstanceState);
            endTrace(traceTag);
        }
        long end = SystemClock.elapsedRealtime();
        recordTiming(activity, "onActivityCreated", begin, end);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (isIgnored(activity)) {
            return;
        }
        long begin = SystemClock.elapsedRealtime();
        String tag = buildActivityTag(activity, "onActivityStarted");
        ArrayList<ActivityCallbackBase> list = snapshotCallbacks();
        Iterator iterator = SafeCollections.iterator(list);
        while (iterator.hasNext()) {
            ActivityCallbackBase callback = (ActivityCallbackBase) iterator.next();
            String traceTag = buildTraceName(callback, tag);
            beginTrace(traceTag);
            callback.onActivityStarted(activity);
            endTrace(traceTag);
        }
        long end = SystemClock.elapsedRealtime();
        recordTiming(activity, "onActivityStarted", begin, end);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isIgnored(activity)) {
            return;
        }
        long begin = SystemClock.elapsedRealtime();
        String tag = buildActivityTag(activity, "onActivityResumed");
        ArrayList<ActivityCallbackBase> list = snapshotCallbacks();
        Iterator iterator = SafeCollections.iterator(list);
        while (iterator.hasNext()) {
            ActivityCallbackBase callback = (ActivityCallbackBase) iterator.next();
            String traceTag = buildTraceName(callback, tag);
            beginTrace(traceTag);
            callback.onActivityResumed(activity);
            endTrace(traceTag);
        }
        long end = SystemClock.elapsedRealtime();
        recordTiming(activity, "onActivityResumed", begin, end);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isIgnored(activity)) {
            return;
        }
        long begin = SystemClock.elapsedRealtime();
        String tag = buildActivityTag(activity, "onActivityPaused");
        ArrayList<ActivityCallbackBase> list = snapshotCallbacks();
        Iterator iterator = SafeCollections.iterator(list);
        while (iterator.hasNext()) {
            ActivityCallbackBase callback = (ActivityCallbackBase) iterator.next();
            String traceTag = buildTraceName(callback, tag);
            beginTrace(traceTag);
            callback.onActivityPaused(activity);
            endTrace(traceTag);
        }
        long end = SystemClock.elapsedRealtime();
        recordTiming(activity, "onActivityPaused", begin, end);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (isIgnored(activity)) {
            return;
        }
        long begin = SystemClock.elapsedRealtime();
        String tag = buildActivityTag(activity, "onActivityStopped");
        ArrayList<ActivityCallbackBase> list = snapshotCallbacks();
        Iterator iterator = SafeCollections.iterator(list);
        while (iterator.hasNext()) {
            ActivityCallbackBase callback = (ActivityCallbackBase) iterator.next();
            String traceTag = buildTraceName(callback, tag);
            beginTrace(traceTag);
            callback.onActivityStopped(activity);
            endTrace(traceTag);
        }
        long end = SystemClock.elapsedRealtime();
        recordTiming(activity, "onActivityStopped", begin, end);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (isIgnored(activity)) {
            return;
        }
        long begin = SystemClock.elapsedRealtime();
        String tag = buildActivityTag(activity, "onActivitySaveInstanceState");
        ArrayList<ActivityCallbackBase> list = snapshotCallbacks();
        Iterator iterator = SafeCollections.iterator(list);
        while (iterator.hasNext()) {
            ActivityCallbackBase callback = (ActivityCallbackBase) iterator.next();
            String traceTag = buildTraceName(callback, tag);
            beginTrace(traceTag);
            callback.onActivitySaveInstanceState(activity, outState);
            endTrace(traceTag);
        }
        long end = SystemClock.elapsedRealtime();
        recordTiming(activity, "onActivitySaveInstanceState", begin, end);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (isIgnored(activity)) {
            return;
        }
        long begin = SystemClock.elapsedRealtime();
        String tag = buildActivityTag(activity, "onActivityDestroyed");
        ArrayList<ActivityCallbackBase> list = snapshotCallbacks();
        Iterator iterator = SafeCollections.iterator(list);
        while (iterator.hasNext()) {
            ActivityCallbackBase callback = (ActivityCallbackBase) iterator.next();
            String traceTag = buildTraceName(callback, tag);
            beginTrace(traceTag);
            callback.onActivityDestroyed(activity);
            endTrace(traceTag);
        }
        long end = SystemClock.elapsedRealtime();
        recordTiming(activity, "onActivityDestroyed", begin, end);
    }

    private void beginTrace(String name) {
        ActivityTraceListener temp = this.listener;
        if (temp != null) {
            temp.onTraceStart(name);
        }
    }

    private void endTrace(String name) {
        ActivityTraceListener temp = this.listener;
        if (temp != null) {
            temp.onTraceEnd(name);
        }
    }

    /**
     * start and end are elapsedRealtime milliseconds. The listener receives the bare event name,
     * not a trace tag.
     */
    private void recordTiming(Activity activity, String method, long start, long end) {
        ActivityTraceListener temp = this.listener;
        if (temp != null) {
            temp.recordTiming(activity, method, start, end);
        }
    }

    /**
     * Appends the activity tag directly to the prefix. For example, prefix "Push" on
     * MainActivity's resume gives "Push_MainActivity_onActivityResumed".
     */
    private String buildTraceName(ActivityCallbackBase callback, String method) {
        return callback.getTagPrefix() + method;
    }

    /**
     * Uses the simple class name, so activities with the same simple name in different packages
     * produce identical tags.
     */
    private String buildActivityTag(Activity activity, String method) {
        return "_" + activity.getClass().getSimpleName() + "_" + method;
    }

    /**
     * An empty prefix means a trace name built for this object is just the activity tag.
     */
    @Override
    public String getTagPrefix() {
        return "";
    }

    /**
     * INSTANCE is built when this nested class is first touched, and only getInstance touches it.
     */
    private static class SingletonHolder {
        private static final ActivityLifecycleDispatcher INSTANCE = new ActivityLifecycleDispatcher();
    }
}
