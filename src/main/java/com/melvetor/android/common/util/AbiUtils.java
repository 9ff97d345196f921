package com.melvetor.android.common.util;

import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.lang.reflect.Field;

public class AbiUtils {

    public static boolean is64BitRuntime() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Process.is64Bit();
    }

    /**
     * The ABI the app's native libraries were installed for, or the first ABI the runtime
     * supports when the system does not tell.
     */
    public static String getAppAbi(Context context) {
        if (context != null) {
            try {
                Field field = context.getApplicationInfo().getClass().getField("primaryCpuAbi");
                Object abi = field.get(context.getApplicationInfo());
                if (abi instanceof String && !((String) abi).isEmpty()) {
                    return (String) abi;
                }
            } catch (Exception ignored) {
                // hidden field not present
            }
        }
        String[] abis = is64BitRuntime() ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
        return abis.length > 0 ? abis[0] : Build.CPU_ABI;
    }
}
