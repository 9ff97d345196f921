/*
 * Keeps the gap between the local clock and a server timestamp so callers get corrected time, and
 * reads two timing thresholds from config. syncTime stores the offset and a base value;
 * getTimeInfo subtracts the offset from the current local time. Both are synchronized, so a reader
 * never mixes an offset and a base from different syncs.
 */
package com.valdanor.pinduoduo.net_interface.hera;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

/**
 * ntp 服务，用于时间校准
 */
public class NtpTimeService {

    public static class NtpTimeInfo {
        public long timestampMillis;
        public long roundTripMillis;
    }

    private static volatile NtpTimeService 
            instance;
    /**
     * Local minus server time in ms; it is 0 before the first sync, so time stays uncorrected
     * until then.
     */
    private volatile long timeOffset = 0;
    /**
     * -1 until the first sync; handed back as roundTripMillis.
     */
    private volatile long serverTimeBase = -1;


    private NtpTimeService() {
    }

    public static NtpTimeService getInstance() {
        if (instance == null) {
            synchronized (NtpTimeService.class) {
                if (instance == null) {
                    instance = new NtpTimeService();
                }
            }
        }
        return instance;
    }

    public long getThresholdMills() {
        String value = com.valdanor.core.config.ConfigServiceProxy.getInstance().getConfiguration("Network.yak_timeinfo_sync_net_threshold_v2", "1000");
        return parseLongOrDefault(value, 1000);
    }

    public long getTrySyncDeltaMills() {
        String value = com.valdanor.core.config.ConfigServiceProxy.getInstance().getConfiguration("Network.yak_timeinfo_try_sync_delta_v2", "500");
        return parseLongOrDefault(value, 500);
    }

    public synchronized void syncTime(long timestamp, long serverTimeBase) {
        timestamp = toMillis(timestamp);
        this.serverTimeBase = serverTimeBase;
        // With local 100,000,000,000 and server 99,999,998,000 the offset is 2,000, and later
        // reads subtract it.
        timeOffset = System.currentTimeMillis() - timestamp;
    }

    public synchronized NtpTimeInfo getTimeInfo() {
        long nowTime = toMillis(System.currentTimeMillis());
        NtpTimeInfo ntpTimeInfo = new NtpTimeInfo();
        ntpTimeInfo.timestampMillis = nowTime - timeOffset;
        ntpTimeInfo.roundTripMillis = serverTimeBase;
        return ntpTimeInfo;
    }

    /**
     * 将时间戳统一转成毫秒，ms or s
     */
    private static long toMillis(long timestamp) {
        return !isMillisTimestamp(timestamp) ? timestamp * 1000 : timestamp;
    }

    private static boolean isMillisTimestamp(long timestamp) {
        // The divisor is one year in ms (31,536,000,000): 40,000,000,000 counts as ms, while
        // 2,000,000,000 counts as seconds and becomes 2,000,000,000,000; zero and negative values
        // also count as seconds.
        return timestamp / (365 * 24 * 60 * 60 * 1000L) > 0;
    }

    /**
     * Empty, null or non-numeric text yields the default, so "abc" gives 1000 for the threshold.
     */
    private static long parseLongOrDefault(String value, long defaultValue) {
        if (!TextUtils.isEmpty(value)) {
            try {
                return Long.parseLong(value);
            } catch (Throwable e) {
                Logger.d("NTPService:parseLong:%s", SafeCollections.getMessage(e));
            }
        }
        return defaultValue;
    }
}
