package com.valdanor.pinduoduo.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Whether an activity, or the activity behind a context, can still be used for UI.
 */
public class ActivityUtils {
    public static boolean isValid(Activity activity) {
        return !ActivityTracker.isActivityDead(activity);
    }

    /**
     * A context with no activity behind it (the application) is valid while not null.
     */
    public static boolean isContextValid(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return isValid((Activity) current);
            }
            current = ((ContextWrapper) current).getBaseContext();
        }
        return context != null;
    }
}
