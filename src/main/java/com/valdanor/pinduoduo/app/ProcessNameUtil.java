package com.valdanor.pinduoduo.app;

import android.app.PddActivityThread;

public class ProcessNameUtil {

    /**
     * Name of the process this code runs in, for example "com.valdanor.deliver:titan".
     */
    public static String currentProcessName() {
        return PddActivityThread.currentProcessName();
    }
}
