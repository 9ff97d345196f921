/*
 * Holds process-wide feature switches and report sampling rates for remote config, kept in the
 * mango key-value store. A delayed task (setDelayGray, which runs RunnableImpl) copies the current
 * control-center values into that store. The public getters read the store once, cache the result
 * in a static field and return that cache on every later call. So a getter first called before the
 * task runs keeps the store's earlier value until the process restarts. isInGray places the device
 * in one of 100 buckets for percentage rollouts.
 */
package com.valdanor.pinduoduo.arch.config.mango.util;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.util.ControlCenterHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.Maps;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.basekit.util.NumberUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class GrayUtils {

    private static final String TAG = "RemoteConfig.GrayUtils";

    private static final AtomicBoolean hasSetMMKVErrorBottom = new AtomicBoolean(false);
    private static boolean openMMKVErrorBottom;

    private static final AtomicBoolean hasSetReportFrequency = new AtomicBoolean(false);
    private static final AtomicBoolean hasOpenFixExpReportTime = new AtomicBoolean(false);
    private static boolean openFixExpReportTime = false;
    private static final AtomicBoolean hasOpenExpRandomReport = new AtomicBoolean(false);
    private static boolean openExpRandomReport = false;

    private static final AtomicBoolean hasOpenExpRelateCmtPmmSwitch = new AtomicBoolean(false);
    private static boolean openExpRelateCmtPmmReport = false;

    private static final AtomicBoolean hasOpenTriggerFullUpdate = new AtomicBoolean(false);
    private static boolean openTriggerFullUpdate = false;

    /**
     * Used both when the control center yields 0 and when the store has no report_frequency entry.
     */
    private static final int DEFAULT_REPORT_FREQUENCY = 200;
    private static int reportFrequency = DEFAULT_REPORT_FREQUENCY;

    private static final AtomicBoolean hasSetConfigReportFrequency = new AtomicBoolean(false);
    private static final AtomicBoolean hasSetAbReportFrequency = new AtomicBoolean(false);
    private static final AtomicBoolean hasSetExpReportFrequency = new AtomicBoolean(false);
    /**
     * These default to 1 when the store has no entry. A stored 0 is returned as is, since the
     * setter never replaces 0 for these keys.
     */
    private static int reportConfigFrequency = 1;
    private static int reportAbFrequency = 1;
    private static int reportExpFrequency = 1;


    /**
     * Defaults to true when the store has no entry, unlike the other boolean switches here, which
     * default to false.
     */
    public static boolean openMMKVErrorBottom() {
        if (hasSetMMKVErrorBottom.get()) {
            return openMMKVErrorBottom;
        }

        // The flag is set only after the field is written, so a thread that sees it true on the
        // fast path also sees the loaded value.
        synchronized (hasSetMMKVErrorBottom) {
            openMMKVErrorBottom = Initializer.getMangoKv().getBoolean("mmkv_error_bottom_switch", true);
            hasSetMMKVErrorBottom.set(true);
        }
        return openMMKVErrorBottom;
    }

    public static boolean getExpRelateCmtPmmReport() {
        if (hasOpenExpRelateCmtPmmSwitch.get()) {
            return openExpRelateCmtPmmReport;
        }

        synchronized (hasOpenExpRelateCmtPmmSwitch) {
            openExpRelateCmtPmmReport = Initializer.getMangoKv().getBoolean("open_exp_relate_cmt_pmm_report", false);
            hasOpenExpRelateCmtPmmSwitch.set(true);
        }
        return openExpRelateCmtPmmReport;
    }


    /**
     * No getter in this class reads open_process_lock_modify back.
     */
    private static void setOpenProcessLockModify() {
        boolean enable = ControlCenterHelper.getControlCenter().openProcessLockModify();
        Initializer.getMangoKv().putBoolean("open_process_lock_modify", enable);
    }

    private static void setMMKVErrorBottomSwitch() {
        boolean enable = ControlCenterHelper.getControlCenter().openMMKVErrorBottom();
        Initializer.getMangoKv().putBoolean("mmkv_error_bottom_switch", enable);
    }

    /**
     * Example: a control-center value that NumberUtils.parseInt turns into 0 stores 200 under
     * report_frequency. The three per-type frequencies are stored exactly as parsed, 0 included.
     */
    private static void setReportFrequency() {
        int value = NumberUtils.parseInt(ControlCenterHelper.getControlCenter().getReportFrequency());
        if (value == 0) {
            value = DEFAULT_REPORT_FREQUENCY;
        }
        Initializer.getMangoKv().putInt("report_frequency", value);

        int configValue = NumberUtils.parseInt(ControlCenterHelper.getControlCenter().getReportConfigFrequency());
        Initializer.getMangoKv().putInt("report_config_frequency", configValue);

        int abValue = NumberUtils.parseInt(ControlCenterHelper.getControlCenter().getReportAbFrequency());
        Initializer.getMangoKv().putInt("report_ab_frequency", abValue);

        int expValue = NumberUtils.parseInt(ControlCenterHelper.getControlCenter().getReportExpFrequency());
        Initializer.getMangoKv().putInt("report_exp_frequency", expValue);
    }

    /**
     * Returns 200 if report_frequency has not yet been written to the store when this is first
     * called.
     */
    public static int getReportFrequency() {
        if (hasSetReportFrequency.get()) {
            return reportFrequency;
        }

        synchronized (hasSetReportFrequency) {
            reportFrequency = Initializer.getMangoKv().getInt("report_frequency", DEFAULT_REPORT_FREQUENCY);
            hasSetReportFrequency.set(true);
        }
        return reportFrequency;
    }

    public static int getReportConfigFrequency() {
        if (hasSetConfigReportFrequency.get()) {
            return reportConfigFrequency;
        }

        synchronized (hasSetConfigReportFrequency) {
            reportConfigFrequency = Initializer.getMangoKv().getInt("report_config_frequency", 1);
            hasSetConfigReportFrequency.set(true);
        }
        return reportConfigFrequency;
    }

    public static int getReportAbFrequency() {
        if (hasSetAbReportFrequency.get()) {
            return reportAbFrequency;
        }

        synchronized (hasSetAbReportFrequency) {
            reportAbFrequency = Initializer.getMangoKv().getInt("report_ab_frequency", 1);
            hasSetAbReportFrequency.set(true);
        }
        return reportAbFrequency;
    }

    public static int getReportExpFrequency() {
        if (hasSetExpReportFrequency.get()) {
            return reportExpFrequency;
        }

        synchronized (hasSetExpReportFrequency) {
            reportExpFrequency = Initializer.getMangoKv().getInt("report_exp_frequency", 1);
            hasSetExpReportFrequency.set(true);
        }
        return reportExpFrequency;
    }

    public static boolean getOpenFixExpReportTime() {
        if (hasOpenFixExpReportTime.get()) {
            return openFixExpReportTime;
        }

        synchronized (hasOpenFixExpReportTime) {
            openFixExpReportTime = Initializer.getMangoKv().getBoolean("open_fix_exp_report_time", false);
            hasOpenFixExpReportTime.set(true);
        }
        return openFixExpReportTime;
    }

    private static void setOpenFixExpReportTime() {
        boolean enable = ControlCenterHelper.getControlCenter().openFixExpReportTime();
        Initializer.getMangoKv().putBoolean("open_fix_exp_report_time", enable);
    }

    public static boolean getOpenExpRandomReport() {
        if (hasOpenExpRandomReport.get()) {
            return openExpRandomReport;
        }

        synchronized (hasOpenExpRandomReport) {
            openExpRandomReport = Initializer.getMangoKv().getBoolean("ab_trigger_random_report_switch", false);
            hasOpenExpRandomReport.set(true);
        }
        return openExpRandomReport;
    }

    private static void setOpenExpRandomReport() {
        boolean enable = ControlCenterHelper.getControlCenter().openExpRandomReport();
        Initializer.getMangoKv().putBoolean("ab_trigger_random_report_switch", enable);
    }

    private static void setOpenExpRelateCmtPmmReport() {
        boolean enable = ControlCenterHelper.getControlCenter().openExpRelateCmtPmmReport();
        Initializer.getMangoKv().putBoolean("open_exp_relate_cmt_pmm_report", enable);
    }

    /**
     * Reads the gray fraction from the control center on every call instead of caching it. 0.0f is
     * the fallback handed to NumberUtils.parseFloat, and a gray of 0.0 puts no bucket in gray.
     */
    public static boolean openReportLocalDataEmpty() {
        String judgmentBasis = "open_report_local_data_empty";
        float gray = NumberUtils.parseFloat(ControlCenterHelper.getControlCenter().getReportLocalDataEmptyGray(), 0.0f);
        return isInGray(gray, judgmentBasis);
    }

    /**
     * The same device and judgmentBasis always land in the same bucket. topGrayment is a fraction:
     * with 0.5 the threshold is 50.0, so buckets 0 to 49 are in gray, and 1.0 admits all 100
     * buckets.
     */
    private static boolean isInGray(float topGrayment, String judgmentBasis) {
        String keyString = judgmentBasis + Foundation.instance().appTools().deviceId();
        String key = Util.md5(keyString).toUpperCase();
        // String.hashCode can be negative and Java's % keeps the sign. For example -137 % 100 =
        // -37, which the next step shifts to 63, so the bucket stays in 0..99.
        int keyNum = key.hashCode() % 100;
        if (keyNum < 0) {
            keyNum = keyNum + 100;
        }
        Logger.info("RemoteConfig.Mutil","isInGray bucket: " + keyNum + " gray: " + topGrayment);
        return keyNum < (topGrayment * 100.0f);
    }


    // 特殊灰度，10s后开启
    public static void setDelayGray() {
        // Runs RunnableImpl once on the BS pool after 10,000 ms. Each call to this method
        // schedules another run.
        ThreadPool.instance().schedule(ThreadBiz.BS, "RemoteConfig#setDelayGray",
                new RunnableImpl(),
                10 * 1000,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Order matters: setOpenExpRandomReport writes its switch before setExpTriggerRandomReportTest
     * reads it, so a first read of that switch here sees the fresh control-center value.
     * setExpTestKey registers another listener on each run.
     */
    public static class RunnableImpl implements Runnable {

        @Override
        public void run() {
            setOpenProcessLockModify();
            setMMKVErrorBottomSwitch();
            setReportFrequency();
            setExpTestKey();
            setOpenFixExpReportTime();
            setOpenExpRandomReport();
            setExpTriggerRandomReportTest();
            setOpenExpRelateCmtPmmReport();
            setOpenTriggerFullUpdate();
        }
    }

    /**
     * Does nothing when the control center turns off exp config checks. Otherwise it sends event
     * 11145 at once with the exp.test_config_digest value ("" as the default) under two keys, plus
     * whether the call came from the change listener.
     */
    private static void reportTestExp(boolean isChanged) {
        if (!ControlCenterHelper.getControlCenter().shouldExpConfigCheck()) {
            return;
        }
        String testFlag = RemoteConfig.instance().getExpValue("exp.test_config_digest", "");
        ReportUtils.immediatelyReport(11145L, Maps.create("ab_exp_key", testFlag)
                .put("test_exp_config_value", testFlag)
                .put("exp_config_listener", String.valueOf(isChanged))
                .map(), null, null);
    }

    /**
     * Reports the current value once with isChanged false. It then registers a listener that
     * reports again with true each time exp.test_config_digest changes.
     */
    public static void setExpTestKey() {
        reportTestExp(false);

        RemoteConfig.staticRegisterExpKeyChangedListener("exp.test_config_digest", false, () -> {
            reportTestExp(true);
        });
    }

    /**
     * Acts only in the long-link process with the random-report switch on. It then schedules five
     * test reports at 0, 1, 2, 3 and 4 minutes. Each logs the test_exp_random_report value and
     * calls manualTrackTag with an empty map.
     */
    public static void setExpTriggerRandomReportTest() {
        if (!MUtils.isLongLinkProcess()) {
            return;
        }
        if (!getOpenExpRandomReport()) {
            return;
        }
        for (int i = 0; i < 5; i++) {
            ThreadPool.instance()
                    .schedule(ThreadBiz.BS, "RemoteConfig#setExpTriggerRandomReportTest",
                            new Runnable() {
                                @Override
                                public void run() {
                                    Logger.info(TAG, "test autoTrackTag report, exp value is: " + RemoteConfig.instance().getExpValue("test_exp_random_report", "0"));
                                    RemoteConfig.instance().manualTrackTag("test_exp_random_report",new HashMap<>());
                                    Logger.info(TAG, "test manualTrackTag report");
                                }
                            },
                            i,
                            TimeUnit.MINUTES);
        }
    }

    /**
     * Same lazy cache as the other switches, defaulting to false when the store has no entry.
     */
    public static boolean openTriggerFullUpdate() {
        if (hasOpenTriggerFullUpdate.get()) {
            return openTriggerFullUpdate;
        }

        synchronized (hasOpenTriggerFullUpdate) {
            openTriggerFullUpdate = Initializer.getMangoKv().getBoolean("ab_open_trigger_full_update", false);
            hasOpenTriggerFullUpdate.set(true);
        }
        return openTriggerFullUpdate;
    }

    private static void setOpenTriggerFullUpdate() {
        boolean enable = ControlCenterHelper.getControlCenter().openTriggerFullUpdate();
        Initializer.getMangoKv().putBoolean("ab_open_trigger_full_update", enable);
    }
}
