/*
 * Turns a sampling rate on the 0-10000 scale into a yes/no decision by comparing it with a value
 * in 0-9999. Apart from isRandomSampled, that value comes deterministically from a salt (pid, uid
 * or a per-process UUID), a date suffix and an optional scope. It is cached per key, so the same
 * device, period and scope get the same answer.
 */
package com.valdanor.pinduoduo.pmm.sampling;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.pmm.PMMReport;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SamplingUtil {
    /**
     * Fallback salt when the chosen id is empty; it is new in each process, so such results hold
     * only until restart.
     */
    private static final String processSalt = UUID.randomUUID().toString();
    // key：completeSalt（salt#日期#分组），value: 其MD5字符串的hashCode % 10000 的绝对值，0-9999，因此同一key采样结果一致
    private static final ConcurrentHashMap<String, Integer> cache = new ConcurrentHashMap<>();

    /**
     * Uses a fresh Random on each call, so repeated calls for the same id can differ.
     */
    public static boolean isRandomSampled(int samplingRate) {
        // 0-9999
        int randomRate = new Random().nextInt(10000);
        return randomRate < samplingRate;
    }

    /**
     * Passes a null scope, so the key is salt#date with no scope part.
     */
    public static boolean isSampledByDevice(int samplingRate) {
        // 按照 pid + 当天日期采样
        int fakeDeviceIdRandom = getRandomValue(null, "pid", "$DAY");
        return fakeDeviceIdRandom < samplingRate;
    }

    /**
     * The scopes "custom" and "global" give different keys from the same pid and day, so the
     * custom, global and per-id draws are independent.
     */
    public static boolean isSampledByCustom(int samplingRate) {
        int customRandom = getRandomValue("custom", "pid", "$DAY");
        return customRandom < samplingRate;
    }

    public static boolean isSampledByGlobal(int samplingRate) {
        int globalRandom = getRandomValue("global", "pid", "$DAY");
        return globalRandom < samplingRate;
    }

    // scope: 分组，区分随机度
    // salt: uid | uid&pid | pid
    // datePattern: 时间维度，区分重设采样的时间范围
    public static boolean isSampled(int samplingRate, String scope, String salt, String datePattern) {
        int randomValue = getRandomValue(scope, salt, datePattern);
        return randomValue < samplingRate;
    }

    /**
     * Example: salt "pid", pattern "$DAY" and scope "global" build pidValue#yyyy-MM-dd#global.
     * "$DAY" has no case of its own and takes the daily default.
     */
    private static int getRandomValue(String scope, String salt, String datePattern) {
        String saltValue = getSalt(salt);
        String dateFormat = getDateSuffix(datePattern);
        String completeSalt;
        if (TextUtils.isEmpty(scope)) {
            completeSalt = saltValue + "#" + dateFormat;
        } else {
            completeSalt = saltValue + "#" + dateFormat + "#" + scope;
        }
        int tenThousandRandomValue = getCachedRandomValue(completeSalt);
        Logger2.debug("PddReport.SamplingUtil", "getTenThousandRandomValue, completeSalt:%s, tenThousandRandomValue:%d",
                completeSalt, tenThousandRandomValue);
        return tenThousandRandomValue;
    }

    private static int getCachedRandomValue(String completeSalt) {
        try {
            Integer value = SafeCollections.get(cache, completeSalt);
            if (value != null) {
                return value;
            }

            // Upper-casing makes the key case-insensitive. Math.abs folds the -9999..9999
            // remainder of hashCode % 10000 into 0..9999.
            String saltMD5 = MD5Utils.digest(completeSalt.toUpperCase());
            if (!TextUtils.isEmpty(saltMD5)) {
                int randomValue = Math.abs(saltMD5.hashCode() % 10000);
                // Entries are never removed, so each new day or hour adds keys.
                cache.put(completeSalt, randomValue);
                Logger2.info("PddReport.SamplingUtil", "getRandomValueFromCache, salt: %s, randomValue: %d", completeSalt, randomValue);
                return randomValue;
            }
        } catch (Throwable e) {
            Logger2.warn("PddReport.SamplingUtil", "getRandomValueFromCache throw " + e.toString());
        }

        // On failure it returns 0 and caches nothing; 0 counts as sampled for any positive rate.
        return 0;
    }

    private static String getSalt(String salt) {
        String pidValue = PMMReport.getInstance().getPid();
        String uidValue = PMMReport.getInstance().getUid();

        String saltValue = pidValue;
        // "uid" picks the uid even when it is empty and then falls to processSalt below. "uid&pid"
        // picks the uid only when it is non-empty and otherwise keeps the pid. Any other value
        // uses the pid.
        if (SafeCollections.equals("uid", (Object) salt) || SafeCollections.equals("uid&pid", (Object) salt) && !TextUtils.isEmpty(uidValue)) {
            saltValue = uidValue;
        }

        if (TextUtils.isEmpty(saltValue)) {
            saltValue = processSalt;
        }
        return saltValue;
    }

    private static String getDateSuffix(String datePattern) {
        try {
            if (TextUtils.isEmpty(datePattern)) {
                return formatDate("yyyy-MM-dd");
            }

            switch (datePattern) {
                case "$HOUR":
                    return formatDate("yyyy-MM-dd-HH");
                // WW is the week of the month, so weekly keys also change when a new month starts.
                case "$WEEK":
                    return formatDate("yyyy-MM-WW");
                // Drops the date part, so the result does not rotate over time.
                case "$EMPTY":
                    return "";
                default:
                    return formatDate("yyyy-MM-dd");
            }
        } catch (Throwable e) {
        }

        return "";
    }

    private static String formatDate(String pattern) {
        // Formats TimeStamp.getRealLocalTimeV2() in the default locale. A throw here lands in
        // getDateSuffix's catch and gives an empty suffix.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(TimeStamp.getRealLocalTimeV2()));
    }
}
