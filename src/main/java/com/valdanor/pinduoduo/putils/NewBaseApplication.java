/*
 * Provides static access to a context and application that other code assigns into the public
 * fields; while a field is still null, the getter falls back to
 * PddActivityThread.getApplication().
 */
package com.valdanor.pinduoduo.putils;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.Context;

public class NewBaseApplication {
    public static Context context;

    public static Application application;

    /**
     * The fallback returns the Application, which is itself a Context.
     */
    public static Context getContext() {
        if (context == null) {
            return PddActivityThread.getApplication();
        } else {
            return context;
        }
    }

    public static Application getApplication() {
        if (application == null) {
            return PddActivityThread.getApplication();
        } else {
            return application;
        }
    }
}
