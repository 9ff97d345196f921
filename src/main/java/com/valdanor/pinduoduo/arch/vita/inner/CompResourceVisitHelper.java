/*
 * Tracks which installed components, and which files listed in each component's manifest, are
 * accessed, and turns those records into analytics reports. updateVisitData is the entry point. On
 * an IO thread it first calls reportCompVisitRatio, which runs once per instance and reports the
 * records already in the ratio store, then feeds them to updateVisitStatistics, updateDailyUsage
 * and reportCompUsedIfDue. After that, in the main process, initCompResourceInfo clears and
 * rebuilds all-unvisited records. Only then is the requested component marked. Reporting must come
 * before the rebuild, because the rebuild wipes the ratio store. compVisitMap, three lazily
 * created key-value stores and two lazily loaded statistics maps are shared across these calls.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.CompIndexHelper;
import com.valdanor.pinduoduo.arch.vita.fs.localcomp.LocalComponentRepo.ComponentListener;
import com.valdanor.pinduoduo.arch.vita.model.CompDailyUsageStatisticsInfo;
import com.valdanor.pinduoduo.arch.vita.model.CompResourceVisitInfo;
import com.valdanor.pinduoduo.arch.vita.model.CompResourceVisitStatisticsInfo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.GsonUtil2;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtils2;
import com.valdanor.pinduoduo.arch.vita.utils.ReportUtil;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CompResourceVisitHelper {
    private static final String CLEAN_MANUAL_COMPONENTS_INTERVAL_KEY = "component.clean_manual_components_interval_times";
    private static final String COMP_DAILY_USAGE_STATISTICS = "comp_daily_usage_statistics";
    private static final String COMP_RESOURCE_USED = "comp_resource_used";
    private static final String COMP_RESOURCE_VISIT = "comp_resource_visit";
    private static final String COMP_RESOURCE_VISIT_RATIO = "comp_resource_visit_ratio";
    private static final String COMP_VISIT = "comp_visit";
    private static final String COMP_VISIT_FLAG = "comp_visit_flag";
    private static final String COMP_VISIT_STATISTICS = "comp_visit_statistics";
    private static final String COMP_VISIT_STATISTICS_RESET_KEY = "comp_visit_statistics_reset_5580";
    private static final String INSPECT_INTERVAL_KEY = "inspectInterval";
    private static final String INVOKE_TIMES_KEY = "invokeTimes";
    private static final String TAG = "Vita.CompResourceVisitHelper";
    /**
     * Volatile so that double-checked locking in getInstance publishes a fully constructed object.
     */
    private static volatile CompResourceVisitHelper instance;
    /**
     * Loaded from the visit store on the first updateDailyUsage call and kept in memory
     * afterwards. It stays null until then, which getUsageSummary reports as "no data".
     */
    private Map<String, CompDailyUsageStatisticsInfo> dailyUsageStatistics;
    private IVitaMMKV ratioMmkv;
    private IVitaMMKV usedMmkv;
    private IVitaMMKV visitMmkv;
    /**
     * Loaded once by updateVisitStatistics, keyed by component unique name. cleanNoVisitStatistics
     * persists it.
     */
    private Map<String, CompResourceVisitStatisticsInfo> visitStatistics;
    /**
     * In-memory visit records keyed by component unique name. initCompResourceInfo fills it,
     * updateVisitData marks entries in it, and updateCompId drops entries. It is only filled in
     * the main process, so elsewhere lookups find nothing.
     */
    private final Map<String, CompResourceVisitInfo> compVisitMap = new ConcurrentHashMap();
    /**
     * Set only after a successful rebuild, so initCompResourceInfo does its work once per
     * instance.
     */
    private boolean initialized = false;
    /**
     * Set on the first call, before any check, so reportCompVisitRatio never runs twice in one
     * instance, even when that first call was skipped.
     */
    private boolean reported = false;
    /**
     * When a component is added with needUpdate set, its old visit record is dropped off the
     * calling thread by posting updateCompId to the shared handler.
     */
    private final ComponentListener componentChangeListener = new ComponentListener() {
        @Override
        public void onComponentAdded(LocalComponentInfo localComponentInfo, boolean needUpdate) {
            HandlerBuilder.shareHandler(ThreadBiz.BS).post("CompResourceVisitHelper#updateCompId", () -> {
                if (needUpdate) {
                    CompResourceVisitHelper.this.updateCompId(localComponentInfo.uniqueName);
                }
            });
        }
    };

    /**
     * Because the class is a singleton, the listener is registered with the local component
     * repository exactly once.
     */
    private CompResourceVisitHelper() {
        VitaContext.getModuleProvider().getLocalComponentRepo().addListener(this.componentChangeListener);
    }

    /**
     * Double-checked locking on the class object; the store getters below use the same lock.
     */
    public static CompResourceVisitHelper getInstance() {
        if (instance == null) {
            synchronized (CompResourceVisitHelper.class) {
                if (instance == null) {
                    instance = new CompResourceVisitHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Lazily creates the store that holds the daily usage map, the visit statistics and the
     * one-time reset marker. A second null check inside the lock keeps concurrent callers from
     * creating it twice.
     */
    private IVitaMMKV getVisitMmkv() {
        if (this.visitMmkv == null) {
            synchronized (CompResourceVisitHelper.class) {
                if (this.visitMmkv == null) {
                    this.visitMmkv = VitaContext.getVitaProvider().provideMmkv(COMP_RESOURCE_VISIT, true, null);
                    Logger2.i(TAG, "on init mmkv: %s， isTitan: %s", COMP_RESOURCE_VISIT, Boolean.valueOf(ProcessUtils2.isTitanProcess()));
                }
            }
        }
        return this.visitMmkv;
    }

    /**
     * Lazily creates the store that maps each component unique name to its JSON visit record, plus
     * the rebuild flag.
     */
    private IVitaMMKV getRatioMmkv() {
        if (this.ratioMmkv == null) {
            synchronized (CompResourceVisitHelper.class) {
                if (this.ratioMmkv == null) {
                    this.ratioMmkv = VitaContext.getVitaProvider().provideMmkv(COMP_RESOURCE_VISIT_RATIO, true, null);
                    Logger2.i(TAG, "on init mmkv: %s, isTitan: %s", COMP_RESOURCE_VISIT_RATIO, Boolean.valueOf(ProcessUtils2.isTitanProcess()));
                }
            }
        }
        return this.ratioMmkv;
    }

    /**
     * Lazily creates the store that maps a component name to whether a request for it was
     * resolved. reportCompUsedIfDue reads it and clears it.
     */
    private IVitaMMKV getUsedMmkv() {
        if (this.usedMmkv == null) {
            synchronized (CompResourceVisitHelper.class) {
                if (this.usedMmkv == null) {
                    this.usedMmkv = VitaContext.getVitaProvider().provideMmkv(COMP_RESOURCE_USED, true, null);
                    Logger2.i(TAG, "on init mmkv: %s， isTitan: %s", COMP_RESOURCE_USED, Boolean.valueOf(ProcessUtils2.isTitanProcess()));
                }
            }
        }
        return this.usedMmkv;
    }

    /**
     * Reads the records left in the ratio store before this instance's initCompResourceInfo clears
     * it, so the numbers describe earlier activity. For each decodable record it sends one
     * access-rate event, then passes every decoded record on to the statistics, daily usage and
     * conversion steps.
     */
    private synchronized void reportCompVisitRatio() {
        if (this.reported) {
            return;
        }
        this.reported = true;
        if (VitaContext.getModuleProvider().getForeground().isBackground()) {
            Logger2.i(TAG, "app is in background, don't report");
            return;
        }
        if (!VitaUtils.isMainProcess()) {
            Logger2.i(TAG, "Non-main process does not report");
            return;
        }
        // An empty or missing store ends the method with a warning and skips every downstream
        // statistics step.
        String[] allKeys = getRatioMmkv().getAllKeys();
        if (allKeys != null && allKeys.length > 0) {
            // the flag stays set while the ratio data is being rebuilt
            if (getRatioMmkv().getBoolean(COMP_VISIT_FLAG, false)) {
                Logger2.w(TAG, "reportCompVisitRatio flag is true");
                return;
            }
            ConcurrentHashMap visitInfoMap = new ConcurrentHashMap();
            for (String key : allKeys) {
                // The flag key shares the store with the component records, so it is skipped here
                // rather than parsed as a record.
                if (TextUtils.isEmpty(key) || TextUtils.equals(key, COMP_VISIT_FLAG)) {
                    Logger2.w(TAG, "reportCompVisitRatio key is empty");
                } else {
                    String json = getRatioMmkv().getString(key);
                    if (TextUtils.isEmpty(json)) {
                        Logger2.w(TAG, "reportCompVisitRatio value is empty, key: %s", key);
                    } else {
                        CompResourceVisitInfo compResourceVisitInfo = GsonUtil2.fromJson(json, CompResourceVisitInfo.class);
                        if (compResourceVisitInfo == null) {
                            Logger2.w(TAG, "reportCompVisitRatio compResourceVisitInfo is null");
                        } else {
                            // Only records that decode are collected, so undecodable entries are
                            // left out of the statistics updates as well.
                            SafeCollections.put((Map) visitInfoMap, (Object) key, (Object) compResourceVisitInfo);
                            HashMap tags = new HashMap();
                            HashMap<String, String> stringData = new HashMap<>();
                            HashMap floatData = new HashMap();
                            HashMap longData = new HashMap();
                            SafeCollections.put((Map) tags, (Object) "type", (Object) "usedRate");
                            SafeCollections.put((Map) tags, (Object) "compId", (Object) CompIdUtils.getCompId(key));
                            SafeCollections.put((Map) tags, (Object) "isUsed", (Object) ("" + compResourceVisitInfo.isVisited()));
                            SafeCollections.put((Map) stringData, (Object) "version", (Object) compResourceVisitInfo.getVersion());
                            // Fills the "validRate" value from the per-file visit map. Components
                            // with no file entries get no rate.
                            calculateResourceVisit(key, compResourceVisitInfo.getResourceVisitInfo(), floatData, longData);
                            Logger2.i(TAG, "reportCompVisitRatio ratio: %s extraMap: %s floatMap: %s", tags, stringData, floatData);
                            ReportUtil.report("relativeAccessRate", tags, stringData, floatData, null);
                        }
                    }
                }
            }
            Logger2.i(TAG, "reportCompVisitRatio compVisitAllKeys size: %d compVisitRatioMap size: %d", Integer.valueOf(allKeys.length), Integer.valueOf(SafeCollections.size(visitInfoMap)));
            // Visit statistics run before daily usage and conversion reporting. All three see the
            // same decoded map.
            updateVisitStatistics(visitInfoMap);
            updateDailyUsage(visitInfoMap);
            reportCompUsedIfDue();
            return;
        }
        Logger2.w(TAG, "reportCompVisitRatio compVisitAllKeys is empty");
    }

    /**
     * Buckets a day streak into a report label. For example, 7 gives "7", 20 gives ">15", 45 gives
     * ">30", 75 gives ">60" and 120 gives ">90". Zero or negative values come back as their own
     * number.
     */
    private String toDayRangeLabel(int days) {
        if (days <= 15) {
            return "" + days;
        } else if (days <= 30) {
            return ">15";
        } else if (days <= 60) {
            return ">30";
        } else {
            return days <= 90 ? ">60" : ">90";
        }
    }

    /**
     * Runs only in the main process and only while dailyUsageStatistics is null, so its work
     * happens once per instance. It loads the persisted map and drops entries for uninstalled
     * components. For each installed component it counts a cold start and sets a sticky used flag
     * when visited. A day-based streak is re-evaluated and reported at most daily. Any failure is
     * logged and swallowed.
     */
    private synchronized void updateDailyUsage(Map<String, CompResourceVisitInfo> visitInfoMap) {
        if (!ABUtils.enableDailyUsageReport()) {
            Logger2.i(TAG, "daily usage is closed");
            return;
        }
        if (!VitaUtils.isMainProcess()) {
            Logger2.i(TAG, "not main process, it doesn't need to calc daily usage");
            return;
        }
        try {
            if (this.dailyUsageStatistics == null) {
                String json = getVisitMmkv().getString(COMP_DAILY_USAGE_STATISTICS);
                if (!TextUtils.isEmpty(json)) {
                    this.dailyUsageStatistics = (Map) GsonUtil2.fromJson(json, new TypeToken<Map<String, CompDailyUsageStatisticsInfo>>() {
                    }.getType());
                } else {
                    this.dailyUsageStatistics = new HashMap();
                }
                List<LocalComponentInfo> allLocalCompInfo = VitaContext.getVitaManager().getAllLocalCompInfo();
                Map localCompMap = new HashMap();
                for (LocalComponentInfo localComponentInfo : allLocalCompInfo) {
                    if (localComponentInfo != null && !TextUtils.isEmpty(localComponentInfo.uniqueName)) {
                        localCompMap.put(localComponentInfo.uniqueName, localComponentInfo);
                    }
                }
                // Keys are gathered first and removed afterwards, because removing from a HashMap
                // while iterating its entry set would throw ConcurrentModificationException.
                // Entries whose value is null are kept.
                ArrayList removedKeys = new ArrayList();
                for (Map.Entry<String, CompDailyUsageStatisticsInfo> entry : this.dailyUsageStatistics.entrySet()) {
                    CompDailyUsageStatisticsInfo value = entry.getValue();
                    String key = entry.getKey();
                    if (value != null && !localCompMap.containsKey(key)) {
                        Logger2.i(TAG, "local component is delete, remove statistics info: key=%s", key);
                        removedKeys.add(key);
                    }
                }
                Iterator it = removedKeys.iterator();
                while (it.hasNext()) {
                    this.dailyUsageStatistics.remove((String) it.next());
                }
                long currentTimeMillis = System.currentTimeMillis();
                for (Map.Entry<String, CompResourceVisitInfo> visitEntry : visitInfoMap.entrySet()) {
                    String compKey = visitEntry.getKey();
                    CompResourceVisitInfo visitInfo = visitEntry.getValue();
                    if (!TextUtils.isEmpty(compKey)) {
                        if (visitInfo != null) {
                            LocalComponentInfo localCompInfo = (LocalComponentInfo) SafeCollections.get(localCompMap, compKey);
                            if (localCompInfo == null) {
                                // Records for components that are no longer installed are not
                                // counted.
                                continue;
                            } else {
                                CompDailyUsageStatisticsInfo compDailyUsageStatisticsInfo = SafeCollections.get(this.dailyUsageStatistics, compKey);
                                if (compDailyUsageStatisticsInfo == null) {
                                    Logger2.i(TAG, "find a new component for statistics: key=%s", compKey);
                                    compDailyUsageStatisticsInfo = new CompDailyUsageStatisticsInfo();
                                    this.dailyUsageStatistics.put(compKey, compDailyUsageStatisticsInfo);
                                }
                                compDailyUsageStatisticsInfo.setColdCount(compDailyUsageStatisticsInfo.getColdCount() + 1);
                                boolean isVisited = visitInfo.isVisited();
                                // used only ever changes from false to true here, so one visit
                                // within the window marks the whole window as used.
                                if (isVisited && !compDailyUsageStatisticsInfo.isUsed()) {
                                    compDailyUsageStatisticsInfo.setUsed(isVisited);
                                }
                                // evaluate at most once per day
                                if (currentTimeMillis - compDailyUsageStatisticsInfo.getTime() >= 86400000) {
                                    int days = compDailyUsageStatisticsInfo.getDays();
                                    boolean isUsed = compDailyUsageStatisticsInfo.isUsed();
                                    // Same outcome as the previous window extends the streak: with
                                    // lastUsed false, used false and days 3, reset is given 4. A
                                    // different outcome flips lastUsed and restarts the streak
                                    // with 1.
                                    if (isUsed == compDailyUsageStatisticsInfo.isLastUsed()) {
                                        compDailyUsageStatisticsInfo.reset(days + 1);
                                    } else {
                                        compDailyUsageStatisticsInfo.setLastUsed(isUsed);
                                        compDailyUsageStatisticsInfo.reset(1);
                                    }
                                    // Cleared after evaluation so the next window starts unused
                                    // until a visit is seen.
                                    compDailyUsageStatisticsInfo.setUsed(false);
                                    HashMap tags = new HashMap();
                                    HashMap stringData = new HashMap();
                                    HashMap floatData = new HashMap();
                                    tags.put("compId", CompIdUtils.getCompId(compKey));
                                    tags.put("isUsed", "" + isUsed);
                                    // The label comes from getDays() read after the reset.
                                    tags.put("days", toDayRangeLabel(compDailyUsageStatisticsInfo.getDays()));
                                    stringData.put("version", localCompInfo.version);
                                    ReportUtil.report("dailyUsageReport", tags, stringData, floatData, null);
                                    Logger2.i(TAG, "report daily usage info, compKey=%s days=%d  used=%b", compKey, Integer.valueOf(compDailyUsageStatisticsInfo.getDays()), Boolean.valueOf(isUsed));
                                    // Each component whose window was just evaluated is handed to
                                    // the auto-download cleaner by its unique name.
                                    AutoDownloadCompHelper.get().execClean(compKey);
                                }
                            }
                        }
                    }
                }
                // The whole map is committed in one write after all components are processed, so a
                // failure part-way through persists nothing from this pass.
                getVisitMmkv().putString(COMP_DAILY_USAGE_STATISTICS, GsonUtil2.toJson(this.dailyUsageStatistics)).commit();
                AutoDownloadCompHelper.get().reportAutoCleanData();
            }
        } catch (Throwable th) {
            Logger2.e(TAG, "daily usage exception", th);
        }
    }

    /**
     * Runs in the main process when the switch is on, and only while visitStatistics is null, so
     * it runs once per instance. The first time the reset marker is missing, stored statistics are
     * discarded and the marker is committed so that later starts keep their data.
     */
    private synchronized void updateVisitStatistics(Map<String, CompResourceVisitInfo> visitInfoMap) {
        if (!ABUtils.isOpenVisitStatistics()) {
            Logger2.i(TAG, "visit statistics is closed");
            return;
        }
        if (!VitaUtils.isMainProcess()) {
            Logger2.i(TAG, "not main process, it doesn't need to visit statistics");
            return;
        }
        try {
            if (!getVisitMmkv().getBoolean(COMP_VISIT_STATISTICS_RESET_KEY, false)) {
                getVisitMmkv().remove(COMP_VISIT_STATISTICS);
                Logger2.i(TAG, "reset data");
                getVisitMmkv().putBoolean(COMP_VISIT_STATISTICS_RESET_KEY, true).commit();
            }
            if (this.visitStatistics == null) {
                String json = getVisitMmkv().getString(COMP_VISIT_STATISTICS);
                if (!TextUtils.isEmpty(json)) {
                    this.visitStatistics = (Map) GsonUtil2.fromJson(json, new TypeToken<Map<String, CompResourceVisitStatisticsInfo>>() {
                    }.getType());
                } else {
                    this.visitStatistics = new HashMap();
                }
                ArrayList removedKeys = new ArrayList();
                List<LocalComponentInfo> allLocalCompInfo = VitaContext.getVitaManager().getAllLocalCompInfo();
                Map localCompMap = new HashMap();
                for (LocalComponentInfo localComponentInfo : allLocalCompInfo) {
                    if (localComponentInfo != null && !TextUtils.isEmpty(localComponentInfo.uniqueName)) {
                        localCompMap.put(localComponentInfo.uniqueName, localComponentInfo);
                    }
                }
                // Guards against the JSON decoding to null, so the loops below always have a map.
                if (this.visitStatistics == null) {
                    this.visitStatistics = new HashMap();
                }
                // Every surviving entry gains one start per run. Removal uses the entry's stored
                // compId, not the map key.
                for (Map.Entry<String, CompResourceVisitStatisticsInfo> entry : this.visitStatistics.entrySet()) {
                    CompResourceVisitStatisticsInfo value = entry.getValue();
                    if (value != null) {
                        value.setCodeStartCount(value.getCodeStartCount() + 1);
                        if (!localCompMap.containsKey(value.getCompId())) {
                            removedKeys.add(value.getCompId());
                        }
                    }
                }
                Iterator it = removedKeys.iterator();
                while (it.hasNext()) {
                    this.visitStatistics.remove((String) it.next());
                }
                // Only installed components with upgradeType 0 are tracked. Any other upgrade type
                // removes that component's entry.
                for (Map.Entry<String, CompResourceVisitInfo> visitEntry : visitInfoMap.entrySet()) {
                    String key = visitEntry.getKey();
                    CompResourceVisitInfo visitInfo = visitEntry.getValue();
                    if (!TextUtils.isEmpty(key)) {
                        if (visitInfo != null) {
                            LocalComponentInfo localCompInfo = (LocalComponentInfo) SafeCollections.get(localCompMap, key);
                            if (localCompInfo == null) {
                                continue;
                            } else if (localCompInfo.upgradeType != 0) {
                                this.visitStatistics.remove(key);
                            } else {
                                CompResourceVisitStatisticsInfo compResourceVisitStatisticsInfo = SafeCollections.get(this.visitStatistics, key);
                                // New entries start with a start count of 1, because they are
                                // added after the increment loop above has already run.
                                if (compResourceVisitStatisticsInfo == null) {
                                    Logger2.i(TAG, "find a new component: key=%s", key);
                                    compResourceVisitStatisticsInfo = new CompResourceVisitStatisticsInfo();
                                    compResourceVisitStatisticsInfo.setCompId(key);
                                    compResourceVisitStatisticsInfo.setCodeStartCount(1);
                                    this.visitStatistics.put(key, compResourceVisitStatisticsInfo);
                                }
                                if (visitInfo.isVisited()) {
                                    compResourceVisitStatisticsInfo.setVisitCount(compResourceVisitStatisticsInfo.getVisitCount() + 1);
                                    Logger2.i(TAG, "visit statistics: key=%s count=%d", key, Integer.valueOf(compResourceVisitStatisticsInfo.getVisitCount()));
                                }
                            }
                        }
                    }
                }
                // Also persists the map, so the updates above are saved only through this call.
                cleanNoVisitStatistics();
            }
        } catch (Throwable th) {
            Logger2.e(TAG, "visit statistics exception", th);
        }
    }

    /**
     * Reads an interval in days (default 7) and a minimum start count (default 50) from a JSON
     * config. Malformed JSON throws to the caller, where it is logged. If either value is zero or
     * negative, nothing is inspected, but the map is still saved.
     */
    private void cleanNoVisitStatistics() throws JSONException {
        String configuration = VitaContext.getConfigCenter().getConfiguration(CLEAN_MANUAL_COMPONENTS_INTERVAL_KEY, "{}");
        JSONObject config = new JSONObject(configuration);
        int inspectInterval = config.optInt(INSPECT_INTERVAL_KEY, 7);
        int invokeTimes = config.optInt(INVOKE_TIMES_KEY, 50);
        if (inspectInterval > 0 && invokeTimes > 0) {
            if (this.visitStatistics == null) {
                this.visitStatistics = new HashMap();
            }
            for (Map.Entry<String, CompResourceVisitStatisticsInfo> entry : this.visitStatistics.entrySet()) {
                CompResourceVisitStatisticsInfo value = entry.getValue();
                // never visited, started often enough and tracked for the whole interval (in days)
                if (value.getVisitCount() == 0 && value.getCodeStartCount() >= invokeTimes && System.currentTimeMillis() - value.getTime() >= inspectInterval * 24L * 3600L * 1000L) {
                    String compId = value.getCompId();
                    String version = VitaContext.getVitaFileManager().getCompVersion(compId);
                    // An unknown version is reported as an empty string.
                    if (version == null) {
                        version = "";
                    }
                    long size = VitaContext.getVitaFileManager().getCompFileSize(compId, VitaContext.getVitaFileManager().resolveCompPath(compId));
                    HashMap tags = new HashMap();
                    HashMap<String, String> stringData = new HashMap<>();
                    HashMap floatData = new HashMap();
                    SafeCollections.put((Map) tags, (Object) "compId", (Object) CompIdUtils.getCompId(compId));
                    SafeCollections.put((Map) tags, (Object) "type", (Object) "noVisitManualComp");
                    // Converted from bytes to KB, so 2,048,000 bytes is reported as 2000.0.
                    SafeCollections.put((Map) floatData, (Object) "size", (Object) Float.valueOf(((float) size) / 1024.0f));
                    SafeCollections.put((Map) stringData, (Object) "version", (Object) version);
                    ReportUtil.report("deletableManualComponents", tags, stringData, floatData, null);
                    Logger2.i(TAG, "report no visit info, compKey=%s", compId);
                    // reset is called on each reported entry so that it is not reported again on
                    // every start.
                    value.reset();
                }
            }
            getVisitMmkv().putString(COMP_VISIT_STATISTICS, GsonUtil2.toJson(this.visitStatistics)).commit();
            return;
        }
        getVisitMmkv().putString(COMP_VISIT_STATISTICS, GsonUtil2.toJson(this.visitStatistics)).commit();
        Logger2.w(TAG, "config error");
    }

    /**
     * Returns (-1, 0) when daily statistics have not been loaded in this instance, when the key
     * has no entry, or when the component was used in the previous or current window. Otherwise it
     * returns (coldCount, days). For example, an entry unused for 12 days over 30 cold starts
     * gives (30, 12). It reads only the in-memory map, never the store.
     */
    public Pair<Integer, Integer> getUsageSummary(String key) {
        CompDailyUsageStatisticsInfo compDailyUsageStatisticsInfo;
        Pair<Integer, Integer> summary = Pair.create(-1, 0);
        Map<String, CompDailyUsageStatisticsInfo> statistics = this.dailyUsageStatistics;
        if (statistics != null && (compDailyUsageStatisticsInfo = SafeCollections.get(statistics, key)) != null) {
            Logger2.i(TAG, "statistics info key=%s coldCount=%d days=%d lastUsed=%b used=%b", key, Integer.valueOf(compDailyUsageStatisticsInfo.getColdCount()), Integer.valueOf(compDailyUsageStatisticsInfo.getDays()), Boolean.valueOf(compDailyUsageStatisticsInfo.isLastUsed()), Boolean.valueOf(compDailyUsageStatisticsInfo.isUsed()));
            if (!compDailyUsageStatisticsInfo.isLastUsed() && !compDailyUsageStatisticsInfo.isUsed()) {
                summary = Pair.create(Integer.valueOf(compDailyUsageStatisticsInfo.getColdCount()), Integer.valueOf(compDailyUsageStatisticsInfo.getDays()));
            }
        }
        return summary;
    }

    /**
     * Computes the share of manifest files marked visited. For example, 3 visited out of 12
     * entries gives 0.25. Null values count as not visited. compId is only checked for emptiness.
     */
    private void calculateResourceVisit(String compId, Map<String, Boolean> resourceMap, Map<String, Float> floatData, Map<String, Long> longData) {
        if (TextUtils.isEmpty(compId)) {
            Logger2.w(TAG, "calculateResourceVisit compId is empty");
        } else if (resourceMap != null && SafeCollections.size(resourceMap) != 0) {
            Collection<Boolean> values = resourceMap.values();
            int visitedCount = 0;
            for (Boolean visited : values) {
                if (visited != null && NullUnboxGuard.unboxBoolean(visited)) {
                    visitedCount++;
                }
            }
            float validRate = (float) visitedCount / SafeCollections.size(resourceMap);
            SafeCollections.put((Map) longData, (Object) "amount", (Object) Long.valueOf(SafeCollections.size(resourceMap)));
            SafeCollections.put((Map) longData, (Object) "useCount", (Object) Long.valueOf(visitedCount));
            SafeCollections.put((Map) floatData, (Object) "validRate", (Object) Float.valueOf(validRate));
        } else {
            Logger2.w(TAG, "calculateResourceVisit resourceMap size is 0");
        }
    }

    /**
     * Rebuilds every record from scratch, once per instance. It removes the legacy visit key,
     * clears the ratio store and raises the rebuild flag before writing anything, so
     * reportCompVisitRatio skips a half-built store. If the component list is null it returns with
     * the flag still raised and initialized false, so the next call starts over.
     */
    private synchronized void initCompResourceInfo() {
        if (this.initialized) {
            Logger2.w(TAG, "initCompResourceInfo isloaded");
            return;
        }
        getVisitMmkv().remove(COMP_VISIT).commit();
        getRatioMmkv().clear().commit();
        getRatioMmkv().putBoolean(COMP_VISIT_FLAG, true).commit();
        List<LocalComponentInfo> allLocalCompInfo = VitaContext.getVitaManager().getAllLocalCompInfo();
        if (allLocalCompInfo == null) {
            Logger2.w(TAG, "initCompResourceInfo localComponentInfos is null");
            return;
        }
        Iterator iterator = SafeCollections.iterator(allLocalCompInfo);
        while (iterator.hasNext()) {
            LocalComponentInfo localComponentInfo = (LocalComponentInfo) iterator.next();
            if (localComponentInfo != null) {
                CompResourceVisitInfo compResourceVisitInfo = new CompResourceVisitInfo();
                compResourceVisitInfo.setVersion(localComponentInfo.version);
                compResourceVisitInfo.setVisited(false);
                Map<String, Boolean> resourceVisitInfo = new ConcurrentHashMap<>();
                try {
                    // Directory entries and the manifest and checker files themselves are
                    // excluded, so the visit rate counts only content files.
                    for (String file : VitaContext.getVitaFileManager().readManifestFiles(localComponentInfo.dirName, localComponentInfo.uniqueName, localComponentInfo.version)) {
                        if (!file.endsWith("/") && !file.endsWith(".manifest") && !file.endsWith(".md5checker")) {
                            resourceVisitInfo.put(file, false);
                        }
                    }
                    compResourceVisitInfo.setResourceVisitInfo(resourceVisitInfo);
                    this.compVisitMap.put(localComponentInfo.uniqueName, compResourceVisitInfo);
                    getRatioMmkv().putString(localComponentInfo.uniqueName, toJsonSafe(compResourceVisitInfo)).commit();
                } catch (Exception e) {
                    Logger2.e(TAG, "initCompResourceInfo exception", e);
                }
            }
        }
        // The flag is lowered only after every component has been written.
        this.initialized = true;
        getRatioMmkv().putBoolean(COMP_VISIT_FLAG, false).commit();
        String[] allKeys = getRatioMmkv().getAllKeys();
        Logger2.i(TAG, "initCompResourceInfo compVisitMap size: %d compResourceVisitRatioMMKV size: %d local size: %d", Integer.valueOf(SafeCollections.size(this.compVisitMap)), Integer.valueOf(allKeys != null ? allKeys.length : 0), Integer.valueOf(SafeCollections.size(allLocalCompInfo)));
    }

    /**
     * Gated by the visited-ratio switch. The work runs as an IO task, so callers return at once.
     */
    public void updateVisitData(final String compId, final String relativePath) {
        if (!ABUtils.isOpenVisitedRatio()) {
            Logger2.d(TAG, "updateVisitData switch is not open");
        } else {
            ThreadPool.getInstance().ioTask(ThreadBiz.BS, "CompResourceVisitHelper#updateVisitData", () -> {
                reportCompVisitRatio();
                if (VitaUtils.isMainProcess()) {
                    initCompResourceInfo();
                }
                final List<String> realNames = CompIndexHelper.getInstance().findRealNamesByCompId(compId, relativePath);
                // Zero matches or more than one match are ignored, because the record to mark
                // would be unknown or ambiguous.
                if (realNames == null || SafeCollections.size(realNames) != 1) {
                    Logger2.w(TAG, "updateVisitData compIds: %s", realNames);
                    return;
                }
                final CompResourceVisitInfo compResourceVisitInfo = SafeCollections.get(this.compVisitMap, SafeCollections.get(realNames, 0));
                if (compResourceVisitInfo == null) {
                    Logger2.w(TAG, "updateVisitData compResourceVisitInfo is null");
                    return;
                }
                // A visit to any path, even one outside the manifest or a null path, marks the
                // component itself as visited.
                compResourceVisitInfo.setVisited(true);
                final Map<String, Boolean> resourceVisitInfo = compResourceVisitInfo.getResourceVisitInfo();
                if (relativePath != null) {
                    // The leading separator is stripped so the path matches the manifest keys.
                    // Only files already present and still false are flipped; unknown paths add
                    // nothing.
                    String resourcePath = VitaUtils.stripLeadingSeparator(relativePath);
                    if (resourceVisitInfo != null && SafeCollections.get(resourceVisitInfo, resourcePath) != null && !NullUnboxGuard.unboxBoolean(SafeCollections.get(resourceVisitInfo, resourcePath))) {
                        SafeCollections.put(resourceVisitInfo, resourcePath, (Object) true);
                    }
                }
                try {
                    // The whole record is rewritten under the matched name after each visit, so
                    // the next process start reports it.
                    getRatioMmkv().putString(SafeCollections.get(realNames, 0), toJsonSafe(compResourceVisitInfo)).commit();
                } catch (Exception e) {
                    Logger2.e(TAG, "updateVisitData exception", e);
                }
            });
        }
    }

    /**
     * Drops both the in-memory and the stored record so that an updated component is not reported
     * with stale data. initialized stays true, so the component is not rebuilt during this
     * instance.
     */
    public void updateCompId(String compId) {
        if (TextUtils.isEmpty(compId)) {
            return;
        }
        Logger2.i(TAG, "updateCompId compId : %s", compId);
        this.compVisitMap.remove(compId);
        getRatioMmkv().remove(compId).commit();
    }

    /**
     * Returns an empty string on null input or on a serialization error. reportCompVisitRatio
     * skips empty values when it reads them back.
     */
    private String toJsonSafe(CompResourceVisitInfo compResourceVisitInfo) {
        if (compResourceVisitInfo == null) {
            return "";
        }
        try {
            return GsonUtil2.toJson(compResourceVisitInfo);
        } catch (Exception e) {
            Logger2.e(TAG, "safeToJson exception", e);
            return "";
        }
    }

    /**
     * Reports at most once a day. A missing timestamp defaults to 0, so the first call always
     * reports. One summary event is sent first, then one event per requested name saying whether
     * it was resolved. The used store is then cleared and the time recorded, which starts a new
     * collection window.
     */
    private void reportCompUsedIfDue() {
        boolean shouldReport = true;
        if (!ABUtils.isCompConversionRateReportSwitch()) {
            return;
        }
        long lastReportTime = VitaContext.getVitaFileManager().getMmkv().getLong("comp_used_report_time", 0L);
        if (System.currentTimeMillis() - lastReportTime <= 86400000) {
            shouldReport = false;
        }
        Logger2.d(TAG, "shouldReport is %b", Boolean.valueOf(shouldReport));
        if (shouldReport) {
            ThreadPool.getInstance().ioTask(ThreadBiz.BS, "CompResourceVisitHelper#reportCompUsedData", new Runnable() {
                @Override
                public void run() {
                    String[] allKeys = CompResourceVisitHelper.this.getUsedMmkv().getAllKeys();
                    if (allKeys == null || allKeys.length <= 0) {
                        Logger2.w(CompResourceVisitHelper.TAG, "reportCompUsedData compVisitAllKeys is empty");
                        return;
                    }
                    Map<String, String> tags = new HashMap<>();
                    SafeCollections.put((Map) tags, (Object) "eventType", (Object) "reportConversionRate");
                    Logger2.i(CompResourceVisitHelper.TAG, "reportCompVisitRatio ratio: %s", tags);
                    ReportUtil.report("compUsed", tags, null, null, null);
                    for (String key : allKeys) {
                        if (TextUtils.isEmpty(key)) {
                            Logger2.w(CompResourceVisitHelper.TAG, "reportCompVisitRatio key is empty");
                        } else {
                            boolean exist = CompResourceVisitHelper.this.getUsedMmkv().getBoolean(key);
                            HashMap<String, String> usedTags = new HashMap<>();
                            SafeCollections.put((Map) usedTags, (Object) "eventType", (Object) "usedComp");
                            SafeCollections.put((Map) usedTags, (Object) "compId", (Object) CompIdUtils.getCompId(key));
                            SafeCollections.put((Map) usedTags, (Object) "exist", (Object) Boolean.toString(exist));
                            Logger2.i(CompResourceVisitHelper.TAG, "reportCompVisitRatio ratio: %s", usedTags);
                            ReportUtil.report("compUsed", usedTags, null, null, null);
                        }
                    }
                    CompResourceVisitHelper.this.getUsedMmkv().clear().commit();
                    VitaContext.getVitaFileManager().getMmkv().putLong("comp_used_report_time", System.currentTimeMillis());
                }
            });
        }
    }

    /**
     * Runs only for a non-null requested name with at most one match. An exact match stores true
     * under the matched id. With no match, false is stored under the requested name unless the key
     * already exists, so an earlier value is never overwritten. For example, "a" matched to ["x"]
     * stores x=true, while "a" matched to [] stores a=false.
     */
    public void updateUsedCompId(final List<String> compIds, final String requestedName) {
        if (!ABUtils.isCompConversionRateReportSwitch()) {
            return;
        }
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "CompResourceVisitHelper#updateUsedCompId", new Runnable() {
            @Override
            public void run() {
                if (requestedName != null && (compIds == null || SafeCollections.size(compIds) <= 1)) {
                    try {
                        // Reaching here, compIds is null or has at most one entry; more than one
                        // match is ignored by the check above.
                        if (compIds == null || compIds.size() != 1) {
                            if (!CompResourceVisitHelper.this.getUsedMmkv().contains(requestedName)) {
                                CompResourceVisitHelper.this.getUsedMmkv().putBoolean(requestedName, false).commit();
                            }
                        } else {
                            CompResourceVisitHelper.this.getUsedMmkv().putBoolean(compIds.get(0), true).commit();
                        }
                    } catch (Exception e) {
                        Logger2.e(CompResourceVisitHelper.TAG, "updateVisitCompId exception", e);
                    }
                }
            }
        });
    }

    /**
     * Reads and decodes the persisted daily usage map on every call, independent of the in-memory
     * copy, so it reflects the last commit. Returns null when nothing has been stored.
     */
    public Map<String, CompDailyUsageStatisticsInfo> getMapCompDailyUsageStatisticsInfos() {
        String string = getVisitMmkv().getString(COMP_DAILY_USAGE_STATISTICS);
        if (!TextUtils.isEmpty(string)) {
            return (Map) GsonUtil2.fromJson(string, new TypeToken<Map<String, CompDailyUsageStatisticsInfo>>() {
            }.getType());
        }
        return null;
    }
}
