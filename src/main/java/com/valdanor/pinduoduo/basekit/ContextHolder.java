package com.valdanor.pinduoduo.basekit;

import android.app.PddActivityThread;
import android.content.Context;

/**
 * The application context.
 */
public class ContextHolder {
    public static Context getContext() {
        return PddActivityThread.getApplication();
    }
}
