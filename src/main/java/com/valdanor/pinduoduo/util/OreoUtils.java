/*
 * Reflection helpers around hidden ActivityInfo checks and the private Activity field
 * mActivityInfo, used to detect translucent or floating activities and fixed orientations and to
 * clear such an orientation. Each helper catches its failures, logs them, and falls back to false
 * or does nothing, so a missing hidden member never reaches the caller.
 */
package com.valdanor.pinduoduo.util;

import android.app.Activity;
import android.app.Application;
import android.app.PddActivityThread;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;

import com.valdanor.core.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class OreoUtils {

    public static boolean isTranslucentOrFloating(Activity activity) {
        boolean isTranslucentOrFloating = false;
        try {
            // Reads the internal Window styleable index array and resolves those attributes
            // against the activity's theme; the resulting TypedArray is what the hidden static
            // check takes.
            int[] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable").getField("Window").get(null);
            TypedArray typedArray = activity.obtainStyledAttributes(styleableRes);
            try {
                Method method = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
                method.setAccessible(true);
                isTranslucentOrFloating = ((Boolean) method.invoke(null, typedArray)).booleanValue();
            } finally {
                // Recycled in finally so the TypedArray is released even when the reflective call
                // throws.
                typedArray.recycle();
            }
        } catch (Throwable throwable) {
            Logger.i("OreoUtils", "isTranslucentOrFloating: " + throwable);
        }
        return isTranslucentOrFloating;
    }

    public static boolean isFixOrientation(int orientation) {
        boolean isFixedOrientation = false;
        try {
            Method method = ActivityInfo.class.getMethod("isFixedOrientation", Integer.TYPE);
            method.setAccessible(true);
            isFixedOrientation = ((Boolean) method.invoke(null, Integer.valueOf(orientation))).booleanValue();
        } catch (Throwable throwable) {
            Logger.i("OreoUtils", "isFixOrientation: " + throwable);
        }
        return isFixedOrientation;
    }

    // Resets a fixed screen orientation of the activity to unspecified.
    public static void changeOrientation(Activity activity) {
        try {
            Field mActivityInfoFiled = Activity.class.getDeclaredField("mActivityInfo");
            mActivityInfoFiled.setAccessible(true);
            ActivityInfo activityInfo = (ActivityInfo) mActivityInfoFiled.get(activity);
            // The ActivityInfo object held by this activity is changed in place; only orientations
            // the hidden check reports as fixed are replaced.
            if (isFixOrientation(activityInfo.screenOrientation)) {
                activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
        } catch (Exception e) {
            Logger.i("OreoUtils", "changeOrientation " + e);
        }
    }

    public static boolean isOreoTargetCompat() {
        Application application = PddActivityThread.currentApplication();
        if (application == null) {
            return false;
        }
        // True only when running on exactly API level 26 while the app targets a higher level: SDK
        // 26 with target 27 gives true, SDK 27 with any target gives false.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O && application.getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.O;
    }
}
