/*
 * Collects startup timing for the remote-config SDK and sends it through the provider's pmmReport
 * under one report id. First-config reads are buffered in a shared static list: the first accepted
 * call also queues a one-time SDK-init report, each call queues one read report, and after the
 * tenth a task on the BS thread sends and clears the buffer 10 seconds later. Gateway timings skip
 * the buffer and are sent directly, sampled once per hundred calls. Everything is limited to the
 * main process and gated by a flow-control switch read once and cached.
 */
package com.valdanor.pinduoduo.arch.config.util;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.bean.RcReportData;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 监控RC sdk、readConfig、gateway耗时报告。
 */
public class CoreCostMonitor {

    private static final String TAG = "PinRC.CoreCostMonitor";
    private static final long PMM_REPORT_ID = 10177;
    private static final String REPORT_SWITCH_KEY = "ab_report_mango_core_cost_5510";
    private static final String PERF_VERSION_VALUE = "1";
    private static final String TYPE_COST_KEY = "type_cost";
    private static final String SDK_INIT_TYPE = "sdk_init";
    private static final String READ_FIRST_CONFIG_TYPE = "read_first_config";
    private static final String GATEWAY_TYPE = "gateway";
    private static final int MAX_REPORT_COUNT = 10;
    /**
     * -1 means unset, and only values above -1 are attached as data_init.
     */
    private static int initType = -1;
    private static final String DATA_INIT_KEY = "data_init";
    private static final String COST_SDK_INIT_KEY = "cost_sdk_init";
    private static final String COST_READ_FIRST_CONFIG_KEY = "cost_read_first_config";
    private static final String COST_GATEWAY_KEY = "cost_gateway";
    private static final String PERF_VERSION_KEY = "performance_improvement_version";
    private static final String FIRST_CONFIG_KEY_TAG = "first_config_key";
    private static final String FIRST_CONFIG_NUM_KEY = "first_config_num";
    /**
     * Evaluated once at class load, so the process check never changes afterwards.
     */
    private static final boolean isMainProcess = MUtils.isMainProcess();
    /**
     * Filled by addPendingReport under the synchronized reportFirstConfigCost, then drained and
     * cleared by the task that flushReports schedules.
     */
    private static List<RcReportData> pendingReports = new ArrayList<>();
    private static volatile CoreCostMonitor instance = null;
    /**
     * Stays -1 until setSdkInitCost is called, and reportSdkInit only queues a report for values
     * above 0.
     */
    private static long sdkInitCostMs = -1;
    /**
     * null 未初始化；true 上报；false 不上报
     */
    private Boolean reportEnabled = null;
    /**
     * Starts at 1 and doubles as the 1-based sequence number of each read report.
     * INIT_REPORT_COUNT is a compile-time constant, so reading it before its declaration still
     * gives 1.
     */
    private final AtomicInteger reportCount = new AtomicInteger(INIT_REPORT_COUNT);
    private static final int INIT_REPORT_COUNT = 1;
    private final AtomicBoolean sdkInitReported = new AtomicBoolean(false);
    /**
     * Cycles through 1..100 in reportGatewayCost to sample one call per hundred.
     */
    private final AtomicInteger gatewayCallCount = new AtomicInteger(INIT_GATEWAY_CALL_COUNT);
    private static final int INIT_GATEWAY_CALL_COUNT = 0;

    /**
     * Double-checked locking; the volatile field makes sure a second thread sees a fully built
     * instance.
     */
    public static CoreCostMonitor get() {
        if (instance == null) {
            synchronized (CoreCostMonitor.class) {
                if (instance == null) {
                    instance = new CoreCostMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Must be set before the first reportFirstConfigCost call to be reported, because
     * reportSdkInit runs only once.
     */
    public static void setSdkInitCost(long ct) {
        sdkInitCostMs = ct;
    }

    public static void setInitType(int type) {
        initType = type;
    }

    /**
     * cost and threadCpuCostTime are start readings of elapsedRealtime and
     * currentThreadTimeMillis, not durations. For example, cost 5000 with the clock now at 5120
     * gives a 120 ms read.
     */
    public synchronized void reportFirstConfigCost(long cost, long threadCpuCostTime, String firstConfigKey) {
        if (isReportDisabled()) return;
        if (reportCount.get() > MAX_REPORT_COUNT) return;
        // Runs before the read report is queued, so any SDK-init entry comes ahead of the first
        // read entry in the buffer.
        reportSdkInit();
        long costTimeMs = SystemClock.elapsedRealtime() - cost;
        long threadCpuCostTimeMs = SystemClock.currentThreadTimeMillis() - threadCpuCostTime;
        // The current count is passed as firstConfigNum, so the queued entries are numbered 1
        // through 10.
        reportReadConfig(costTimeMs, threadCpuCostTimeMs, firstConfigKey, reportCount.get());
        // Trace: the tenth call sees count 10, queues its report, bumps the count to 11 and
        // flushes. The eleventh call returns at the earlier check, so the flush is scheduled only
        // once.
        if (reportCount.incrementAndGet() > MAX_REPORT_COUNT) {
            flushReports();
        }
    }

    private void flushReports() {
        // 回调BS线程再上报
        ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#CoreCostReport", new Runnable() {
            @Override
            public void run() {
                // Sends each queued report, skipping null entries, then clears the whole list.
                Iterator iterator = SafeCollections.iterator(pendingReports);
                while (iterator.hasNext()) {
                    RcReportData report = (RcReportData) iterator.next();
                    if (report == null) continue;
                    Logger2.debug(TAG, "report tagMap: " + report.getTagMap() + " extraMap: "
                            + report.getExtraMap() + " costTimeMap: " + report.getCostTimeMap());
                    RemoteConfig.getRcProvider().pmmReport(PMM_REPORT_ID, report.getTagMap(), report.getExtraMap(), report.getCostTimeMap());
                }
                pendingReports.clear();
            }
        }, 10_000, TimeUnit.MILLISECONDS);
    }

    /**
     * The flag is set before the cost is checked, so if sdkInitCostMs is still at most 0 at this
     * point, no SDK-init report is ever queued.
     */
    private void reportSdkInit() {
        if (sdkInitReported.get()) return;
        sdkInitReported.set(true);
        Map<String, Long> costMap = new HashMap<>(1);
        Map<String, String> extraMap = new HashMap<>(4);
        {
            long ct = sdkInitCostMs;
            if (ct > 0) {
                SafeCollections.put(costMap, COST_SDK_INIT_KEY, ct);
                SafeCollections.put(extraMap, TYPE_COST_KEY, SDK_INIT_TYPE);
                SafeCollections.put(extraMap, PERF_VERSION_KEY, PERF_VERSION_VALUE);
                if (initType > -1) {
                    SafeCollections.put(extraMap, DATA_INIT_KEY, String.valueOf(initType));
                }
                Map<String, String> tagMap = new HashMap<>();
                SafeCollections.put(tagMap, "is_process_start_by_user", String.valueOf(RemoteConfig.getRcProvider().isProcessStartByUser()));
                addPendingReport(tagMap, extraMap, costMap);
            }
        }
    }

    /**
     * A negative wall duration queues nothing, but the debug log below is still written with the
     * values.
     */
    private void reportReadConfig(long costTimeMs, long threadCpuCostTimeMs, String firstConfigKey, int firstConfigNum) {
        Map<String, Long> costMap = new HashMap<>(1);
        Map<String, String> extraMap = new HashMap<>(7);
        {
            if (costTimeMs >= 0) {
                SafeCollections.put(costMap, COST_READ_FIRST_CONFIG_KEY, costTimeMs);
                // 记录线程真实耗时。
                SafeCollections.put(costMap, "threadCpuCostTime", threadCpuCostTimeMs);
                if (!TextUtils.isEmpty(firstConfigKey)) {
                    SafeCollections.put(extraMap, FIRST_CONFIG_KEY_TAG, firstConfigKey);
                }
                if (initType > -1) {
                    SafeCollections.put(extraMap, DATA_INIT_KEY, String.valueOf(initType));
                }
                SafeCollections.put(extraMap, TYPE_COST_KEY, READ_FIRST_CONFIG_TYPE);
                SafeCollections.put(extraMap, FIRST_CONFIG_NUM_KEY, String.valueOf(firstConfigNum));
                SafeCollections.put(extraMap, PERF_VERSION_KEY, PERF_VERSION_VALUE);
                Map<String, String> tagMap = new HashMap<>();
                if (firstConfigNum >= 0) {
                    SafeCollections.put(tagMap, "count", String.valueOf(firstConfigNum));
                }
                SafeCollections.put(tagMap, "is_process_start_by_user", String.valueOf(RemoteConfig.getRcProvider().isProcessStartByUser()));
                addPendingReport(tagMap, extraMap, costMap);
            }
        }
        Logger2.debug(TAG, "reportReadConfig. initType: %s; sdkInitCost: %sms; readFirstConfigCost: %sms; firstConfigNum: %s, firstConfigKey: %s, threadCpuCost: %d. ",
                initType, sdkInitCostMs, costTimeMs, firstConfigNum, firstConfigKey, threadCpuCostTimeMs);
    }

    /**
     * Bundles the three maps into one RcReportData; nothing is sent until flushReports runs.
     */
    private static void addPendingReport(Map<String, String> tagMap, Map<String, String> extraMap, Map<String, Long> costMap) {
        RcReportData data = new RcReportData();
        data.setTagMap(tagMap);
        data.setExtraMap(extraMap);
        data.setCostTimeMap(costMap);
        pendingReports.add(data);
    }

    /**
     * Trace: the first call moves the counter from 0 to 1, and 1 % 100 == 1, so it is reported.
     * Calls 2 to 100 are skipped. At 100 the counter resets to 0, so call 101 becomes 1 and is
     * reported, and so on.
     */
    public synchronized void reportGatewayCost(long cost) {
        if (isReportDisabled()) return;
        if (gatewayCallCount.get() >= INIT_GATEWAY_CALL_COUNT + 100) {
            gatewayCallCount.set(INIT_GATEWAY_CALL_COUNT);
        }
        // 每100次调用上报一次
        if (gatewayCallCount.incrementAndGet() % 100 != 1) return;
        Logger2.debug(TAG, "reportGatewayCost: %sms", gatewayCallCount.get());
        pmmReportGateway(cost);
    }

    /**
     * cost is an elapsedRealtime start reading, so the reported value is the time since then. No
     * tag map is sent for gateway reports.
     */
    private void pmmReportGateway(long cost) {
        Map<String, Long> costMap = new HashMap<>(1);
        SafeCollections.put(costMap, COST_GATEWAY_KEY, SystemClock.elapsedRealtime() - cost);
        Map<String, String> extraMap = new HashMap<>(2);
        SafeCollections.put(extraMap, TYPE_COST_KEY, GATEWAY_TYPE);
        SafeCollections.put(extraMap, PERF_VERSION_KEY, PERF_VERSION_VALUE);
        RemoteConfig.getRcProvider().pmmReport(PMM_REPORT_ID, null, extraMap, costMap);
    }


    /**
     * Outside the main process reporting is always off. The switch is read once, defaults to
     * false, and is cached for the life of the instance.
     */
    private synchronized boolean isReportDisabled() {
        if (!isMainProcess) return true;
        if (reportEnabled == null) {
            reportEnabled = RemoteConfig.instance().isFlowControl(REPORT_SWITCH_KEY, false);
        }
        return !NullUnboxGuard.unboxBoolean(reportEnabled);
    }
}
