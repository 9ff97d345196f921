/*
 * Tells whether the current process is the app's main process or its ":titan" process, by
 * comparing the current process name with the package name.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;

public class ProcessUtils2 {

    private static final String TAG = "Vita.ProcessUtils";

    public static boolean isMainProcess() {
        boolean result = false;
        try {
            String mainProcess = VitaContext.getVitaProvider().getApplication().getPackageName();
            String currProcess = PddActivityThread.currentProcessName();
            // Any failure getting either name is logged and counts as not the main process.
            result = mainProcess.equals(currProcess);
        } catch (Exception e) {
            Logger2.e(TAG, "get isMainProcess exception", e);
        }
        return result;
    }

    public static boolean isTitanProcess() {
        String processName = PddActivityThread.currentProcessName();
        String packageName = PddActivityThread.currentPackageName();
        // A package named p.q matches only a process named p.q:titan.
        String titanProcessName = packageName + ":titan";
        return TextUtils.equals(processName, titanProcessName);
    }
}
