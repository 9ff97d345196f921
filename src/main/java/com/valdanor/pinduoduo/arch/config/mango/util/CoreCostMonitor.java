/*
 * Collects startup timing samples and sends them to the reporting channel under one group id, only
 * in the main process and only while the flow-control switch is on. initCost and initType must be
 * set before the first recorded read for their values to be included. Each of the first ten
 * readConfigCost calls queues a record, and the first call also queues the SDK init cost once when
 * it is positive. The tenth call schedules a single background task that sends and clears the
 * queue ten seconds later. gatewayCost reports at once, but only for one call in every hundred.
 */
package com.valdanor.pinduoduo.arch.config.mango.util;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.mango.bean.ReportBean;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * Monitor time consumption of certain stages of Mango.
 * </p>
 * <p>
 * Just estimate time consumption and it may be a little not accurate.
 * </p>
 *
 */

public class CoreCostMonitor {

    private static final String KEY_FIRST_CONFIG_KEY = "first_config_key";
    private static final String KEY_FIST_CONFIG_NUM = "first_config_num";
    private static final String KEY_USE_MANGO = "use_mango";

    private static final String TAG = "Mango.CoreCostMonitor";
    private static final String COST_SDK_INIT = "cost_sdk_init";
    private static final String COST_READ_CONFIG_FIRST = "cost_read_first_config";
    private static final String COST_GATEWAY = "cost_gateway";
    private static final String VERSION_PERFORMANCE_IMPROVEMENT = "1";
    private static final String KEY_VERSION = "performance_improvement_version";
    private static final String AB_REPORT_MANGO_CORE_COST_5510 = "ab_report_mango_core_cost_5510";

    /**
     * Possible values for initType, reported as the data_init extra; -1 means unset and is left
     * out of reports.
     */
    public static final int DATA_INIT_PRESET = 0;

    public static final int DATA_INIT_LOCAL = 1;

    public static final int DATA_INIT_MERGE = 2;

    private static final long GROUP_ID = 10177;

    private static final String TYPE_SDK_INIT = "sdk_init";
    private static final String TYPE_GATEWAY = "gateway";
    private static final String TYPE_READ_FIRST_CONFIG = "read_first_config";
    private static final String TYPE_INIT = "data_init";
    private static final String TYPE_COST = "type_cost";
    /**
     * Computed once at class load; outside the main process isDisable returns true, so nothing is
     * recorded.
     */
    private static final boolean isMainProcess = MUtils.isMainProcess();

    private static final int MAX_FIRST_CONFIG_NUM = 10;
    private static int initType = -1;

    /**
     * Pending records, filled by readConfigCost under the instance lock and emptied by the
     * scheduled report task.
     */
    private static List<ReportBean> mReportInfos = new ArrayList<>();

    private static volatile CoreCostMonitor INSTANCE = null;

    /**
     * Stays -1 until initCost is called; only a positive value produces an init record.
     */
    private static long sdkInitCost = -1;

    /**
     * Null until isDisable first runs, then holds the flow-control answer for the life of this
     * instance.
     */
    private Boolean enable = null;

    /**
     * One-based position of the next read to record; once it passes MAX_FIRST_CONFIG_NUM,
     * recording stops.
     */
    private final AtomicInteger firstTenConfig = new AtomicInteger(1);

    private final AtomicBoolean initCostReported = new AtomicBoolean(false);
    /**
     * Call counter for gatewayCost sampling, cycling from 1 to 100.
     */
    private final AtomicInteger sample = new AtomicInteger(0);

    public static CoreCostMonitor get() {
        if (INSTANCE == null) {
            synchronized (CoreCostMonitor.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CoreCostMonitor();
                }
            }
        }
        return INSTANCE;
    }

    public static void initCost(long value) {
        sdkInitCost = value;
    }

    public static void initType(int type) {
        initType = type;
    }

    /**
     * beginAt must come from elapsedRealtime and threadCpuBeginAt from currentThreadTimeMillis,
     * because each cost is the difference from the same clock read now.
     */
    public synchronized void readConfigCost(long beginAt, long threadCpuBeginAt, boolean useMango, String firstConfigKey) {
        if (isDisable()) {
            return;
        }

        if (firstTenConfig.get() > MAX_FIRST_CONFIG_NUM) {
            return;
        }
        reportInitCost();
        // 把前 MAX_FIRST_CONFIG_NUM 次读取配置的耗时都记录下来
        reportReadConfig(useMango, SystemClock.elapsedRealtime() - beginAt, SystemClock.currentThreadTimeMillis() - threadCpuBeginAt, firstConfigKey, firstTenConfig.get());

        // On the tenth call the counter moves from 10 to 11, so report runs exactly once; later
        // calls return at the check above.
        if (firstTenConfig.incrementAndGet() > MAX_FIRST_CONFIG_NUM) {
            report();
        }
    }

    private void report() {
        reportNew();
    }

    private void reportNew() {
        // Delivery runs off the calling thread on the BS pool after a 10-second delay; the list is
        // cleared once every queued record has been sent.
        ThreadPool.instance().scheduleTask(ThreadBiz.BS, "RemoteConfig#CoreCostReport", new Runnable() {
            @Override
            public void run() {
                for (ReportBean info : mReportInfos) {
                    if (info == null) {
                        continue;
                    }
                    Logger.debug(TAG, "report tagMap: " + info.getTagMap() + " extraMap: " + info.getExtraMap() + " costTimeMap: " + info.getCostTimeMap());
                    RemoteConfig.getRcProvider().cmtReport(GROUP_ID, info.getTagMap(), info.getExtraMap(), info.getCostTimeMap());
                }
                mReportInfos.clear();
            }
        }, 10 * 1000, TimeUnit.MILLISECONDS);
    }

    private void reportInitCost() {
        // The separate get and set are not atomic, but the only caller holds the instance lock, so
        // the init record is queued at most once. The flag is set even when sdkInitCost is not
        // positive, so no init record is queued on later calls.
        if (initCostReported.get()) {
            return;
        }
        initCostReported.set(true);
        Map<String, Long> costMap = new HashMap<>(1);
        Map<String, String> extraMap = new HashMap<>(4);
        if (sdkInitCost > 0) {
            costMap.put(COST_SDK_INIT, sdkInitCost);

            extraMap.put(TYPE_COST, TYPE_SDK_INIT); // 区分为 sdk 的初始化耗时
            extraMap.put(KEY_VERSION, VERSION_PERFORMANCE_IMPROVEMENT);
            if (initType > -1) {
                extraMap.put(TYPE_INIT, String.valueOf(initType));
            }
            Map<String, String> tagMap = new HashMap<>();
            tagMap.put("is_process_start_by_user", "" + RemoteConfig.getIsProcessStartByUser());

            addReportBean(tagMap, extraMap, costMap);
        }
    }

    private void reportReadConfig(boolean useMango, long costTime, long threadCpuCostTime,
                                  String firstConfigKey, int firstConfigCntPos) {
        Map<String, Long> costMap = new HashMap<>(1);
        Map<String, String> extraMap = new HashMap<>(7);

        // A negative elapsed time produces no record, but the debug log below still runs.
        if (costTime >= 0) {
            costMap.put(COST_READ_CONFIG_FIRST, costTime);
            // thread cpu cost time
            costMap.put("threadCpuCostTime", threadCpuCostTime);

            if (!TextUtils.isEmpty(firstConfigKey)) {
                extraMap.put(KEY_FIRST_CONFIG_KEY, firstConfigKey);
            }

            if (initType > -1) {
                extraMap.put(TYPE_INIT, String.valueOf(initType));
            }

            extraMap.put(TYPE_COST, TYPE_READ_FIRST_CONFIG); // 区分为读取第一个 config 的耗时
            extraMap.put(KEY_FIST_CONFIG_NUM, String.valueOf(firstConfigCntPos));
            extraMap.put(KEY_USE_MANGO, useMango ? "1" : "0");
            extraMap.put(KEY_VERSION, VERSION_PERFORMANCE_IMPROVEMENT);

            Map<String, String> tagMap = new HashMap<>();
            if (firstConfigCntPos >= 0) {
                tagMap.put("count", String.valueOf(firstConfigCntPos));
            }
            tagMap.put("is_process_start_by_user", "" + RemoteConfig.getIsProcessStartByUser());

            addReportBean(tagMap, extraMap, costMap);
        }
        Logger.debug(TAG, "reportReadConfig. useMango: %s; initType: %s; sdkInitCost: %sms; "
                + "readFirstConfigCost: %sms; firstConfigNum: %s, firstConfigKey: %s, threadCpuCost: %d. ",
                useMango, initType, sdkInitCost, costTime, firstConfigCntPos, firstConfigKey, threadCpuCostTime);
    }

    private static void addReportBean(Map<String, String> tagMap, Map<String, String> extraMap, Map<String, Long> costTimeMap) {
        ReportBean bean = new ReportBean();
        bean.setTagMap(tagMap);
        bean.setExtraMap(extraMap);
        bean.setCostTimeMap(costTimeMap);

        mReportInfos.add(bean);
    }

    public synchronized void gatewayCost(long beginAt) {
        if (isDisable()) {
            return;
        }
        // Example: the counter goes from 0 to 1, and 1 % 100 == 1, so the call is reported. Calls
        // 2 to 100 are skipped; at 100 the counter resets to 0, so the 101st call reports again.
        final int SAMPLE = 100;
        if (sample.get() >= SAMPLE) {
            sample.set(0);
        }
        if (sample.incrementAndGet() % SAMPLE != 1) {
            return;
        }
        Logger.debug(TAG, "reportGatewayCost: %sms", sample.get());
        reportGatewayCost(beginAt);
    }

    private void reportGatewayCost(long beginAt) {
        Map<String, Long> costMap = new HashMap<>(1);
        long now = SystemClock.elapsedRealtime();
        costMap.put(COST_GATEWAY, now - beginAt);

        Map<String, String> extraMap = new HashMap<>(2);
        extraMap.put(TYPE_COST, TYPE_GATEWAY);
        extraMap.put(KEY_VERSION, VERSION_PERFORMANCE_IMPROVEMENT);

        // Sent directly without a tag map, unlike the queued read records.
        RemoteConfig.getRcProvider().cmtReport(GROUP_ID, null, extraMap, costMap);
    }

    /**
     * Synchronized so the flow-control lookup runs once; its answer is then reused from enable.
     */
    private synchronized boolean isDisable() {
        if (!isMainProcess) {
            return true;
        }
        if (enable == null) {
            enable = RemoteConfig.instance().isFlowControl(AB_REPORT_MANGO_CORE_COST_5510, false);
        }
        return !enable;
    }
}
