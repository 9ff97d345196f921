package com.melvetor.android.common.build;

import android.app.PddActivityThread;
import android.content.Context;

/**
 * Values of the installed app that the build sets in its manifest.
 */
public class AppBuildInfo {
    public static final int targetSdkVersion = readTargetSdkVersion();

    private static int readTargetSdkVersion() {
        Context context = PddActivityThread.getApplication();
        return context != null ? context.getApplicationInfo().targetSdkVersion : AppBuildConfig.compileSdk;
    }
}
