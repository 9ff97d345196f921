/*
 * Names the current process by comparing the app's declared process name, or the package name when
 * that is empty, with the running process name from AppUtils. It also derives a short suffix from
 * the part of the running name after the colon.
 */
package com.valdanor.foundation.basekit.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.commonutil.AppUtils;

public class ProcessUtil {
    public static boolean isMainProcess(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        String processName = (null == info) ? null : info.processName;
        if (TextUtils.isEmpty(processName)) {
            // An empty declared name falls back to the package name, which Android uses as the
            // default main process name.
            processName = SafeCollections.getPackageName(context);
        }
        String processNameFull = AppUtils.getProcessName(context);
        // A null or empty running name becomes "", so it is compared as an empty string rather
        // than as null.
        return SafeCollections.equals(processName, (processNameFull == null || SafeCollections.length(processNameFull) == 0) ? "" : processNameFull);
    }

    public static String getProcessSuffix(Context context) {
        String processNameFull = AppUtils.getProcessName(context);
        processNameFull = (processNameFull == null || SafeCollections.length(processNameFull) == 0) ? "" : processNameFull;
        String[] splitNameArray = SafeCollections.split(processNameFull, ":");
        // For a running name like pkg:push the suffix is push; a name without a colon, or an empty
        // one, yields main.
        if (splitNameArray != null && splitNameArray.length >= 2) {
            processNameFull = splitNameArray[1];
        } else {
            processNameFull = "main";
        }
        return processNameFull;
    }
}
