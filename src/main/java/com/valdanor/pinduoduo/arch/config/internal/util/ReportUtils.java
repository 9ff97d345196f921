/*
 * Sends remote-config timing and version-update metrics through the provider's pmmReport or the
 * event tracker, mostly on background threads. Cost-time samples take two steps: the
 * reportCostTime variants post to a worker handler that calls collectCostTime, which buffers one
 * RcReportData per sample in the shared costTimeBeans list. flushCostTimeReports later posts a
 * task that sends each buffered entry under id 10465 and clears the list. The cold-start reports
 * fire at most once per process through the two flags. The other methods report on the calling
 * thread, on an io task, or after a fixed delay.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.text.TextUtils;
import android.util.Log;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.bean.RcReportData;
import com.valdanor.pinduoduo.arch.config.util.CvParser;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReportUtils {
    private static final String TAG = "PinRC.ReportUtils";

    private static final int REPORT_ID = 91319;

    /**
     * Buffer filled by collectCostTime and drained by flushCostTimeReports; it starts empty and
     * grows until a flush runs.
     */
    private static List<RcReportData> costTimeBeans = new ArrayList<>();
    /**
     * Set by the matching cold-start method and never reset, so each of those reports is scheduled
     * at most once per process.
     */
    private static AtomicBoolean configReportScheduled = new AtomicBoolean(false);
    private static AtomicBoolean expReportScheduled = new AtomicBoolean(false);

    public static void reportCostTime(final String type, final long costTime) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // An empty abKey and the -1 values mean the ab_key, count and threadCpuCostTime
                // entries are left out of the report.
                collectCostTime(type, "", costTime, -1, -1);
            }
        };
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.BS).post("RemoteConfig#costTimeReport", task);
    }

    public static void reportCostTimeWithCpu(final String type, final long costTime, final long threadCpuCostTime) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                collectCostTime(type, "", costTime, -1, threadCpuCostTime);
            }
        };
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.BS).post("RemoteConfig#costTimeReport", task);
    }

    /**
     * Non-main processes add nothing. Tags hold the type, the optional ab_key and count, and
     * whether the process was started by the user. The cost map always has costTime and adds
     * threadCpuCostTime only when it is non-negative; for example, count -1 and cpu 12 give tags
     * without count and a map of costTime plus threadCpuCostTime=12. The method is synchronized so
     * concurrent collectors append to the list one at a time.
     */
    public synchronized static void collectCostTime(String type, String abKey, long costTime, int count, long threadCpuCostTime) {
        if (!MUtils.isMainProcess())
            return;

        Logger2.info(TAG, "cost time report tagType %s, costTime: %d, threadCpuCostTime: %d", type, costTime,  threadCpuCostTime);
        Map<String, String> tagMap = new HashMap<>();
        SafeCollections.put(tagMap,"type", type);
        if (!TextUtils.isEmpty(abKey)) {
            SafeCollections.put(tagMap,"ab_key", abKey);
        }
        if (count >= 0) {
            SafeCollections.put(tagMap,"count", String.valueOf(count));
        }

        SafeCollections.put(tagMap,"is_process_start_by_user", String.valueOf(RemoteConfig.getRcProvider().isProcessStartByUser()));
        Map<String, Long> costTimeMap = new HashMap<>();
        SafeCollections.put(costTimeMap,"costTime", costTime);
        if (threadCpuCostTime >= 0) {
            SafeCollections.put(costTimeMap,"threadCpuCostTime", threadCpuCostTime);
        }

        RcReportData reportBean = new RcReportData();
        reportBean.setTagMap(tagMap);
        reportBean.setCostTimeMap(costTimeMap);
        costTimeBeans.add(reportBean);
    }


    /**
     * Reports a version change under id 10465, tagged with the current process name. The versions
     * go in the string map, plus an ab_version_equal marker when they match. Exceptions are
     * logged, not thrown.
     */
    public static void reportTitanUpdate(long oldAbVersion, long newAbVersion) {
        try {
            Map<String, String> tagMap = new HashMap<>();
            tagMap.put("type", "ab_titan_update");
            tagMap.put("ab_update_process_name", Foundation.instance().appTools().processName());
            Map<String, String> strHashMap = new HashMap<>();
            strHashMap.put("ab_old_version", oldAbVersion + "");
            strHashMap.put("ab_new_version", newAbVersion + "");
            if (oldAbVersion == newAbVersion) {
                strHashMap.put("ab_version_equal", "ab_version_equal");
            }
            RemoteConfig.getRcProvider().pmmReport(10465, tagMap, strHashMap, null);
        } catch (Exception e) {
            Logger2.error(TAG, "reportTitanUpdate exception", e);
        }
    }

    /**
     * Same report as reportTitanUpdate, but the versions go in the long map and no equality marker
     * is added.
     */
    public static void reportExpTitanUpdate(long oldExpAbVer, long newExpAbVer) {
        try {
            Map<String, String> tagMap = new HashMap<>();
            tagMap.put("type", "exp_ab_titan_update");
            tagMap.put("ab_update_process_name", Foundation.instance().appTools().processName());
            Map<String, Long> longHashMap = new HashMap<>();
            longHashMap.put("exp_ab_old_version", oldExpAbVer);
            longHashMap.put("exp_ab_new_version", newExpAbVer);
            RemoteConfig.getRcProvider().pmmReport(10465, tagMap, null, longHashMap);
        } catch (Exception e) {
            Logger2.error(TAG, "reportExpTitanUpdate exception", e);
        }
    }

    public static void reportConfigTitanUpdate(String oldCv, String newCv) {
        try {
            Map<String, String> tagMap = new HashMap<>();
            tagMap.put("type", "config_titan_update");
            tagMap.put("ab_update_process_name", Foundation.instance().appTools().processName());
            Map<String, String> strHashMap = new HashMap<>();
            // Concatenating with "" turns a null cv into the text "null" instead of failing.
            strHashMap.put("ab_old_version", oldCv + "");
            strHashMap.put("ab_new_version", newCv + "");
            // TextUtils.equals treats two nulls as equal, so inputs that are both null also get
            // the marker.
            if (TextUtils.equals(oldCv, newCv)) {
                strHashMap.put("ab_version_equal", "ab_version_equal");
            }
            RemoteConfig.getRcProvider().pmmReport(10465, tagMap, strHashMap, null);
        } catch (Exception e) {
            Logger2.error(TAG, "reportTitanUpdate exception", e);
        }
    }

    /**
     * Only the first call in the main process schedules a report 5000 ms later. Later calls return
     * early because the flag stays set, and the method is synchronized so the check and the set
     * happen together.
     */
    public static synchronized void reportColdStartConfigUpdate(final String localCv, final String newCv, boolean openSwitch) {
        try {
            if (!MUtils.isMainProcess())
                return;
            if (configReportScheduled.get())
                return;

            configReportScheduled.set(true);
            ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#reportColdStartConfigUpdate", new Runnable() {
                @Override
                public void run() {
                    Map<String, String> tagMap = new HashMap<>();
                    SafeCollections.put(tagMap, "type", "config_update_accelerate_effect");
                    SafeCollections.put(tagMap, "switch", "" + openSwitch);
                    // Computed when the task runs, from the cvs captured at the first call.
                    SafeCollections.put(tagMap, "needUpdated", "" + needsConfigUpdate(localCv, newCv));
                    Map<String, String> strHashMap = new HashMap<>();
                    SafeCollections.put(strHashMap, "localCV", "" + localCv);
                    SafeCollections.put(strHashMap, "remoteCV", "" + newCv);
                    RemoteConfig.getRcProvider().pmmReport(10177, tagMap, strHashMap, null);
                    Logger2.info(TAG, "reportColdStartConfigUpdate map: " + tagMap + " dataMap:" + strHashMap);
                }
            }, 5000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Logger2.error(TAG, "reportTitanUpdate exception", e);
        }
    }


    /**
     * Experiment counterpart of reportColdStartConfigUpdate, guarded by its own flag so each of
     * the two reports can be sent once independently.
     */
    public static synchronized void reportColdStartExpUpdate(final long oldExpAbVer, final long newExpAbVer, boolean openSwitch) {
        try {
            if (!MUtils.isMainProcess())
                return;
            if (expReportScheduled.get())
                return;

            expReportScheduled.set(true);
            ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#reportColdStartExpUpdate", new Runnable() {
                @Override
                public void run() {
                    Map<String, String> tagMap = new HashMap<>();
                    SafeCollections.put(tagMap, "type", "exp_update_accelerate_effect");
                    SafeCollections.put(tagMap, "expSwitch", "" + openSwitch);
                    // True only when the new version is strictly newer: old 5 and new 5 give
                    // false, old 5 and new 6 give true.
                    SafeCollections.put(tagMap, "expNeedUpdate", (newExpAbVer > oldExpAbVer) + "");
                    Map<String, Long> dataMap = new HashMap<>();
                    SafeCollections.put(dataMap, "oldExpAbVer", oldExpAbVer);
                    SafeCollections.put(dataMap, "newExpAbVer", newExpAbVer);
                    RemoteConfig.getRcProvider().pmmReport(10177, tagMap, null, dataMap);
                    Logger2.info(TAG, "reportColdStartConfigUpdate map: " + tagMap + " dataMap:" + dataMap);
                }
            }, 5000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Logger2.error(TAG, "reportTitanUpdate exception", e);
        }
    }

    /**
     * Checks run in order: a null or invalid new cv never updates, an identical cv never updates,
     * a local cv rejected by isValidWithVersion always updates, and otherwise the parsed versions
     * decide. For example, a valid new cv against a null local cv passes the equality check and
     * returns true if CvParser rejects the local value.
     */
    private static boolean needsConfigUpdate(String localCv, String newCv) {
        if (newCv == null) {
            return false;
        }
        // invalid cv, won't update
        if (!CvParser.isValidCv(newCv)) {
            return false;
        }
        // means the cv is identical, won't update
        if (Objects.equals(localCv, newCv)) {
            Logger2.debug(TAG, "newCv %s equals to localCv %s, won't update", newCv, localCv);
            return false;
        }
        if (!CvParser.isValidWithVersion(localCv, true)) { // invalid local cv
            return true;
        }
        CvParser localCvParser = new CvParser(localCv);
        CvParser newCvParser = new CvParser(newCv);
        return newCvParser.isNewerThan(localCvParser);
    }


    public static void flushCostTimeReports() {
        // Returning early avoids posting a task when nothing was collected.
        if (costTimeBeans.isEmpty()) {
            return;
        }

        Runnable reportRunnable = new Runnable() {
            @Override
            public void run() {
                Logger2.info(TAG, "ab cost time start report size %d", SafeCollections.size(costTimeBeans));
                Iterator iterator = SafeCollections.iterator(costTimeBeans);
                while (iterator.hasNext()) {
                    RcReportData reportBean = (RcReportData) iterator.next();
                    if (reportBean == null) {
                        Logger2.info(TAG, "reportBean is null");
                        continue;
                    }
                    // The tag map and cost map built by collectCostTime go out as tags and long
                    // values; null entries are skipped.
                    RemoteConfig.getRcProvider().pmmReport(10465, reportBean.getTagMap(), null, reportBean.getCostTimeMap());
                }
                // Cleared after sending, so the next flush sends only samples collected since
                // then.
                costTimeBeans.clear();
            }
        };
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.BS).post("RemoteConfig#cmtReport", reportRunnable);
    }

    public static void immediatelyReportPmm(final long reportId, final Map<String, String> tagMap, final Map<String, String> strHashMap, final Map<String, Long> longHashMap) {
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "RemoteConfig#immediatelyReportPmm", new NoLogRunnable() {
            @Override
            public void run() {
                if (tagMap != null) {
                    // Stamps the build code into the caller's own tag map before sending; a null
                    // tag map is passed on without it.
                    SafeCollections.put(tagMap, "internal_version", AppBuildConfig.buildCode);
                }
                RemoteConfig.getRcProvider().pmmReport(reportId, tagMap, strHashMap, longHashMap);
            }
        });
    }


    public static void delayReportPmm(long reportId, final Map<String, String> tagMap, final Map<String, String> strHashMap, final Map<String, Long> longHashMap) {
        // Sends the maps unchanged ten seconds after the call, on a scheduled task.
        ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "delayReport", new Runnable() {
            @Override
            public void run() {
                Logger2.info(TAG, "delayReport strMap %s", strHashMap);
                RemoteConfig.getRcProvider().pmmReport(reportId, tagMap, strHashMap, longHashMap);
            }
        }, 10, TimeUnit.SECONDS);
    }

    /**
     * After a delay, logs the throwable and sends a custom event with REPORT_ID and tags for type
     * and biz BS. The stack trace is added as an extra only when it is non-empty.
     */
    public static void reportDummyInstance(final String type, final Throwable throwable) {
        ThreadPool.getInstance().delayTask(ThreadBiz.BS, "RemoteConfig#reportDummy", new Runnable() {
            @Override
            public void run() {
                Logger2.error(TAG, "report get dummy instance", throwable);
                Map<String, String> tagMap = new HashMap<>();
                SafeCollections.put(tagMap, "type", type);
                SafeCollections.put(tagMap, "biz", "BS");

                Map<String, String> extraMap = new HashMap<>();
                String stack = Log.getStackTraceString(throwable);
                if (!TextUtils.isEmpty(stack)) {
                    SafeCollections.put(extraMap, "stack", stack);
                }
                CustomReportParams params = new CustomReportParams.Builder()
                        .setId(REPORT_ID)
                        .setTags(tagMap)
                        .setExtras(extraMap).build();
                EventTracker.instance().customReport(params);
            }
        }, 2000);
    }
}
