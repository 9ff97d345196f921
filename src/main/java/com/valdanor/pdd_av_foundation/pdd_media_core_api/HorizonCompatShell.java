/*
 * Creates a fresh HorizonCompatImpl from the class registered in ImplRegistry on each call,
 * without caching, and returns null when none can be made.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.util.Log;

/**
 * 用来判断横屏&平板模式
 */
public class HorizonCompatShell {
    public static HorizonCompatImpl createHorizonCompat() {
        if (ImplRegistry.horizonCompatImpl != null) {
            try {
                return (HorizonCompatImpl) ImplRegistry.horizonCompatImpl.newInstance();
            } catch (Exception e) {
                PddLogger.getInstance().logFormat("HorizonCompatShell", "newInstance exception: %s", Log.getStackTraceString(e));
            }
        }
        // Reached both when no class is registered and when instantiation threw.
        PddLogger.getInstance().logWarn("HorizonCompatShell", "sHorizonCompatCls is null");
        return null;
    }

}
