package com.valdanor.pinduoduo.activity_lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity lifecycle callbacks with a name, which ActivityLifecycleDispatcher puts in front of its
 * trace names.
 */
public abstract class ActivityCallbackBase implements Application.ActivityLifecycleCallbacks {

    public String getName() {
        return getClass().getSimpleName();
    }

    public String getTagPrefix() {
        return getName();
    }

    /**
     * Declared here so that it can be called on every API level; the platform delivers it from
     * API 29.
     */
    @Override
    public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
    }
}
