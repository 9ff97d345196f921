/*
 * Finds the current process's name in two steps. It first looks for its own pid among
 * ActivityManager's running processes. If that yields null or an empty name, it reads
 * /proc/<pid>/cmdline instead, and it returns null if that also fails.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import okio.BufferedSource;
import okio.Okio;

import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class ProcessNameHelper {

    public static String getProcessName(Context context) {
        String result;
        result = findProcessNameByPid(context);
        // Covers both a null and an empty name from the process list.
        if (TextUtils.isEmpty(result)) {
            result = readCmdlineProcessName();
        }
        return result;
    }

    /**
     * Trims leading and trailing zero bytes; e.g. {0,'a','b',0,0} gives start 1, end 2 and the
     * copy "ab". An all-zero array yields an empty array, and an empty input is returned as is.
     */
    private static byte[] trimNulBytes(byte[] array) {
        int length = array.length;
        int start;
        for (start = 0; start < length; start++) {
            if (array[start] != 0) {
                break;
            }
        }
        int end;
        for (end = length - 1; end >= start; end--) {
            if (array[end] != 0) {
                break;
            }
        }
        // With no zero bytes at either end, the same array is returned without copying.
        if (start == 0 && end == length - 1) {
            return array;
        }
        return Arrays.copyOfRange(array, start, end + 1);
    }

    static String readCmdlineProcessName() {
        try {
            int pid = android.os.Process.myPid();
            // Only the outer zero bytes are trimmed, so any zero separators inside the content
            // stay in the resulting string.
            File cmdline = new File("/proc/" + pid + "/cmdline");
            byte[] data;
            try (BufferedSource source = Okio.buffer(Okio.source(cmdline))) {
                data = source.readByteArray();
            }
            // Decoded with the platform default charset.
            return new String(trimNulBytes(data));
        } catch (Exception e) {
            return null;
        }
    }

    static String findProcessNameByPid(Context context) {
        int pid = android.os.Process.myPid();

        ActivityManager am = (ActivityManager) SensitiveApiGuard.getSystemService(
                context, Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = SensitiveApiGuard.getRunningAppProcesses(am);
        // A null list yields null, which sends getProcessName to the cmdline fallback.
        if (list == null) {
            return null;
        }

        Iterator iterator = SafeCollections.iterator(list);
        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo process = (ActivityManager.RunningAppProcessInfo) iterator.next();
            // The first process with a matching pid wins.
            if (process.pid == pid) {
                return process.processName;
            }
        }
        return null;
    }
}
