/*
 * Collects memory figures for the current process and formats them for logs and reports.
 * getRuntimeMemoryInfo and getCurVss return single values. getProcessMemoryInfo builds a
 * multi-line text report from ActivityManager, Debug, Runtime and the /proc files, scaling byte
 * and KB figures through formatBytes and formatKbSize. The /proc readers readStatusLines and
 * readStatusLine keep trimmed lines that start with a given prefix and are shared by getCurVss and
 * the report. Errors are logged through ApmLogger and turned into fallback results (null, -1, an
 * empty string, an empty list or a partial report) rather than thrown.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.common.safe.SafeLongParser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemoryUtil {

    /**
     * Matches a line such as "VmSize:   123456 kB" and captures only the digits, so the value
     * getCurVss gets is in kB.
     */
    private static final Pattern vmSizePattern = Pattern.compile("VmSize:\\s*(\\d+)\\s*kB");

    /**
     * Heap figures from java.lang.Runtime, in bytes; the SerializedName annotations fix the JSON
     * keys Gson uses, so renaming the fields does not change the serialized form.
     */
    public static class RuntimeMemoryInfo {
        @SerializedName("runtimeMaxMemory")
        public long maxMemory;

        @SerializedName("runtimeTotalMemory")
        public long totalMemory;

        @SerializedName("runtimeFreeMemory")
        public long freeMemory;

        public RuntimeMemoryInfo(long maxMemory, long totalMemory, long freeMemory) {
            this.maxMemory = maxMemory;
            this.totalMemory = totalMemory;
            this.freeMemory = freeMemory;
        }

        /**
         * Emits one "key:value" line per field, using the same names as the JSON keys.
         */
        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append("runtimeMaxMemory:").append(maxMemory).append("\n");
            stringBuilder.append("runtimeTotalMemory:").append(totalMemory).append("\n");
            stringBuilder.append("runtimeFreeMemory:").append(freeMemory).append("\n");

            return stringBuilder.toString();
        }
    }

    /**
     * The three Runtime calls are separate reads, so total and free can shift between them; any
     * exception is logged and null is returned, so callers must check for null.
     */
    public static RuntimeMemoryInfo getRuntimeMemoryInfo() {
        try {
            long maxMemory = Runtime.getRuntime().maxMemory();
            long totalMemory = Runtime.getRuntime().totalMemory();
            long freeMemory = Runtime.getRuntime().freeMemory();

            return new RuntimeMemoryInfo(maxMemory, totalMemory, freeMemory);
        } catch (Exception exception) {
            ApmLogger.warn("Papm.MemoryUtil", "getRuntimeMemoryInfo error!", exception);
            return null;
        }
    }

    /**
     * Returns the process's virtual size in kB, e.g. "VmSize: 123456 kB" gives 123456, or -1 when
     * the line is missing, does not match the pattern, cannot be parsed or reading fails.
     */
    public static long getCurVss() {
        long ret = -1;
        try {
            String vmSizeLine = readStatusLine("/proc/self/status", "VmSize");

            if (TextUtils.isEmpty(vmSizeLine)) {
                return ret;
            }

            Matcher matcher = vmSizePattern.matcher(vmSizeLine);

            if (!matcher.find()) {
                return ret;
            }

            String vmSize = matcher.group(1);

            ret = SafeLongParser.parseLong(vmSize, -1L);
        } catch (Exception exception) {
            ApmLogger.warn("Papm.MemoryUtil", "getCurVss error.", exception);
        }
        return ret;
    }

    /**
     * Returns "" below Jelly Bean; otherwise any Throwable is logged and whatever was appended
     * before it is returned, so the report can be cut short but is never null.
     */
    public static String getProcessMemoryInfo(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder(512);
        try {
            ActivityManager activityManager = (ActivityManager) SensitiveApiGuard.getSystemService(context, Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // ActivityManager.MemoryInfo sizes are in bytes, hence formatBytes, while the
            // Debug.MemoryInfo figures below are in KB and go through formatKbSize.
            stringBuilder.append("\ntotalMem：").append(formatBytes(memoryInfo.totalMem));
            stringBuilder.append("\navailMem：").append(formatBytes(memoryInfo.availMem));
            stringBuilder.append("\nthreshold：").append(formatBytes(memoryInfo.threshold));
            stringBuilder.append("\nlowMemory：").append(memoryInfo.lowMemory ? "yes":"no");

            Debug.MemoryInfo debugMemoryInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(debugMemoryInfo);
            stringBuilder.append("\nDebug MemoryInfo:");
            stringBuilder.append("\nTotalPss：").append(formatKbSize((double)debugMemoryInfo.getTotalPss()));
            stringBuilder.append("\ndalvikPss：").append(formatKbSize((double)debugMemoryInfo.dalvikPss));
            stringBuilder.append("\nnativePss：").append(formatKbSize((double)debugMemoryInfo.nativePss));
            stringBuilder.append("\notherPss：").append(formatKbSize((double)debugMemoryInfo.otherPss));
            stringBuilder.append("\ndalvikPrivateDirty：").append(formatKbSize((double)debugMemoryInfo.dalvikPrivateDirty));
            stringBuilder.append("\ndalvikSharedDirty：").append(formatKbSize((double)debugMemoryInfo.dalvikSharedDirty));
            stringBuilder.append("\nnativePrivateDirty：").append(formatKbSize((double)debugMemoryInfo.nativePrivateDirty));
            stringBuilder.append("\nnativeSharedDirty：").append(formatKbSize((double)debugMemoryInfo.nativeSharedDirty));
            stringBuilder.append("\notherPrivateDirty：").append(formatKbSize((double)debugMemoryInfo.otherPrivateDirty));
            stringBuilder.append("\notherSharedDirty：").append(formatKbSize((double)debugMemoryInfo.otherSharedDirty));

            stringBuilder.append("\nNativeHeapAllocatedSize：").append(formatBytes(Debug.getNativeHeapAllocatedSize()));
            stringBuilder.append("\nNativeHeapSize：").append(formatBytes(Debug.getNativeHeapSize()));
            stringBuilder.append("\nNativeHeapFreeSize：").append(formatBytes(Debug.getNativeHeapFreeSize()));
            stringBuilder.append("\nRuntime.maxMemory：").append(formatBytes(Runtime.getRuntime().maxMemory()));
            stringBuilder.append("\nRuntime.totalMemory：").append(formatBytes(Runtime.getRuntime().totalMemory()));
            stringBuilder.append("\nRuntime.freeMemory：").append(formatBytes(Runtime.getRuntime().freeMemory()));

            // getMemoryStats needs API 23; each value is parsed as a KB number, and a value
            // Double.parseDouble rejects throws into the catch below, which ends the report at
            // that point.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Map<String,String> m = debugMemoryInfo.getMemoryStats();
                if (m != null && !m.isEmpty()) {
                    for (String key:m.keySet()) {
                        stringBuilder.append("\n").append(key).append("：")
                                .append(formatKbSize(Double.parseDouble(SafeCollections.getValue(m, key))));
                    }
                }
            }

            // Prefix match on trimmed lines, so each matching line is appended as it stands, label
            // included.
            List<String> statusLines = readStatusLines("/proc/self/status", new String[] {"VmSize", "VmPeak", "FDSize", "Threads"});
            for (String statusLine:statusLines) {
                stringBuilder.append("\n").append(statusLine);
            }

            // The limits file has one line per resource; only the open-files row is kept, added
            // verbatim.
            List<String> limitsLines = readStatusLines("/proc/self/limits", new String[] {"Max open files"});
            for (String limitsLine:limitsLines) {
                stringBuilder.append("\n").append(limitsLine);
            }
        } catch (Throwable throwable) {
            ApmLogger.warn("Papm.MemoryUtil", "getProcessMemoryInfo error.", throwable);
        }

        return stringBuilder.toString();
    }

    /**
     * Empty or null input gives ""; anything else is parsed as a byte count and formatted by
     * formatBytes.
     */
    public static String formatByteString(String byteString) {
        if (TextUtils.isEmpty(byteString)) {
            return "";
        }

        return formatBytes(SafeLongParser.parseLong(byteString));
    }

    /**
     * Uses strict greater-than, so exactly 1024 prints "1024 bytes". GB and MB first truncate to
     * whole MB or KB: 1610612736 bytes gives 1536 MB, then 1.50 GB; 1572864 bytes gives 1536 KB,
     * then 1.50 MB.
     */
    public static String formatBytes(double sizeByte) {
        if (sizeByte > 1048576 * 1024) {
            return SafeFormatUtils.safeFormat("%.2f GB", ((int)(sizeByte / 1048576)) / 1024f);
        }

        if (sizeByte > 1048576) {
            return SafeFormatUtils.safeFormat("%.2f MB", ((int)(sizeByte / 1024)) / 1024f);
        }

        if (sizeByte > 1024) {
            return SafeFormatUtils.safeFormat("%.2f KB", (sizeByte / 1024));
        }

        return SafeFormatUtils.safeFormat("%d bytes", (int)sizeByte);
    }

    /**
     * Same scheme for KB input: 2097152 KB gives 2048 MB, then 2.00 GB; 1536 KB gives 1.50 MB;
     * 1024 KB or less prints whole KB, truncated.
     */
    public static String formatKbSize(double sizeKb) {
        if (sizeKb > 1024 * 1024) {
            return SafeFormatUtils.safeFormat("%.2f GB", ((int)(sizeKb / 1024)) / 1024f);
        }

        if (sizeKb > 1024) {
            return SafeFormatUtils.safeFormat("%.2f MB", (sizeKb / 1024));
        }

        return SafeFormatUtils.safeFormat("%d KB", (int)(sizeKb));
    }

    /**
     * Reads the whole file and returns every trimmed line that starts with any of the keys, in
     * file order; on an error it logs and returns the lines gathered so far, possibly none.
     */
    public static List<String> readStatusLines(String fileName, String [] keyArray) {
        List<String> stringList = new ArrayList<String>();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(fileName), 2048);

            String readLine;
            while ((readLine = reader.readLine()) != null) {
                if (TextUtils.isEmpty(readLine)) {
                    continue;
                }

                readLine = readLine.trim();

                // The break makes each line be added at most once, even when several keys are
                // prefixes of it.
                for (String key:keyArray) {
                    if (readLine.startsWith(key)) {
                        stringList.add(readLine);
                        break;
                    }
                }
            }
        } catch (Exception exception) {
            ApmLogger.warn("Papm.MemoryUtil", "getProcessAndSystemInfo error.", exception);
        } finally {
            FileUtils.closeQuietly(reader);
        }

        return stringList;
    }

    /**
     * Returns the first trimmed line starting with key, or "" when no line matches or reading
     * fails; the reader is closed in finally either way.
     */
    public static String readStatusLine(String fileName, String key) {
        String returnLine = "";
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(fileName), 2048);

            String readLine;
            while ((readLine = reader.readLine()) != null) {
                if (TextUtils.isEmpty(readLine)) {
                    continue;
                }

                readLine = readLine.trim();

                if (readLine.startsWith(key)) {
                    returnLine = readLine;
                    break;
                }
            }
        } catch (Exception exception) {
            ApmLogger.warn("Papm.MemoryUtil", "getProcessAndSystemInfo error.", exception);
        } finally {
            FileUtils.closeQuietly(reader);
        }

        return returnLine;
    }
}
