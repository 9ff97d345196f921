/*
 * Gathers device facts for performance monitoring: root indicators, storage and RAM sizes, CPU
 * core count and peak frequency, a device id, and a benchmark score. Costly results are cached in
 * static fields. For memory, CPU frequency and android id, zero or empty means not yet known, so a
 * failed lookup is tried again on the next call. getDeviceBenchmarkLevel combines getCpuCoreCount,
 * getCpuMaxFreq (which fills maxCpuFreq through initCpuFreq, reading each core's sysfs entry) and
 * getTotalMemory into one integer score. No field is synchronized, so concurrent first calls may
 * each compute and write the same values.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.common.safe.SafeIntParser;
import com.valdanor.pinduoduo.apm.common.safe.SafeLongParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public class DeviceUtil3 {
    /**
     * Bytes from ActivityManager.MemoryInfo; set together with lowMemoryThreshold and memoryClass
     * by getTotalMemory, and zero until that succeeds.
     */
    private static long totalMemory = 0;
    private static long lowMemoryThreshold = 0;
    /**
     * Per-app heap limit in megabytes.
     */
    private static int memoryClass = 0;
    /**
     * Cached score; zero means not computed, while -1 (failure) is cached like any other result.
     */
    private static int benchmarkLevel = 0;
    /**
     * Highest per-core value from cpuinfo_max_freq, logged as kHz; zero until at least one core
     * reads successfully.
     */
    private static long maxCpuFreq = 0;
    /**
     * Null means not checked yet; once set, the root result is never recomputed.
     */
    private static Boolean rooted = null;

    private static final FileFilter cpuDirFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            // Matches the whole name "cpu" plus one digit (cpu0 to cpu9), so siblings such as
            // cpufreq or cpuidle are not counted.
            return Pattern.matches("cpu[0-9]", pathname.getName());
        }
    };

    public static boolean isRooted() {
        if (rooted == null) {
            // The checks short-circuit in this order, so the external "which" process only runs
            // when neither the build tags nor the known su paths match.
            rooted = hasTestKeys() || hasSuBinary() || hasWhichSu();
        }
        return NullUnboxGuard.unboxBoolean(rooted);
    }

    public static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    public static boolean hasSuBinary() {
        // A hit on any one of these fixed locations is enough to report root.
        String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su" };
        for (String path : paths) {
            if (SafeCollections.exists(new File(path))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasWhichSu() {
        boolean rs = false;
        Process process = null;
        try {
            // The command runs through the configured executor, and any exception (including a
            // null process) is swallowed, leaving the result false.
            process = ApmContext.getInstance().getConfig().execCommand(new String[] { "/system/xbin/which", "su" },
                    DeviceUtil3.class.getName());
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Any output line means "which" found su on the PATH.
            if (in.readLine() != null) {
                rs = true;
            }
        } catch (Throwable t) {
        } finally {
            if (process != null) {
                // Destroyed in every case, so a hanging child process cannot outlive this check.
                process.destroy();
            }
        }
        return rs;
    }

    public static long getAvailableStorageSize() {
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Free bytes on the data partition, e.g. 1,000,000 blocks × 4096 = 4,096,000,000; any
            // failure yields 0.
            return availableBlocks * blockSize;
        } catch (Throwable e) {
        }

        return 0;
    }

    public static long getAvailableMemory(Context context) {
        // On API levels below 16 the method reports 0 instead of querying ActivityManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return 0;
        }

        MemoryInfo memoryInfo = new MemoryInfo();
        ActivityManager am = (ActivityManager) SensitiveApiGuard.getSystemService(context, Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(memoryInfo);

        return memoryInfo.availMem;
    }

    /**
     * Also fills lowMemoryThreshold and memoryClass as a side effect; below API 16 it returns 0
     * and nothing is cached, so every call repeats the check.
     */
    public static long getTotalMemory(Context context) {
        if (0 != totalMemory) {
            return totalMemory;
        }
        long startTime = System.currentTimeMillis();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            MemoryInfo memoryInfo = new MemoryInfo();
            ActivityManager am = (ActivityManager) SensitiveApiGuard.getSystemService(context,
                    Context.ACTIVITY_SERVICE);
            am.getMemoryInfo(memoryInfo);

            totalMemory = memoryInfo.totalMem;
            lowMemoryThreshold = memoryInfo.threshold;
            long maxMemory = Runtime.getRuntime().maxMemory();
            // Long.MAX_VALUE means the runtime sets no heap limit, so the system memory class is
            // used; otherwise the limit is converted to MB, e.g. 268,435,456 / 1,048,576 = 256.
            if (maxMemory == Long.MAX_VALUE) {
                memoryClass = am.getMemoryClass();
            } else {
                memoryClass = (int) (maxMemory / (1024 * 1024));
            }
            ApmLogger.debug("Papm.DeviceUtil",
                    "getTotalMemory cost:" + (System.currentTimeMillis() - startTime) + ", total_mem:" + totalMemory
                            + ", LowMemoryThresold:" + lowMemoryThreshold + ", Memory Class:" + memoryClass);
        }

        return totalMemory;
    }

    /**
     * Unlike getAvailableStorageSize, nothing is caught here, so a StatFs failure reaches the
     * caller.
     */
    public static long getTotalStorageSize() {
        StatFs stat = new StatFs(SafeCollections.getPath(Environment.getDataDirectory()));
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    private static int parseCpuRange(String path) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            BufferedReader r = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            String line = r.readLine();
            r.close();

            // Only a single range starting at 0 is accepted, e.g. "0-7"; the digits after "0-" are
            // the highest index, so "0-7" gives 7 + 1 = 8 cores. Any other shape returns 0 so the
            // caller tries the next source.
            if (line != null && line.matches("0-[\\d]+$")) {
                int cores = SafeIntParser.parseInt(SafeIndexUtils.safeSubstring(line, 2)) + 1;
                return cores;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    private static int countCpuDirs(String topPath) {
        File dir = new File(topPath);
        File[] files = dir.listFiles(cpuDirFilter);
        return (files == null) ? 0 : files.length;
    }

    private static int getCpuCoreCount() {
        // API 10 and below are treated as single-core without reading sysfs.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            return 1;
        }
        int coreCount = 0;
        try {
            // Tries "possible", then "present", then counts cpuN directories, stopping at the
            // first nonzero answer; the result is never below 1.
            coreCount = parseCpuRange("/sys/devices/system/cpu/possible");
            if (coreCount == 0) {
                coreCount = parseCpuRange("/sys/devices/system/cpu/present");
            }
            if (coreCount == 0) {
                coreCount = countCpuDirs("/sys/devices/system/cpu/");
            }
        } catch (Exception ex) {
        }

        return (coreCount != 0) ? coreCount : 1;
    }

    private static String androidId;

    public static String getDeviceId(Context context) {
        String deviceId = getAndroidId(context);
        if (TextUtils.isEmpty(deviceId)) {
            // Without an android id, a random 32-hex-character id is returned; it is not stored,
            // so each such call yields a different value.
            deviceId = UUID.randomUUID().toString().replaceAll("-", "");
        }
        return deviceId;
    }

    /**
     * Caches the first non-empty value in androidId; returns an empty string, never null, when no
     * value can be read.
     */
    public static String getAndroidId(Context context) {
        String result = androidId;
        if (!TextUtils.isEmpty(result)) {
            return result;
        }

        try {
            result = SensitiveApiGuard.getSecureSetting(context.getContentResolver(), "android_id");
        } catch (Exception e) {
        }
        if (!TextUtils.isEmpty(result)) {
            androidId = result;
            return result;
        }

        try {
            result = SensitiveApiGuard.getSecureSetting(context.getContentResolver(), "android_id");
        } catch (Exception e) {
        }
        if (!TextUtils.isEmpty(result)) {
            androidId = result;
            return result;
        }

        return "";
    }

    public static long getCpuMaxFreq() {
        // If every core read fails, maxCpuFreq stays 0 and the sysfs scan runs again on the next
        // call.
        if (maxCpuFreq == 0) {
            initCpuFreq();
        }
        return maxCpuFreq;
    }

    public static int getDeviceBenchmarkLevel(Context context) {
        int score = -1;
        if (benchmarkLevel != 0) {
            return benchmarkLevel;
        }

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // 1.性能参考低于4.3的统一降级
                benchmarkLevel = score;
                return score;
            }

            // 2.获取CPU核心数
            int coreNum = getCpuCoreCount();
            if (coreNum <= 0) {
                // 3.核心数获取失败，降级
                benchmarkLevel = score;
                return score;
            }

            // 4.获取CPU频率
            int cpuFreq = (int) (getCpuMaxFreq() / 100000);
            if (cpuFreq <= 0) {
                // 5.CPU频率获取失败，降级
                benchmarkLevel = score;
                return score;
            }

            // 6.获取内存，单位M
            int ramSize = (int) (getTotalMemory(context) / (1024 * 1024));
            if (ramSize <= 0) {
                // 6.内存获取失败，降级
                benchmarkLevel = score;
                return score;
            }

            // All integer arithmetic; e.g. 8 cores, cpuFreq 20, 4096 MB: (1600 + 4000 + 1600) /
            // 400 = 18. Frequency and RAM grow quadratically and so outweigh core count.
            score = (200 * coreNum + 10 * cpuFreq * cpuFreq + 100 * (ramSize / 1024) * (ramSize / 1024)) / 400;
            if (score <= 100) {
                benchmarkLevel = score;
            } else {
                benchmarkLevel = score;
            }
            ApmLogger.info("Papm.DeviceUtil", "getDeviceBenchmarkLevel coreNum:" + coreNum + " cpuFreq:" + cpuFreq
                    + " ramSize:" + ramSize + " score:" + benchmarkLevel);
            return benchmarkLevel;
        } catch (Throwable t) {
            ApmLogger.warn("Papm.DeviceUtil", "getDeviceBenchmarkLevel error", t);
            score = -1;
        }
        // Reached only after an exception; storing -1 makes later calls return it without
        // retrying.
        benchmarkLevel = score;
        return benchmarkLevel;
    }

    private static void initCpuFreq() {
        int numOfCpu = getCpuCoreCount();
        // Core indices are assumed to run from 0 to count - 1, matching the cpuN directory names.
        for (int i = 0; i < numOfCpu; i++) {
            FileReader fr = null;
            BufferedReader br = null;
            long freq = 0;
            try {
                fr = new FileReader("/sys/devices/system/cpu/" + "cpu" + i + "/cpufreq/cpuinfo_max_freq");
                br = new BufferedReader(fr, 1024);
                String line = br.readLine();
                if (line != null) {
                    freq = SafeLongParser.parseLong(line);
                }
                // Only raises maxCpuFreq, so a failed or unreadable core (freq 0) leaves the
                // maximum from other cores intact.
                if (maxCpuFreq < freq) {
                    maxCpuFreq = freq;
                }
                ApmLogger.info("Papm.DeviceUtil",
                        String.format(Locale.getDefault(), "initCpuFreq  [%d, %d Khz]", i, freq));
            } catch (Throwable t) {
                // A failure on one core is logged and the loop moves on to the next core.
                ApmLogger.warn("Papm.DeviceUtil", "initCpuFreq error", t);

            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                    if (fr != null) {
                        fr.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
