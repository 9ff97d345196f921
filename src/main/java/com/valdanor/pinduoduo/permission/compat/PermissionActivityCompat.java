package com.valdanor.pinduoduo.permission.compat;

import android.app.Activity;

/**
 * Closes the transparent activity that hosts a permission request once the request is done.
 */
public class PermissionActivityCompat {
    public static void dismiss(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
