/*
 * Classifies the running process once, when the class loads, and resolves its name on demand. The
 * static block compares the process name with the package name: equal means main, the package name
 * plus ":titan" sets the titan flag, and anything else leaves both flags false.
 * getCurrentProcessName tries three sources in turn and reuses a cached name once one is
 * non-empty.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.PddActivityThread;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.reflect.Reflector;

public class ProcessUtils {
    private static final String PROCESS_TAG = "PinRC.ProcessUtils";
    /**
     * Reused only when non-empty, so an empty result is looked up again on the next call.
     */
    private static String currentProcessName;

    private static boolean mainProcess;
    private static boolean titanProcess;
    static {
        String processName = PddActivityThread.currentProcessName();
        String packageName = PddActivityThread.currentPackageName();
        Logger2.info(PROCESS_TAG, "processName: " + processName + " packageName: " + packageName);
        // The two flags exclude each other; e.g. with package "com.example", process
        // "com.example:titan" sets only titanProcess and "com.example:push" sets neither.
        if (TextUtils.equals(processName, packageName)) {
            mainProcess = true;
        } else if (TextUtils.equals(processName, packageName + ":titan")) {
            titanProcess = true;
        }
    }

    public static String getCurrentProcessName() {
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }
        currentProcessName = getCurrentProcessNameByApplication();
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }
        currentProcessName = getCurrentProcessNameByActivityThread();
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }

        // Last fallback; its result is stored even if empty, and the check at the top then retries
        // the lookup on the next call.
        currentProcessName = Foundation.instance().appTools().processName();
        return currentProcessName;
    }

    public static String getCurrentProcessNameByApplication() {
        // Application.getProcessName exists only from API 28, so older devices return null here
        // and fall through to the reflection lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }

        return null;
    }

    public static String getCurrentProcessNameByActivityThread() {
        String processName = null;
        try {
            @SuppressLint("PrivateApi")
            Reflector<Object> reflectorObj = Reflector.ofName("android.app.ActivityThread",
                    false, Application.class.getClassLoader(), "RemoteConfig#getProcessName");
            Object invoke = reflectorObj.getMethod(
                    "currentProcessName")
                    .invoke(null);
            // A non-String result is ignored, leaving processName null.
            if (invoke instanceof String) {
                processName =  (String) invoke;
            }
        } catch (Throwable e) {
            Logger2.error(PROCESS_TAG, "getCurrentProcessNameByActivityThread exception", e);
            return null;
        }
        return  processName;
    }

    public static boolean isMainProcess() {
        return mainProcess;
    }

    public static boolean isTitanProcess() {
        return titanProcess;
    }
}
