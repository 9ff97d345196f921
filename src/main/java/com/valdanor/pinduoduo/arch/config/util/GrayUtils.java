/*
 * Decides per-device gray rollout for two remote switches and copies remote-config numbers into
 * the key-value store from Initializer.getMyMMKV(). scheduleDelayGrayTask queues DelayGrayTask to
 * run 10 seconds later. Its run writes the report frequencies and the day interval into the store,
 * then runs the ab-migration report and the pure-ab flag refresh. The frequency getters cache
 * their first store read in static fields, each guarded by its own AtomicBoolean. The gray checks
 * hash the device id into one of 100 buckets and compare it with a remote fraction.
 */
package com.valdanor.pinduoduo.arch.config.util;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.RemoteConfigUtil;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class GrayUtils {
    private static final String TAG = "PinRC.GrayUtils";

    private static final int DEFAULT_FREQUENCY = 200;

    private static final String GRAY_REPORT_EMPTY_KEY =
            "config.gray_report_local_file_empty";
    private static final String MMKV_ERROR_REPORT_FREQUENCY_KEY =
            "config.mmkv_error_report_frequency";
    private static final String REPORT_AB_FREQUENCY_KEY =
            "config.report_ab_frequency";
    private static final String REPORT_CONFIG_FREQUENCY_KEY =
            "config.report_config_frequency";
    private static final String REPORT_EXP_FREQUENCY_KEY =
            "config.report_exp_frequency";

    private static final String DAYS_INTERVAL_KEY =
            "config.days_interval_for_update_exp_immediate";

    private static final String OPEN_ABTEST_SYSTEM_CALL_KEY =
            "config.open_abtest_use_system_call_7010";

    /**
     * Lazy-load flag for reportFrequency. It is never cleared, so values that
     * syncFrequenciesToMmkv writes later in the same process are not seen by getReportFrequency.
     */
    private static final AtomicBoolean reportFrequencyLoaded = new AtomicBoolean(false);
    private static int reportFrequency = DEFAULT_FREQUENCY;

    private static final AtomicBoolean reportConfigFrequencyLoaded = new AtomicBoolean(false);
    private static final AtomicBoolean reportAbFrequencyLoaded = new AtomicBoolean(false);
    private static final AtomicBoolean reportExpFrequencyLoaded = new AtomicBoolean(false);

    /**
     * Fallbacks used until the matching getter has read the store; the store read itself also
     * defaults to 1.
     */
    private static int reportConfigFrequency = 1;
    private static int reportAbFrequency = 1;
    private static int reportExpFrequency = 1;

    /**
     * 从mmkv读取并缓存错误上报频率
     */
    public static int getReportFrequency() {
        // Fast path after the first load. Otherwise the store is read under a lock on the flag and
        // the result is cached, with 200 when the key is absent.
        if (reportFrequencyLoaded.get()) {
            return reportFrequency;
        }
        synchronized (reportFrequencyLoaded) {
            reportFrequency = Initializer.getMyMMKV().getInt("report_frequency", DEFAULT_FREQUENCY);
            reportFrequencyLoaded.set(true);
        }
        return reportFrequency;
    }

    /**
     * Same read-and-cache scheme, keyed on report_config_frequency with a default of 1; the ab and
     * exp getters below follow it too.
     */
    public static int getReportConfigFrequency() {
        if (reportConfigFrequencyLoaded.get()) {
            return reportConfigFrequency;
        }
        synchronized (reportConfigFrequencyLoaded) {
            reportConfigFrequency = Initializer.getMyMMKV().getInt("report_config_frequency", 1);
            reportConfigFrequencyLoaded.set(true);
        }
        return reportConfigFrequency;
    }

    public static int getReportAbFrequency() {
        if (reportAbFrequencyLoaded.get()) {
            return reportAbFrequency;
        }
        synchronized (reportAbFrequencyLoaded) {
            reportAbFrequency = Initializer.getMyMMKV().getInt("report_ab_frequency", 1);
            reportAbFrequencyLoaded.set(true);
        }
        return reportAbFrequency;
    }

    public static int getReportExpFrequency() {
        if (reportExpFrequencyLoaded.get()) {
            return reportExpFrequency;
        }
        synchronized (reportExpFrequencyLoaded) {
            reportExpFrequency = Initializer.getMyMMKV().getInt("report_exp_frequency", 1);
            reportExpFrequencyLoaded.set(true);
        }
        return reportExpFrequency;
    }


    /*
       将获取频率的配置同步到mmkv里面去
     */
    private static void syncFrequenciesToMmkv() {
        // Remote error-report frequency with "200" as its default. A parsed 0 is replaced by 200,
        // so report_frequency is never stored as 0.
        int frequency = NumberParser.parseInt(RemoteConfig.instance()
                .get(MMKV_ERROR_REPORT_FREQUENCY_KEY, String.valueOf(DEFAULT_FREQUENCY)));
        if (frequency == 0) {
            frequency = DEFAULT_FREQUENCY;
        }
        Initializer.getMyMMKV().putInt("report_frequency", frequency);

        // The other three frequencies are written as parsed, so a remote 0 is stored as 0.
        frequency = NumberParser.parseInt(RemoteConfig.instance()
                .get(REPORT_CONFIG_FREQUENCY_KEY, "1"));
        Initializer.getMyMMKV().putInt("report_config_frequency", frequency);

        frequency = NumberParser.parseInt(RemoteConfig.instance()
                .get(REPORT_AB_FREQUENCY_KEY, "1"));
        Initializer.getMyMMKV().putInt("report_ab_frequency", frequency);
        frequency = NumberParser.parseInt(RemoteConfig.instance()
                .get(REPORT_EXP_FREQUENCY_KEY, "1"));
        Initializer.getMyMMKV().putInt("report_exp_frequency", frequency);
    }

    public static void scheduleDelayGrayTask() {
        // Runs DelayGrayTask once on the ThreadBiz.BS pool 10000 ms after this call; until then
        // the store holds whatever earlier runs wrote.
        ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#setDelayGray", new DelayGrayTask(), 10000L, TimeUnit.MILLISECONDS);
    }

    /**
     * 立即跟随实验生效有效时间期限
     *
     * @return 日期天数
     */
    public static int getDaysInterval() {
        // Not cached, so each call sees the latest value from syncDaysIntervalToMmkv, or 30 if
        // none was ever written.
        return Initializer.getMyMMKV().getInt(DAYS_INTERVAL_KEY,
                30);
    }

    private static void syncDaysIntervalToMmkv() {
        // The remote default "30" is parsed with 30 as fallback and written under the same key
        // that getDaysInterval reads.
        int daysInterval = MUtils.parseIntOrDefault(RemoteConfig.instance()
                .get(DAYS_INTERVAL_KEY, "30"), 30);
        Initializer.getMyMMKV().putInt(DAYS_INTERVAL_KEY, daysInterval);
    }


    /**
     *
     * @return 读取本地配置为空的情况是否打开灰度
     */
    public static boolean isReportLocalFileEmptyInGray() {
        // The remote value is a device fraction, e.g. "0.25" puts buckets 0 to 24 in gray; the
        // default "0" gives 0.0, which no bucket passes.
        float local_file_gray_num = NumberParser.parseFloat(RemoteConfig.instance()
                .get(GRAY_REPORT_EMPTY_KEY,"0"),0.0f);
        return isInGray(local_file_gray_num, "open_report_local_data_empty");
    }


    /**
     *
     * @return 实验使用公有化abtest系统调用开关是否打开灰度
     *
     */
    public static boolean isAbtestSystemCallInGray(){
        float gray_num = NumberParser.parseFloat(RemoteConfig.instance()
                .get(OPEN_ABTEST_SYSTEM_CALL_KEY,"0"),0.0f);
        // The empty salt prefix makes this switch split devices differently from
        // isReportLocalFileEmptyInGray, which salts with its own prefix.
        return isInGray(gray_num, "");
    }




    /**
     * Hashes the upper-case hex MD5 of prefix plus device id, reduces it mod 100 and hits when the
     * bucket is below grayNum*100: 0.25 gives threshold 25, so 25 of 100 buckets hit, and 1 or
     * more hits all.
     */
    private static boolean isInGray(float grayNum, String saltPrefix) {
        //按设备id哈希出一个bucket
        int bucketNo = SafeCollections.hash(RemoteConfigUtil.md5Hex(saltPrefix + Foundation.instance().appTools().deviceId()).toUpperCase()) % 100;
        // Java's remainder keeps the hash's sign, so for example -37 becomes 63 here to stay in
        // 0..99.
        if (bucketNo < 0) {
            bucketNo += 100;
        }
        Logger2.info(TAG, "isInGray bucket: " + bucketNo + " gray: " + grayNum);
        // bucket落在灰度范围内才算命中
        return bucketNo < grayNum * 100;
    }



    public static class DelayGrayTask implements Runnable {
        public DelayGrayTask() {
        }
        @Override
        public void run() {
            // Store values are written first; the two following tasks each return early unless
            // running in the main process with their switch on.
            syncFrequenciesToMmkv();
            syncDaysIntervalToMmkv();
            MonitorMigrateAbTask.reportMigrateAbDiffs();
            PureAbRefreshTask.refreshPureAbIfEnabled();
        }
    }
}
