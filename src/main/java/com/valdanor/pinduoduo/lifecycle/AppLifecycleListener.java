package com.valdanor.pinduoduo.lifecycle;

import android.app.Activity;
import android.os.Bundle;

/**
 * Events LifecycleManager passes on; each defaults to nothing.
 */
public interface AppLifecycleListener {
    default void onAppForeground() {
    }

    default void onAppBackground() {
    }

    default void onFirstActivityCreated() {
    }

    default void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    default void onTopActivityChanged(Activity activity) {
    }

    default void onActivityStarted(Activity activity) {
    }

    default void onActivityResumed(Activity activity) {
    }

    default void onActivityPaused(Activity activity) {
    }

    default void onActivityStopped(Activity activity) {
    }

    default void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    default void onActivityDestroyed(Activity activity) {
    }

    default void onTopActivityDestroyed() {
    }
}
