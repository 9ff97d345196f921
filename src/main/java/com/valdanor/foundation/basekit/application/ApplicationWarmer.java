package com.valdanor.foundation.basekit.application;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.Intent;

import com.valdanor.pinduoduo.log.Logger2;

/**
 * Loads and initialises the launcher activity's class off the main thread, so that the first
 * screen does not pay for it.
 */
public class ApplicationWarmer {

    public static void warmUp() {
        Application application = PddActivityThread.getApplication();
        if (application == null) {
            return;
        }
        try {
            Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
            if (launch != null && launch.getComponent() != null) {
                Class.forName(launch.getComponent().getClassName(), true, application.getClassLoader());
            }
        } catch (Throwable t) {
            Logger2.info("StartupComponent.Warmer", "warm up launcher failed: %s", t);
        }
    }
}
