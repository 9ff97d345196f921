/*
 * Turns the numbered sub-process names p0, p1 and p2 into readable aliases, but only in a staging
 * build.
 */
package com.valdanor.pinduoduo.app;

import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;

public class ProcessNameHelper {

    /**
     * 将 p0/p1/p2 进程名映射为对应的别名；开关关闭或名称为空时原样返回。
     */
    public static String resolveProcessName(String processName) {
        if (!AppBuildConfig.isStaging) {
            return processName;
        }

        // A switch on a String throws on null, so this check must come before it.
        if (TextUtils.isEmpty(processName)) {
            return processName;
        }

        switch (processName) {
            case "com.valdanor.pinduoduo:p0":
                return "com.valdanor.pinduoduo:titan";

            case "com.valdanor.pinduoduo:p1":
                return "com.valdanor.pinduoduo:lifecycle";

            case "com.valdanor.pinduoduo:p2":
                return "com.valdanor.pinduoduo:support";
        }

        return processName;
    }
}
