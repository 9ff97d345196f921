package com.valdanor.basiccomponent.cdn.util;

import android.app.PddActivityThread;
import android.text.TextUtils;

public class ProcessUtil {

    /**
     * Short name of the current process: "main" for the main process, else the part after ':'
     * (for example "titan").
     */
    public static String getProcessName() {
        String name = PddActivityThread.currentProcessName();
        if (TextUtils.isEmpty(name)) {
            return "unknown";
        }
        int index = name.lastIndexOf(':');
        return index >= 0 ? name.substring(index + 1) : "main";
    }
}
