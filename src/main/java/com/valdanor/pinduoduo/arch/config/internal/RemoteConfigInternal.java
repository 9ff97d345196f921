/*
 * Implements the remote config API over a ConfigEngine and a ListenerManager. Reads of config
 * strings, AB flags and experiment values first let a debugger override them, then record startup
 * keys, read the engine's stores and report value and cost metrics. Experiment reads also put each
 * key's tag into an AbExpStoreCache, which the tag-building methods later join into
 * comma-separated tag strings for tracking and reports. Reading an experiment can start an
 * auto-track report on a background thread, gated by per-key track config, a frequency bucket, a
 * first-of-day flag and an optional random delay; last report times live in a persisted key-value
 * store that is wiped when the day changes.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.core.report.api.ReportType;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.arch.config.AbChangedListener;
import com.valdanor.pinduoduo.arch.config.AbVersionListener;
import com.valdanor.pinduoduo.arch.config.ConfigCvvListener;
import com.valdanor.pinduoduo.arch.config.ConfigStatListener;
import com.valdanor.pinduoduo.arch.config.ContentListener;
import com.valdanor.pinduoduo.arch.config.ExpKeyChangeListener;
import com.valdanor.pinduoduo.arch.config.GlobalListener;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.debugger.AbDebugger;
import com.valdanor.pinduoduo.arch.config.debugger.ConfigDebugger;
import com.valdanor.pinduoduo.arch.config.debugger.IDebugger;
import com.valdanor.pinduoduo.arch.config.debugger.MonikaDebugger;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABItem;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABStrategyInfo;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABWorker;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpPairs;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpStrategyInfo;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpTagInfo;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpTrackModel;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpWorker;
import com.valdanor.pinduoduo.arch.config.internal.abexp.AbExpStoreCache;
import com.valdanor.pinduoduo.arch.config.internal.abexp.AbExpTrackConfigModel;
import com.valdanor.pinduoduo.arch.config.internal.report.GetValueReporter;
import com.valdanor.pinduoduo.arch.config.internal.report.StartupKeyReporter;
import com.valdanor.pinduoduo.arch.config.internal.trigger.ContextTrigger;
import com.valdanor.pinduoduo.arch.config.internal.trigger.MainTrigger;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.TimeTask;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDate;
import com.valdanor.pinduoduo.arch.config.lock.ProcessConsistency;
import com.valdanor.pinduoduo.arch.config.util.CoreCostMonitor;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RemoteConfigInternal extends RemoteConfig {

    private static final String TAG3 = "PinRC.RemoteConfigInternal";
    /**
     * Source of every store read (AB suppliers, experiment items, tag cache, pair store); some
     * update and status methods only act when it is also a ContextTrigger or MainTrigger.
     */
    private final ConfigEngine updateController;
    private final ListenerManager listenerManager;
    /**
     * The three debuggers stay null until their getter is first called, so every read path skips
     * interception until then; volatile lets the unlocked null checks see an instance built on
     * another thread.
     */
    private volatile ConfigDebugger configDebugger;
    private volatile AbDebugger abDebugger;
    private volatile MonikaDebugger monikaDebugger;
    /**
     * Counts the first cost reports of isFlowControl and doubles as the lock for that reporting
     * block; it stops at 6 once the flush has run.
     */
    private final AtomicInteger reportCounter = new AtomicInteger(0);
    /**
     * Persisted store for auto-track bookkeeping: last report time in millis under both the
     * experiment key and its tag, the uid seen at the last report, and the day string that decides
     * when everything is wiped.
     */
    private final Supplier<MyMMKV> reportTimeKv = RemoteConfig.getRcProvider().createKv("exp_tag_report_time", true);
    /**
     * These three maps act as concurrent sets of keys read during startup (values are always ""),
     * handed to StartupKeyReporter by reportKeysUsingWhenStartup.
     */
    private final Map<String, String> startupStringKeys = new ConcurrentHashMap<>();
    private final Map<String, String> startupAbKeys = new ConcurrentHashMap<>();
    private final Map<String, String> startupExpKeys = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private static final String KEY_EXP_TAG_REPORT_UID = "exp_tag_report_uid";
    private static final String KEY_EXP_TAG_REPORT_DAY = "exp_tag_report_day";
    /**
     * Marks keys and tags already reported in the current frequency bucket through the delayed or
     * late-minute path; shouldReportExp resets both entries to false when a new bucket starts, and
     * the delayed task also locks on this map.
     */
    private final Map<String, Boolean> delayReported = new ConcurrentHashMap<>();
    /**
     * Set to true for a key and its tag when shouldReportExp finds no stored report time, and
     * reset to false by the first reportExpTag for that tag, so the first report of a day skips
     * the random delay.
     */
    private final Map<String, Boolean> dayReported = new ConcurrentHashMap<>();
    /**
     * Read once at construction from the control center, so changing that switch later has no
     * effect on this instance.
     */
    private final boolean reportStartupKeys;

    RemoteConfigInternal(ListenerManager listenerManager, ConfigEngine updateController) {
        reportStartupKeys = RemoteConfig.getRcProvider().getControlCenter().enableReportStartupKeys();
        this.listenerManager = listenerManager;
        this.updateController = updateController;
    }

    @Override
    public boolean registerABChangeListener(String key, boolean isMainThread, AbChangedListener listener) {
        return listenerManager.registerAbChangedListener(key, isMainThread, listener);
    }

    @Override
    public boolean unRegisterABChangeListener(String key, AbChangedListener listener) {
        return listenerManager.unregisterAbChangedListener(key, listener);
    }

    @Override
    public boolean registerListener(String key, boolean isMainThread, ContentListener listener) {
        return listenerManager.registerContentListener(key, isMainThread, listener);
    }

    @Override
    public boolean unregisterListener(String key, ContentListener listener) {
        return listenerManager.unregisterContentListener(key, listener);
    }

    @Override
    public void registerAbChangedListener(AbChangedListener listener) {
        listenerManager.addAbChangedListener(listener);
    }

    @Override
    public void unRegisterAbChangedListener(AbChangedListener listener) {
        listenerManager.removeAbChangedListener(listener);
    }

    @Override
    public void registerGlobalListener(GlobalListener listener) {
        listenerManager.addGlobalListener(listener);
    }

    @Override
    public void unRegisterGlobalListener(GlobalListener listener) {
        listenerManager.removeGlobalListener(listener);
    }

    @Override
    public void registerExpKeyChangedListener(String key, boolean isMainThread, ExpKeyChangeListener listener) {
        listenerManager.registerExpKeyChangeListener(key, isMainThread, listener);
    }

    @Override
    public void unRegisterExpKeyChangeListener(String key, ExpKeyChangeListener listener) {
        listenerManager.unregisterExpKeyChangeListener(key, listener);
    }

    /**
     * Type 1 is AB, 2 is config and 3 is experiment, each backed by its own UpdateToDate instance;
     * any other type gives false.
     */
    @Override
    public boolean isUpdatedCurrentProcess(int type) {
        if (type == 2) {
            return UpdateToDate.getInstance("config").isUpdated();
        } else if (type == 1) {
            return UpdateToDate.getInstance("ab").isUpdated();
        } else if (type == 3) {
            return UpdateToDate.getInstance("exp").isUpdated();
        }
        return false;
    }

    /**
     * Lazy double-checked creation; the lock is the debugger's class object, and the volatile
     * field makes the published instance visible to readers that skip the lock.
     */
    @Override
    public IDebugger getConfigDebugger() {
        if (configDebugger == null) {
            synchronized (ConfigDebugger.class) {
                if (configDebugger == null) {
                    configDebugger = new ConfigDebugger();
                }
            }
        }
        return configDebugger;
    }

    @Override
    public IDebugger getAbDebugger() {
        if (abDebugger == null) {
            synchronized (AbDebugger.class) {
                if (abDebugger == null) {
                    abDebugger = new AbDebugger();
                }
            }
        }
        return abDebugger;
    }

    @Override
    public IDebugger getMonikaDebugger() {
        if (monikaDebugger == null) {
            synchronized (MonikaDebugger.class) {
                if (monikaDebugger == null) {
                    monikaDebugger = new MonikaDebugger();
                }
            }
        }
        return monikaDebugger;
    }

    /**
     * Returns the debugger's value when interception is active and that value is non-empty;
     * otherwise falls through to the config store delegate, timing the lookup for the first-config
     * cost monitor.
     */
    @Override
    public String get(String key, String defaultVal) {
        String result;
        if (configDebugger != null && configDebugger.shouldIntercept("")) {
            result = configDebugger.getConfigValue(key);
            if (!TextUtils.isEmpty(result)) {
                Logger2.c(TAG3, "ConfigDebugger Intercept key %s with value: %s", key, result);
                return result;
            }
        }
        // Startup recording only happens while the switch read at construction is on and
        // isStartup() holds; only the key is stored.
        if (reportStartupKeys && startupStringKeys != null && isStartup()) {
            SafeCollections.putIntoMap(startupStringKeys, key, "");
        }
        long start = SystemClock.elapsedRealtime();
        long cpuStart = SystemClock.currentThreadTimeMillis();
        result = ConfigStoreDelegate.get().get(key, defaultVal);
        CoreCostMonitor.get().reportFirstConfigCost(start, cpuStart, key);
        return result;
    }


    /**
     * An empty key returns defaultVal without consulting the debugger, store or reporters.
     */
    @Override
    public boolean isFlowControl(String key, boolean defaultVal) {

        if(TextUtils.isEmpty(key))
            return defaultVal;

        Boolean result;
        if (abDebugger != null && abDebugger.shouldIntercept(key)) {
            result = abDebugger.getAbValue(key);
            if (result != null) {
                Logger2.c(TAG3, "AbDebugger Intercept key %s with value: %s", key, result);
                // A null debugger value means no override for this key and falls through to the
                // store.
                return NullUnboxGuard.unboxBoolean(result);
            }
        }
        if (reportStartupKeys && startupAbKeys != null && isStartup()) {
            SafeCollections.putIntoMap(startupAbKeys, key, "");
        }
        long start = System.currentTimeMillis();
        long cpuStart = SystemClock.currentThreadTimeMillis();
        Supplier<Boolean> supplier = updateController.getStores().getAbSupplier(key);
        // With no supplier the key is unknown and defaultVal is returned without a value report; a
        // supplier giving null is reported with the default and its missing flag set to true.
        if (supplier != null) {
            result = supplier.get();
            if (result != null) {
                defaultVal = NullUnboxGuard.unboxBoolean(result);
                GetValueReporter.getReportGetAbValue().reportGetValue(key, String.valueOf(defaultVal), false, false);
            } else {
                GetValueReporter.getReportGetAbValue().reportGetValue(key, String.valueOf(defaultVal), true, false);
            }
        }
        // Cost reporting, main process only. Once the stores say the main process is ready every
        // call reports with index -2 and leaves the counter alone; before that the first five
        // calls report with indices 1 to 5. When the counter hits 5 it is bumped to 6 and the
        // reports are flushed, so the flush runs only once.
        if (MUtils.isMainProcess()) {
            synchronized (reportCounter) {
                if (((ContextTrigger) updateController.getStores()).isMainProcessReady()) {
                    ReportUtils.collectCostTime("ab-interface-contain-backup", key, System.currentTimeMillis() - start, -2, SystemClock.currentThreadTimeMillis() - cpuStart);
                } else if (reportCounter.get() < 5) {
                    ReportUtils.collectCostTime("ab-interface", key, System.currentTimeMillis() - start, reportCounter.incrementAndGet(), SystemClock.currentThreadTimeMillis() - cpuStart);
                }
                if (reportCounter.get() == 5) {
                    // We reach the req number threshold.
                    reportCounter.incrementAndGet();
                    ReportUtils.flushCostTimeReports();
                }
            }
        }
        return defaultVal;
    }

    /**
     * Empty keys return defaultVal at once. Otherwise a non-empty debugger value wins; then the
     * store item is looked up, its tag (or a missing marker) goes into the tag cache, auto-track
     * may start, and the item's value is returned unless getRealValue yields null.
     */
    @Override
    public String getExpValue(String expKey, String defaultVal) {
        if (TextUtils.isEmpty(expKey)) {
            Logger2.d(TAG3, "getExpValue is empty");
            return defaultVal;
        }
        String result;
        if (monikaDebugger != null && monikaDebugger.shouldIntercept(expKey)) {
            result = monikaDebugger.getAbExpValue(expKey);
            if (!TextUtils.isEmpty(result)) {
                Logger2.c(TAG3, "MonikaDebugger Intercept key %s with value: %s", expKey, result);
                return result;
            }
        }
        if (reportStartupKeys && startupExpKeys != null && isStartup()) {
            SafeCollections.putIntoMap(startupExpKeys, expKey, "");
        }
        ABExpPairs.ABExpItem item = updateController.getStores().getExpItem(expKey);
        if (item == null) {
            // A missing item is cached as an entry with an empty tag and flag true; buildTagList
            // then skips this key and, since an entry exists, also skips the local fallback tag.
            updateController.getStores().getAbExpCache().addEntry(new AbExpStoreCache.AbExpEntry(expKey, "", true));
            GetValueReporter.getReportGetExpValue().reportGetValue(expKey, defaultVal, true, false);
            return defaultVal;
        } else {
            updateController.getStores().getAbExpCache().addEntry(new AbExpStoreCache.AbExpEntry(expKey, item.tag, false));
        }
        result = getRealValue(item);
        // Auto-track is started before the null check below, so a strategy 1 item whose uid no
        // longer matches still gets here but shouldAutoTrack refuses it for the same uid reason.
        if (shouldAutoTrack(expKey, item)) {
            autoTriggerReport(expKey, item);
        }
        if (result == null) {
            GetValueReporter.getReportGetExpValue().reportGetValue(expKey, defaultVal, true, false);
            return defaultVal;
        }
        GetValueReporter.getReportGetExpValue().reportGetValue(expKey, result, false, false);
        return result;
    }

    /**
     * Strategy 1 values belong to one uid: they are only returned when the provider's current uid
     * equals the uid ABExpWorker loaded the data for. Any other strategy returns the stored value
     * as is, which may itself be null.
     */
    private String getRealValue(ABExpPairs.ABExpItem item) {
        String result;
        if (item.strategy != 1) {
            result = item.value;
        } else {
            String curUid = RemoteConfig.getRcProvider().provideUid();
            if (curUid == null || !SafeCollections.safeEquals(curUid, ABExpWorker.getDataUid())) {
                Logger2.d(TAG3, "getRealValue return null, curUid: %s, dataUid: %s",
                        curUid, ABExpWorker.getDataUid());
                return null;
            }
            result = item.value;
        }
        return result;
    }

    /**
     * Strategy 2 tracks only when the provider reports false from isAllowTriggerAutoTrackWithKey
     * for this key and tag; strategy 1 tracks only when the current uid is non-null and equals the
     * data uid; every other strategy tracks.
     */
    private boolean shouldAutoTrack(String expKey, ABExpPairs.ABExpItem item) {
        if (item.strategy == 2) {
            return !getRcProvider().isAllowTriggerAutoTrackWithKey(expKey, new ABExpTagInfo(item.strategy, item.tag));
        } else if (item.strategy == 1) {
            String curUid = RemoteConfig.getRcProvider().provideUid();
            if (curUid == null || !SafeCollections.safeEquals(curUid, ABExpWorker.getDataUid())) {
                Logger2.d(TAG3, "should not trigger auto track curUid: %s, dataUid: %s",
                        curUid, ABExpWorker.getDataUid());
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Uses the experiment value when it is exactly "true" or "false"; a null or empty experiment
     * value falls back to the AB flag, and any other string returns defaultVal without trying the
     * AB flag.
     */
    @Override
    public boolean getGrayValue(String abKey, boolean defaultVal) {
        if (TextUtils.isEmpty(abKey)) {
            return defaultVal;
        }
        // Passing null as default makes a missing or uid-rejected experiment come back empty,
        // which is what selects the AB fallback.
        String expResult = getExpValue(abKey, null);
        if (TextUtils.isEmpty(expResult)) {
            return isFlowControl(abKey, defaultVal);
        }
        if (SafeCollections.isStringEqual(expResult, String.valueOf(true)) || SafeCollections.isStringEqual(expResult, String.valueOf(false))) {
            return SafeFormatUtils.safeParseBoolean(expResult);
        }
        return defaultVal;
    }

    /**
     * Items without a tag are never tracked, since the report payload is built from the tag.
     */
    private void autoTriggerReport(final String key, final ABExpPairs.ABExpItem item) {
        if (key == null) {
            Logger2.d(TAG3, "autoTriggerReport key is null");
            return;
        }
        if(android.text.TextUtils.isEmpty(item.tag)){
            return;
        }
        // The task checks shouldAutoTrack again because the uid is read anew when it runs on the
        // pool and may differ from the one seen by the caller.
        NoLogRunnable runnable = new NoLogRunnable() {
            @Override
            public void run() {
                if (!shouldAutoTrack(key, item)) {
                    Logger2.e(TAG3, "uid changed, should not trigger for key: %s", key);
                    return;
                }
                resetTagIfUidChanged(item);
                if (!trackExpTag(key, item.tag, false)) {
                    return;
                }
                abTriggerReport(key, item.tag, false);
            }
        };
        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#autoTriggerReport", runnable);
    }

    /**
     * Only strategy 1 items are affected. The first call with a non-empty uid just stores it; when
     * a later uid differs, the tag's last report time is removed so shouldReportExp sees 0 and
     * treats the tag as a first report for the new uid.
     */
    private void resetTagIfUidChanged(ABExpPairs.ABExpItem item) {
        if (item.strategy != 1) {
            return;
        }
        String uid = RemoteConfig.getRcProvider().provideUid();
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        String lastReportUid = reportTimeKv.get().get(KEY_EXP_TAG_REPORT_UID, "");
        if (TextUtils.isEmpty(lastReportUid)) {
            Logger2.c(TAG3, "last report uid is empty");
            reportTimeKv.get().put(KEY_EXP_TAG_REPORT_UID, uid);
            return;
        }
        if (!SafeCollections.safeEquals(lastReportUid, uid)) {
            Logger2.c(TAG3, "current uid is not equal to last report uid");
            reportTimeKv.get().remove(item.tag);
            reportTimeKv.get().put(KEY_EXP_TAG_REPORT_UID, uid);
        }
    }

    /**
     * Every occurrence of "B#" is removed from the tag before it is sent, so "B#12" is reported as
     * ab_tag "12"; key and isManual are only logged.
     */
    private void abTriggerReport(String key, String tag, boolean isManual) {
        Map<String, String> triggerMap = new HashMap<>();
        String realAbTag = tag.replace("B#", "");
        Logger2.c(TAG3, "abTriggerReport key: %s, tag: %s, realTag: %s, isManual: %s", key, tag, realAbTag, isManual);
        SafeCollections.putIntoMap(triggerMap, "ab_tag", realAbTag);
        getRcProvider().autoTriggerTrack(triggerMap);
    }

    /**
     * Decides between reporting now and a randomly delayed report. After any report it stores the
     * report time under the tag and, on most paths, under the key too, which shouldReportExp reads
     * for the next frequency check.
     */
    private void reportExpTag(final String key, final String tag, final boolean isManual, List<AbExpTrackConfigModel.ReportStrategy> expTriggerRandomReportInfoList) {
        long currentTime = System.currentTimeMillis();
        Logger2.c(TAG3, "currentTime is " + currentTime);

        // First report of the day for this tag goes out at once and consumes the flag, so a second
        // call in the same bucket follows the normal rules.
        boolean isDayReported = Boolean.TRUE.equals(SafeCollections.getFromMap(dayReported, tag));
        if (isDayReported) {
            Logger2.c(TAG3, "first report current day, report immediately");
            abTriggerReport(key, tag, isManual);
            reportTimeKv.get().putLong(tag, currentTime);
            SafeCollections.putIntoMap(dayReported, tag, false);
            return;
        }

        // Hour of day derived from epoch hours plus 8, modulo 24. For example currentTime of 20
        // hours after the epoch gives (20 + 8) % 24 = 4, which is matched against each strategy's
        // times.
        int currentHourTime = (int) (((currentTime) / (1000 * 60 * 60) + 8) % 24);

        if (expTriggerRandomReportInfoList == null) {
            Logger2.c(TAG3, "expTriggerRandomReportInfoList is null");
            //不满足延迟条件 直接上报并更新上报时间
            abTriggerReport(key, tag, isManual);
            reportTimeKv.get().putLong(key, currentTime);
            reportTimeKv.get().putLong(tag, currentTime);
            return;
        }

        Logger2.c(TAG3, "reportStrategyList is: " + expTriggerRandomReportInfoList.toString());
        int delayTime = 0;
        // The first non-null strategy whose vids contain the tag parsed as an int and whose times
        // contain the current hour sets delayTime; later strategies are ignored. No match leaves
        // delayTime 0, meaning immediate report.
        for (AbExpTrackConfigModel.ReportStrategy info : expTriggerRandomReportInfoList) {
            if (info == null) {
                continue;
            }
            Logger2.c(TAG3, "tag is: " + tag + ", currentHourTime is: " + currentHourTime);
            if (MUtils.containsInt(info.getVids(), SafeFormatUtils.safeParseInt(tag))
                    && MUtils.containsInt(info.getTimes(), currentHourTime)) {
                delayTime = info.getDelay();
                Logger2.c(TAG3, "vid: " + tag + ", currentHourTime: " + currentHourTime + ", delayTime: " + delayTime);
                break;
            }
        }

        if (delayTime <= 0) {
            //不满足延迟条件 直接上报并更新上报时间
            Logger2.c(TAG3, "report exp tag immediately");
            abTriggerReport(key, tag, isManual);
            reportTimeKv.get().putLong(key, currentTime);
            reportTimeKv.get().putLong(tag, currentTime);
            return;
        }

        // A tag already reported through the delay or late-minute paths in this frequency bucket
        // is not reported again until shouldReportExp clears the flag.
        if (hasDelayReport(tag))
            return;


        // 延迟上报
        // 1.SecTime为产生的随机时间，单位为秒
        // 2.MinuteTime为当前是当前小时的多少分钟，单位为分钟
        // 3.DelayTime为在哪个分钟内触发随机延迟，单位为分钟
        // 实际延迟实现公式：actualDelaySecTime = SecTime/3.0/MinuteTime*DelayTime*60.0(秒)，向下取整数
        // 最大延迟时间 = DelayTime*60（秒）, 最小延迟时间 >= 0秒
        double SecTime = Math.abs(random.nextGaussian());

        // Minute within the hour plus one, so it runs 1 to 60 and never divides by zero below.
        int MinuteTime = (int) (currentTime / (1000 * 60) % 60) +1;
        // Worked example: a Gaussian magnitude of 1.5, minute 4 (MinuteTime 5) and delayTime 10
        // give 1.5 / 3 / 5 * 10 * 60 = 60 seconds; the cap below keeps it at most delayTime * 60,
        // here 600.
        int actualDelaySecTime = (int) (SecTime / 3.0 / MinuteTime * delayTime * 60.0);
        actualDelaySecTime = Math.min(actualDelaySecTime, delayTime * 60);
        // Past the delay window (for delayTime 10, from minute 10 on, where MinuteTime is 11 or
        // more) the report goes out now and both flags are set so later calls in this bucket are
        // skipped.
        if (MinuteTime > delayTime) {
            Logger2.c(TAG3, "currentMinuteTime larger than delayTime, report tag immediately");
            abTriggerReport(key, tag, isManual);
            SafeCollections.putIntoMap(delayReported, key, true);
            SafeCollections.putIntoMap(delayReported, tag, true);
            reportTimeKv.get().putLong(key, currentTime);
            reportTimeKv.get().putLong(tag, currentTime);
            return;
        } else {
            Logger2.c(TAG3, "delay report exp tag, actualDelaySecTime is: " + actualDelaySecTime);
            // Several calls in the same window can each schedule a task; the check inside the lock
            // on delayReported lets only the first task to run report, and the others return.
            ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#autoTriggerRandomReport", new Runnable() {
                @Override
                public void run() {
                    if (hasDelayReport(tag)) {
                        return;
                    }
                    synchronized (delayReported) {
                        if (hasDelayReport(tag)) {
                            return;
                        }
                        SafeCollections.putIntoMap(delayReported, key, true);
                        SafeCollections.putIntoMap(delayReported, tag, true);
                    }
                    abTriggerReport(key, tag, isManual);
                    reportTimeKv.get().putLong(key, System.currentTimeMillis());
                    reportTimeKv.get().putLong(tag, System.currentTimeMillis());
                }
            }, actualDelaySecTime, TimeUnit.SECONDS);
        }
    }

    private boolean hasDelayReport(String flag) {
        if (Boolean.TRUE.equals(SafeCollections.getFromMap(delayReported, flag))) {
            Logger2.c(TAG3, "has delay report");
            return true;
        }
        return false;
    }


    /**
     * Finds the first track config whose key equals the experiment key and whose mode matches
     * (trackType 1 for automatic, manualTrack 1 for manual), passes it through the frequency
     * check, then hands its report strategies to reportExpTag and stops searching.
     */
    public boolean trackExpTag(String key, String tag, boolean isManual) {
        List<AbExpTrackConfigModel> abExpTrackConfigModels = updateController.getStores().getExpPairs().getAbExpTrackNewConfigData();
        if (abExpTrackConfigModels == null) {
            return false;
        }
        for (AbExpTrackConfigModel abExpTrackConfigModel : abExpTrackConfigModels) {
            if (abExpTrackConfigModel == null || !TextUtils.equals(key, abExpTrackConfigModel.getKey())) {
                continue;
            }
            if (!((!isManual && abExpTrackConfigModel.getTrackType() == 1) || (isManual && abExpTrackConfigModel.getManualTrack() == 1))) {
                continue;
            }
            if (!shouldReportExp(key, abExpTrackConfigModel, tag)) {
                continue;
            }
            Logger2.c(TAG3, "abExpTrackConfigModel is: " + abExpTrackConfigModel.toString());
            reportExpTag(key, tag, isManual, abExpTrackConfigModel.getReportStrategy());
            Logger2.c(TAG3, "finish report tag");
            break;
        }
        return false;
    }

    /**
     * Frequency 0 means report on every call. Otherwise the store is wiped when the stored day
     * string differs from today, which also drops the saved report uid, before the tag's last
     * report time is compared by hour bucket.
     */
    private boolean shouldReportExp(String key, AbExpTrackConfigModel abExpTrackConfigModel, String tag) {
        //小时，分组索引值
        int hours = abExpTrackConfigModel.getFrequency();
        if (hours == 0) {
            return true;
        }
        long currentTime = System.currentTimeMillis();

        String todayData = reportTimeKv.get().get(KEY_EXP_TAG_REPORT_DAY, "");
        String currentDay = getTodayDate();

        if (todayData != null && !SafeCollections.safeEquals(todayData, currentDay)) {
            reportTimeKv.get().clear();
            reportTimeKv.get().put(KEY_EXP_TAG_REPORT_DAY, currentDay);
        }

        long lastReportTime = reportTimeKv.get().getLong(tag, 0);
        Logger2.c(TAG3, "lastReportTime is " + lastReportTime);

        // No stored time, either never reported or wiped by the day change, counts as the first
        // report of the day and marks both key and tag for an immediate report.
        if (lastReportTime == 0) {
            Logger2.d(TAG3, "shouldTrack last report time is null");
            SafeCollections.putIntoMap(dayReported, key, true);
            SafeCollections.putIntoMap(dayReported, tag, true);
            return true;
        }

        long currentHours = currentTime / (1000 * 60 * 60);
        // Reports when the last and current times fall in different buckets of the given size,
        // after adding 8 to each hour count. With hours 6: last at epoch hour 100 gives 108 / 6 =
        // 18; now at 103 gives 111 / 6 = 18, so no report; now at 106 gives 114 / 6 = 19, so
        // report.
        boolean shouldReportAbExps = ((lastReportTime / (1000 * 60 * 60) + 8) / hours) != ((currentHours + 8) / hours);
        if (shouldReportAbExps) {
            Logger2.c(TAG3, "report key: " + key);
            // A new bucket clears the delay flags so the delay paths in reportExpTag may report
            // this tag again.
            SafeCollections.putIntoMap(delayReported, key, false);
            SafeCollections.putIntoMap(delayReported, tag, false);
            return true;
        }
        return false;
    }

    /**
     * Builds year_month_day from the default Calendar with the month made 1-based and no zero
     * padding, so March 9 gives a string ending in "_3_9"; it is only compared for equality with
     * the stored day.
     */
    private String getTodayDate() {
        Calendar date = Calendar.getInstance();
        if (date == null) {
            return "";
        }
        int year = date.get(Calendar.YEAR);                        // 时间的年份
        int month = date.get(Calendar.MONTH) + 1;                  // 时间的月份
        int day = date.get(Calendar.DAY_OF_MONTH);                 // 时间的日
        return year + "_" + month + "_" + day;
    }

    /**
     * Page keys are taken only from a wrapper of type 2; when the pair store has no new AB
     * protocol version the result is null regardless of the keys.
     */
    @Override
    public String getExpTagByPageSn(String pageSn) {
        String protocolVersion = updateController.getStores().getPairStore().getString("newab_protocol_version", "");
        Supplier<ABExpPairs.ABExpItemWrapper> supplier = updateController.getStores().getAbExpNewStore().getAbValue(pageSn);
        List<String> pageSnKeys = null;
        if (supplier != null) {
            ABExpPairs.ABExpItemWrapper abExpItemWrapper = supplier.get();
            if (abExpItemWrapper != null && abExpItemWrapper != null && abExpItemWrapper.type == 2) {
                pageSnKeys = abExpItemWrapper.pageSnKeys;
            }

        }
        if (TextUtils.isEmpty(protocolVersion)) {
            return null;
        } else {
            return this.buildTagString(pageSnKeys, true);
        }
    }


    /**
     * Same as buildTagList but with every "B#" removed, so "B#1,2" becomes "1,2"; null stays null.
     */
    private String buildTagString(List<String> relatedExpKeys, boolean useLocalExp) {
        String tagList = buildTagList(relatedExpKeys, useLocalExp);
        if (tagList == null) {
            return null;
        }
        return tagList.replace("B#", "");
    }

    /**
     * For each key, a cached entry with flag false and a non-empty tag wins; with useLocalExp, a
     * key that has no cache entry at all uses the store item's tag. Tags are joined with commas
     * and the trailing comma is cut off, giving null when nothing was added. Example: cache A
     * holds "B#1", B has no entry and its store tag is "2", giving "B#1,2".
     */
    private String buildTagList(List<String> relatedExpKeys, boolean useLocalExp) {
        StringBuilder sb = new StringBuilder();
        if (relatedExpKeys != null && SafeCollections.sizeOf(relatedExpKeys) > 0) {
            Iterator iterator = SafeCollections.iteratorOf(relatedExpKeys);
            while (iterator.hasNext()) {
                String expKey = (String) iterator.next();
                AbExpStoreCache.AbExpEntry entry = updateController.getStores().getAbExpCache().getEntry(expKey);

                ABExpPairs.ABExpItem expItem = null;
                Supplier<ABExpPairs.ABExpItemWrapper> expItemSupplier = updateController.getStores().getAbExpNewStore().getAbValue(expKey);
                // The supplier is called twice here; the wrapper it returns is assumed to be the
                // same non-null value on the second call.
                if (expItemSupplier != null && expItemSupplier.get() != null) {
                    ABExpPairs.ABExpItemWrapper wrapper = expItemSupplier.get();
                    expItem = wrapper.abExpItem;
                }

                if (entry != null && !NullUnboxGuard.unboxBoolean(entry.flag) && !TextUtils.isEmpty(entry.value)) {
                    sb.append(entry.value);
                    sb.append(",");
                } else if (useLocalExp && entry == null && expItem != null && !TextUtils.isEmpty(expItem.tag)) {
                    sb.append(expItem.tag);
                    sb.append(",");
                }
            }
        }

        return sb.length() > 0 ? SafeIndexUtils.safeSubstringRange(sb.toString(), 0, sb.length() - 1) : null;
    }

    /**
     * Returns false only for an empty key; every other path returns true, including when the key
     * has no tag to track.
     */
    @Override
    public boolean manualTrackTag(String expKey, Map<String, String> value) {
        if (TextUtils.isEmpty(expKey)) {
            return false;
        }
        List<String> relatedExpKeys = new ArrayList<>();
        relatedExpKeys.add(expKey);
        // The built tag list, not a single item tag, is passed on as the tag for the frequency
        // check and report.
        String result = buildTagList(relatedExpKeys, true);
        if (TextUtils.isEmpty(result)) {
            return true;
        }
        if (!trackExpTag(expKey, result, true)) {
            return true;
        }
        abTriggerReport(expKey, result, true);
        return true;
    }


    @Override
    public String getExpTagForTrack(Map<String, String> data) {
        if (data == null) {
            Logger2.d(TAG3, "getExpTagForTrack abExpTrackData is null");
            return "";
        }
        try {
            List<String> relatedExpKeys = matchTrackKeys(data);
            if (relatedExpKeys == null) {
                return "";
            }
            return buildTagString(relatedExpKeys, true);
        } catch (Exception e) {
            Logger2.e(TAG3, "getExpTagForTrack exception", e);
        }
        return "";
    }

    /**
     * Collects the key of every track config that lists relatedFlag, compared ignoring case; a
     * config listing the flag more than once adds its key more than once. Returns "" for an empty
     * flag or exception and null when there is no track config.
     */
    @Override
    public String getExpTagForTrack(String relatedFlag) {
        if (TextUtils.isEmpty(relatedFlag)) {
            Logger2.d(TAG3, "getExpTagForTrack relatedFlag is null");
            return "";
        }
        try {
            List<String> relatedExpKeys = new ArrayList<>();
            List<AbExpTrackConfigModel> abExpTrackConfigModels = updateController.getStores().getExpPairs().getAbExpTrackNewConfigData();
            if (abExpTrackConfigModels == null || abExpTrackConfigModels.isEmpty()) {
                Logger2.d(TAG3, "getExpTagForTrack relatedFlag abExpTrackConfigModels is empty");
                return null;
            }

            for (AbExpTrackConfigModel abExpTrackConfigModel : abExpTrackConfigModels) {
                if (abExpTrackConfigModel == null) {
                    continue;
                }
                List<String> relatedFlagList = abExpTrackConfigModel.getRelatedFlag();
                if (relatedFlagList == null || relatedFlagList.isEmpty()) {
                    continue;
                }
                for (String flag : relatedFlagList) {
                    if (TextUtils.isEmpty(flag)) {
                        continue;
                    }
                    if (relatedFlag.equalsIgnoreCase(flag)) {
                        relatedExpKeys.add(abExpTrackConfigModel.getKey());
                    }
                }
            }
            String result = buildTagString(relatedExpKeys, true);
            Logger2.c(TAG3, "getExpTagForTrack relatedFlag tags: " + result + " relatedFlag: " + relatedFlag);
            return result;
        } catch (Exception e) {
            Logger2.e(TAG3, "getExpTagForTrack relatedFlag exception", e);
        }
        return "";
    }

    /**
     * Selects config keys whose report rules fit this report: error reports use the error list,
     * others the normal list; a rule applies only when its group id equals requestId. fullFetch
     * decides whether keys without a cached entry may use their store tag.
     */
    @Override
    public String getExpTagForReport(boolean fullFetch, ReportType reportType, long requestId, Map<String, String> tags, Map<String, String> strTags, Map<String, List<Long>> longTags, Map<String, List<Float>> floatTags) {
        try {
            List<String> relatedExpKeys = new ArrayList<>();
            List<AbExpTrackConfigModel> abExpTrackConfigModels = updateController.getStores().getExpPairs().getAbExpTrackNewConfigData();
            if (abExpTrackConfigModels == null || abExpTrackConfigModels.isEmpty()) {
                Logger2.d(TAG3, "getExpTagForReport relatedFlag abExpTrackConfigModels is empty");
                return null;
            }

            for (AbExpTrackConfigModel abExpTrackConfigModel : abExpTrackConfigModels) {
                if (abExpTrackConfigModel == null) {
                    Logger2.d(TAG3, "getExpTagForReport abExpTrackConfigModel is null");
                    continue;
                }
                List<AbExpTrackConfigModel.KeyValue> pmmList;
                if (ReportType.CUSTOM_ERROR_REPORT.equals(reportType)) {
                    pmmList = abExpTrackConfigModel.getPmmErrorList();
                } else {
                    pmmList = abExpTrackConfigModel.getPmmList();
                }
                if (pmmList == null || pmmList.isEmpty()) {
                    continue;
                }
                for (AbExpTrackConfigModel.KeyValue keyValue : pmmList) {
                    if (keyValue == null || keyValue.getGroupId() != requestId) { //匹配group id
                        continue;
                    }
                    Map<String, List<String>> kvs = keyValue.getKeyValues();
                    // A rule with no conditions matches even when all four tag maps are empty; a
                    // rule with conditions needs at least one non-empty map.
                    if (isEmptyMap(kvs)) {
                        //没有匹配条件，匹配成功
                        relatedExpKeys.add(abExpTrackConfigModel.getKey());
                        continue;
                    }

                    if (isEmptyMap(tags) && isEmptyMap(strTags) && isEmptyMap(longTags) && isEmptyMap(floatTags)) {
                        continue;
                    }
                    // Every condition must hold in at least one of the four maps. Example:
                    // conditions {a: [x], b: []} with tags {a: "x"} count a as matched and b as
                    // matched for having no values, so 2 equals 2 and the key is added.
                    Set<Map.Entry<String, List<String>>> kvElements = kvs.entrySet();
                    int kvTotal = kvElements.size();
                    int matchedCount = 0;
                    for (Map.Entry<String, List<String>> kv : kvElements) {
                        String kvKey = kv.getKey();
                        List<String> kvValue = kv.getValue();
                        // An entry without values counts as matched
                        if (kvValue == null || kvValue.isEmpty()) {
                            matchedCount++;
                            continue;
                        }
                        if (isMatchKey(tags, kvKey, kvValue) || isMatchKey(strTags, kvKey, kvValue) || isMatchKey(longTags, kvKey, kvValue) || isMatchKey(floatTags, kvKey, kvValue)) {
                            matchedCount++;
                        } else {
                            // One failed condition ends the loop, so matchedCount stays below kvTotal.
                            break;
                        }
                    }
                    if (matchedCount == kvTotal) {
                        //匹配成功
                        relatedExpKeys.add(abExpTrackConfigModel.getKey());
                    }
                }
            }
            return buildTagString(relatedExpKeys, fullFetch);
        } catch (Exception e) {
            Logger2.e(TAG3, "getExpTagForReport exception", e);
        }
        return "";
    }

    /**
     * Compares a report value with the allowed values as a string. A String value is used
     * directly; for a List only its first element is used, and only Long or Float become their
     * string form, so [404L] compares as "404"; other types compare as "". A null or missing first
     * element matches only if the allowed list contains null.
     */
    private boolean isMatchKey(Map<String, ?> sourceValues, String targetKey, List<String> targetValues) {
        if (isEmptyMap(sourceValues)) {
            return false;
        }
        if (!sourceValues.containsKey(targetKey)) {
            return false;
        }
        Object obj = SafeCollections.getFromMap(sourceValues, targetKey);
        if (obj == null) {
            return false;
        }
        Logger2.c(TAG3, "isMatchKey key: " + targetKey + " obj: " + obj);
        String sourceValue = "";
        if (obj instanceof List) {
            Object sourceObj = (((List) obj).isEmpty() ? null: SafeCollections.getFromList((List)obj, 0));
            if (sourceObj == null) {
                return targetValues.contains(sourceObj);
            }
            if ((sourceObj instanceof Long) || sourceObj instanceof Float) {
                sourceValue = String.valueOf(sourceObj);
            }
        } else {
            if (obj instanceof String) {
                sourceValue = (String) obj;
            }
        }
        return targetValues.contains(sourceValue);
    }

    private boolean isEmptyMap(Map<String, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Tag of one experiment key as buildTagString gives it: null for an empty key or when neither
     * the cache nor the store yields a tag.
     */
    @Override
    public String getExpTag(String expkey) {
        if (TextUtils.isEmpty(expkey)) {
            Logger2.d(TAG3, "getExpTag expKey is empty");
            return null;
        }
        List<String> relatedExpKeys = new ArrayList<>();
        relatedExpKeys.add(expkey);
        return buildTagString(relatedExpKeys, true);
    }

    /**
     * Each config with at least one non-null match log whose page_el_sn, page_sn, op and sub_op
     * values all pass MUtils.containsOrNull against the data contributes its key once; the break
     * stops checking further logs of that config.
     */
    private List<String> matchTrackKeys(Map<String, String> abExpTrackData) {
        List<AbExpTrackConfigModel> abExpTrackConfigModels = updateController.getStores().getExpPairs().getAbExpTrackNewConfigData();
        if (abExpTrackConfigModels == null || abExpTrackConfigModels.isEmpty()) {
            Logger2.d(TAG3, "getExpTagForTrack abExpTrackConfigModels is empty");
            return null;
        }
        List<String> relatedExpKeys = new ArrayList<>();

        for (AbExpTrackConfigModel abExpTrackConfigModel : abExpTrackConfigModels) {
            if (abExpTrackConfigModel == null) {
                continue;
            }
            List<ABExpTrackModel> matchLogs = abExpTrackConfigModel.getMatchLogList();
            if (matchLogs == null || matchLogs.isEmpty()) {
                continue;
            }
            for (ABExpTrackModel matchLog : matchLogs) {
                if (matchLog == null) {
                    continue;
                }
                if (!MUtils.containsOrNull(SafeCollections.getFromMap(abExpTrackData, "page_el_sn"), matchLog.getPageElSn())) {
                    continue;
                }
                if (!MUtils.containsOrNull(SafeCollections.getFromMap(abExpTrackData, "page_sn"), matchLog.getPageSn())) {
                    continue;
                }
                if (!MUtils.containsOrNull(SafeCollections.getFromMap(abExpTrackData, "op"), matchLog.getOp())) {
                    continue;
                }
                if (!MUtils.containsOrNull(SafeCollections.getFromMap(abExpTrackData, "sub_op"), matchLog.getSubOp())) {
                    continue;
                }
                relatedExpKeys.add(abExpTrackConfigModel.getKey());
                break;
            }
        }
        return relatedExpKeys;
    }

    @Override
    public void onLoggingStateChanged(String cvv) {
        // A logging state change passes the new cvv to the engine to refresh AB data.
        updateController.updateAb(cvv);
    }

    @Override
    public void clear() {
        updateController.initialize();
    }

    @Override
    public void clearExpAb() {
        updateController.clearAll();
    }

    /**
     * Manual refreshes act only when the engine is a ContextTrigger and do nothing otherwise: AB
     * via onConfigCleared, experiments via onConfigUpdate with source "other", config via
     * onKeyUpdate.
     */
    @Override
    public void updateABManually() {
        if (updateController instanceof ContextTrigger) {
            ((ContextTrigger) updateController).onConfigCleared();
        }
    }

    @Override
    public void updateABExpManual() {
        if (updateController instanceof ContextTrigger) {
            ((ContextTrigger) updateController).onConfigUpdate(null, null, "other");
        }
    }

    @Override
    public void updateConfigManually() {
        if (updateController instanceof ContextTrigger) {
            ((ContextTrigger) updateController).onKeyUpdate("checkTimerQuery");
        }
    }

    /**
     * Same as updateABManually.
     */
    @Override
    public void explicitUpdate() {
        updateABManually();
    }

    @Override
    @Deprecated
    public void registerConfigStatListener(ConfigStatListener listener) {
        if (listenerManager == null) {
            return;
        }

        listenerManager.addConfigStatListener(listener);
    }

    @Override
    @Deprecated
    public void unRegisterConfigStatListener(ConfigStatListener listener) {
        if (listenerManager == null) {
            return;
        }

        listenerManager.removeConfigStatListener(listener);
    }

    @Override
    public void registerConfigCvvListener(ConfigCvvListener listener) {
        if (listenerManager == null) {
            return;
        }

        listenerManager.addConfigCvvListener(listener);
    }

    @Override
    public void unRegisterConfigCvvListener(ConfigCvvListener listener) {
        if (listenerManager == null) {
            return;
        }

        listenerManager.removeConfigCvvListener(listener);
    }

    @Override
    public String getConfigCurVersion() {
        return ConfigStoreDelegate.get().getConfigCurVersion();
    }

    @Override
    public String getCVVIgnoreAppVersion() {
        return ConfigStoreDelegate.get().getCVVIgnoreAppVersion();
    }

    /**
     * AB version comes from ABWorker's header, while the Monica version below is read from the
     * pair store with 0 when absent.
     */
    @Override
    public long getAbCurVersion() {
        return ABWorker.getHeaderVersion();
    }

    @Override
    public long getMonicaCurVersion() {
        return updateController.getStores().getPairStore().getLong("key_monica_version", (long)0);
    }


    /**
     * Runs on the BS pool; an empty group key, a process that MUtils does not allow, or an engine
     * that is not a ContextTrigger makes the task do nothing.
     */
    @Override
    public void updatePddConfig(String groupKey, boolean updateImmediate) {
        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#updatePddConfig", new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(groupKey) && MUtils.isAllowedProcess()) {
                    if (updateController instanceof ContextTrigger) {
                        updateController.updateExpKey(groupKey, updateImmediate);
                    }
                }
            }
        });
    }

    /**
     * Reports metric 10880 with the version as tag "cv" before asking the engine for a
     * non-immediate update keyed by that version; both steps require a ContextTrigger engine.
     */
    @Override
    public void dispatchConfigVersion(String configVersion) {
        if (TextUtils.isEmpty(configVersion)) {
            Logger2.d(TAG3, "dispatchConfigVersion configVersion is empty");
            return;
        }
        if (updateController instanceof ContextTrigger) {
            Map<String, String> pmmTagsMap = new HashMap<>();
            SafeCollections.putIntoMap(pmmTagsMap, "cv", configVersion);
            Map<String, String> pmmStringParamsMap = new HashMap<>();
            SafeCollections.putIntoMap(pmmStringParamsMap, "type", "dispatchConfigVersionFromActivity");
            RemoteConfig.getRcProvider().pmmReport(10880, pmmStringParamsMap, pmmTagsMap, null);
            Logger2.d(TAG3, "dispatchConfigVersion configVersion: " + configVersion);
            updateController.updateExpKey(configVersion, false);
        }
    }

    /**
     * Same type codes as isUpdatedCurrentProcess: 1 AB store, 2 config delegate, 3 experiment
     * store. Without a MainTrigger engine, or for other types, the answer is false.
     */
    @Override
    public boolean isUpdatingStatusDuringProcess(int type) {
        if(!(updateController instanceof MainTrigger)){
            return false;
        }
        if (1 == type) {
            return ((MainTrigger) updateController).getAbNewStore().getIsUpdatingStatus();
        } else if (2 == type) {
            return ConfigStoreDelegate.get().getIsUpdatingDuringProcess();
        }
        if (3 == type) {
            return ((MainTrigger) updateController).getAbExpNewStore().getIsUpdatingStatus();
        }
        return false;
    }

    /**
     * Returns the lock object of the store chosen by the same type codes, or null without a
     * MainTrigger engine or for an unknown type.
     */
    @Override
    public Object getUpdateFlagLock(int type) {
        if(!(updateController instanceof MainTrigger)){
            return null;
        }
        if (1 == type) {
            return ((MainTrigger) updateController).getAbNewStore().getSaveFlagLock();
        } else if (2 == type) {
            return ConfigStoreDelegate.get().getSaveFlagLock();
        }
        if (3 == type) {
            return ((MainTrigger) updateController).getAbExpNewStore().getSaveFlagLock();
        }
        return null;
    }

    @Override
    public String getConsistentGrayValue(String abKey, String defaultVal) {
        return ProcessConsistency.getInstance().getValue(abKey, defaultVal);
    }

    /**
     * Reports the state change under metric 10880 with a type naming whether the downgrade
     * duration is on, then passes the flag to TimeTask.
     */
    @Override
    public void setIsActivityDuration(boolean isActivityDuration) {
        Logger2.d(TAG3, "setIsActivityODuration isActivityDuration: " + isActivityDuration);
        Map<String, String> pmmTagsMap = new HashMap<>();
        SafeCollections.putIntoMap(pmmTagsMap, "isActivityDuration", isActivityDuration + "");
        Map<String, String> pmmStringParamsMap = new HashMap<>();
        if (isActivityDuration) {
            SafeCollections.putIntoMap(pmmStringParamsMap, "type", "inDowngradeDuration");
        } else {
            SafeCollections.putIntoMap(pmmStringParamsMap, "type", "NotInDowngradeDuration");
        }
        RemoteConfig.getRcProvider().pmmReport(10880, pmmStringParamsMap, pmmTagsMap, null);
        TimeTask.updateTimeTask(isActivityDuration);
    }

    @Override
    public void reportKeysUsingWhenStartup() {
        StartupKeyReporter.reportKeysUsingWhenStartup(startupStringKeys, startupAbKeys, startupExpKeys);
    }

    /**
     * Mirrors getExpValue's debugger, cache and auto-track steps but returns value and strategy
     * together and applies no uid check to the value; it does not record startup keys or value
     * reports.
     */
    @Override
    public ABExpStrategyInfo getExpItem(String key) {
        if (TextUtils.isEmpty(key)) {
            Logger2.d(TAG3, "getExpValue is empty");
            return null;
        }
        ABExpStrategyInfo result;
        if (monikaDebugger != null && monikaDebugger.shouldIntercept(key)) {
            result = monikaDebugger.getStrategyInfo(key);

            if (result != null) {
                Logger2.c(TAG3, "MonikaDebugger Intercept ABExpStrategyInfo, key %s with value: %s", key, result);
                return result;
            }
        }

        ABExpPairs.ABExpItem item = updateController.getStores().getExpItem(key);
        if (item == null) {
            updateController.getStores().getAbExpCache().addEntry(new AbExpStoreCache.AbExpEntry(key, "", true));
            return null;
        } else {
            updateController.getStores().getAbExpCache().addEntry(new AbExpStoreCache.AbExpEntry(key, item.tag, false));
        }
        result = new ABExpStrategyInfo(item.value, item.strategy);
        if (shouldAutoTrack(key, item)) {
            autoTriggerReport(key, item);
        }
        return result;
    }

    /**
     * Plain AB item lookup with debugger override; unlike isFlowControl it records no startup
     * keys, cost or value reports.
     */
    @Override
    public ABStrategyInfo getABItem(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        ABStrategyInfo result;

        if (abDebugger != null && abDebugger.shouldIntercept(key)) {
            result = abDebugger.getStrategyInfo(key);
            if (result != null) {
                Logger2.c(TAG3, "AbDebugger Intercept ABStrategyInfo, key %s with value: %s", key, result);
                return result;
            }
        }

        ABItem item = updateController.getStores().getAbItem(key);
        if(item == null){
            return null;
        }

        result = new ABStrategyInfo(item.value, item.type);
        return result;
    }

    @Override
    public void registerAbVersionListener(AbVersionListener listener) {
        if (listenerManager == null) {
            return;
        }
        listenerManager.addAbVersionListener(listener);
    }

    @Override
    public void unRegisterAbVersionListener(AbVersionListener listener) {
        if (listenerManager == null) {
            return;
        }
        listenerManager.removeAbVersionListener(listener);
    }
}
