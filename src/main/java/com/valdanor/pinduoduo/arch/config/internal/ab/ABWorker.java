/*
 * Keeps the locally stored A/B data in step with a server-side version by fetching it over HTTP
 * and applying the result to the AB store. The public entry points load, updateOnGateway and
 * onLoggingChanged each build an ABTask and submit it to one SingleTaskController. A task waits a
 * computed delay, rechecks the stored header version, sends the request and, on a valid response,
 * writes items, version, digest and uid before dispatching change events. Each task tracks its own
 * stage in its atomic reference, and a named file lock is held from the start of run until the
 * task ends. The header version comes from the shared StringVersionCache when that cache is open,
 * otherwise from MMKV.
 */
package com.valdanor.pinduoduo.arch.config.internal.ab;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.dispatch.LimitSizeConsumer;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.CommonConstants;
import com.valdanor.pinduoduo.arch.config.internal.ConfigEngine;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.cache.StringVersionCache;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ABConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ABKeyChangeConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.AbVersionConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.VersionChangeConsumer;
import com.valdanor.pinduoduo.arch.config.internal.report.UpdateReporter;
import com.valdanor.pinduoduo.arch.config.internal.util.CachedMetaSuppliers;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.HttpHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.ProcessUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.SingleTaskController;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDate;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import xmg.mobilebase.core.app.runtime.AppRuntime;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class ABWorker {
    /**
     * Default value of the remote delay config, in milliseconds: 300000 (5 minutes) bounds the
     * main-process random delay, 1800000 (30 minutes) bounds the sub-process random part, and
     * 600000 (10 minutes) is the sub-process fixed part.
     */
    private static final String DEFAULT_DELAY_CONFIG = "{\"mainProcessDelayTime\":300000,\"subProcessRandomDelayTime\":1800000,\"subProcessFixedDelayTime\":600000}";
    private static final String MAIN_PROCESS_DELAY_KEY = "mainProcessDelayTime";
    private static final String SUB_PROCESS_RANDOM_DELAY_KEY = "subProcessRandomDelayTime";
    /**
     * 设置默认延时时间
     */
    private static final long DEFAULT_RANDOM_DELAY_TIME = 30 * 60 * 1000;
    private static final String SUB_PROCESS_FIXED_DELAY_KEY = "subProcessFixedDelayTime";
    /**
     * Fallback for the sub-process fixed part when the config lacks it or gives a value of 0 or
     * less.
     */
    private static final long DEFAULT_FIXED_DELAY_TIME = 10 * 60 * 1000;
    /**
     * param type
     */
    private static final int TYPE_ENABLED = 1;
    /**
     * TYPE_ENABLED marks a diff response in ABEntity.type and a deletion in ABItem.updateFlag.
     * Only 0 and 1 are accepted as entity types.
     */
    private static final int TYPE_DISABLED = 0;
    private static final int DEFAULT_TYPE = 1;
    /**
     * class tag
     */
    private static final String TAG = "PinRC.ABWorker";
    /**
     * ab 内存缓存集合
     */
    private static StringVersionCache abCache = StringVersionCache.getInstance();

    /**
     * Body of the AB response as mapped by Gson through the SerializedName keys.
     */
    public static class ABEntity {
        @SerializedName("ab_ver")
        public long abVer;

        @SerializedName("items")
        public List<ABItem> items;

        /**
         * Defaults to -1, so a body without "type" fails the 0-or-1 check in setResultOp and is
         * rejected.
         */
        @SerializedName("type")
        public int type = -1;

        @SerializedName("digest")
        public String digest;

        @Override
        public String toString() {
            return "ABEntity{" +
                    "items=" + items +
                    ", abVer=" + abVer +
                    ", type=" + type +
                    ", digest='" + digest + '\'' +
                    '}';
        }
    }

    /**
     * Highest version applied by this instance, kept in memory only. It starts at 0, so the first
     * applied positive version triggers notifyVersionChange.
     */
    private volatile long maxVersion;

    private final ConfigEngine.ConfigStores host;

    private final Supplier<String> uidSupplier;

    /**
     * Holds the current ABTask. Each task's cancel method decides whether it yields to another
     * submitted task.
     */
    private final SingleTaskController taskQueue = new SingleTaskController();

    private final Environment environment;

    /**
     * Cross-process lock taken in ABTask.run and released on each path that ends a task, including
     * cancel.
     */
    private FileLockHelper updateLock = new FileLockHelper("ab_update_lock");

    /**
     * uidSupplier is passed to HttpHelper with each request, and the environment is read once here
     * for the prod check in updateOnGateway.
     */
    public ABWorker(ConfigEngine.ConfigStores host) {
        this.environment = Foundation.instance().environment();
        this.host = host;
        this.uidSupplier = CachedMetaSuppliers.remoteConfigAppNumber;
    }

    /**
     * Outside allowed processes this only logs and reports. allowReReadFile true gives the task a
     * delay from setNewDelayTime. False makes the task immediate, so it fetches without delay even
     * when the stored version is current.
     */
    public void load(boolean allowReReadFile, String fromInitLoad) {
        if (!MUtils.isAllowedProcess()) {
            Logger2.warn(TAG, "load should not update");
            MReporter.report(ErrorCode.UpdateExceptionError.code, "ab load not update");
            return;
        }
        this.taskQueue.submit(new ABTask(
                ABWorker.getHeaderVersion(),
                this.getCurrentUid(),
                allowReReadFile,
                false,
                fromInitLoad));
    }

    /**
     * Fetches only when the gateway version is above the stored header version, e.g. gateway 120
     * against stored 100 submits a task aiming at 120. An equal or lower version only marks AB
     * data up to date. environment.isProd() is passed as allowReReadFile, so prod tasks are
     * delayed and other environments fetch at once.
     */
    public void updateOnGateway(long gatewayVer, boolean isFromTitan) {
        long headerVersion = ABWorker.getHeaderVersion();
        if (gatewayVer > headerVersion) {
            UpdateReporter.reportPerceive(true, "gateway");
            taskQueue.submit(new ABTask(gatewayVer, getCurrentUid(), environment.isProd(), isFromTitan, "gateway"));
        } else {
            UpdateToDate.getInstance("ab").setUpdated(true);
        }
    }

    /**
     * Synchronized on this worker, so concurrent calls submit one at a time. An empty uid is
     * tagged as logout. The task carries the given uid instead of the provider's and is immediate,
     * so it skips both the delay and the version check.
     */
    public synchronized void onLoggingChanged(String uid, String preUid) {
        Logger2.info(TAG, "onLoggingChanged. submit ABTask. uid %s, preUid: %s", uid, preUid);
        String fromTag;
        if (TextUtils.isEmpty(uid)) {
            fromTag = "onLogout";
        } else {
            fromTag = "onLogin";
        }
        UpdateReporter.reportPerceive(true, fromTag);
        taskQueue.submit(new ABTask(ABWorker.getHeaderVersion(), uid, false, false, fromTag));
    }

    /**
     * Cancels the current task, then wipes the store and the persisted version, digest and upgrade
     * flag. With the version gone, getHeaderVersion returns 0, so any later gateway version above
     * 0 triggers a fetch. Listeners then get a general AB event and a version change to "0".
     */
    public void clearAbData() {
        this.taskQueue.cancelCurrent();
        this.host.getAbNewStore().clear();
        Initializer.getMyMMKV().remove("abworker_ab_header_ver");
        if (abCache.isOpenCache()) {
            abCache.setCacheVer("0");
        }
        Initializer.getMyMMKV().remove("ab_digest");
        Initializer.getMyMMKV().remove(MUtils.getAppUpgradeFlagForAb());
        this.host.getEventDispatcher().dispatchEvents(new ABConsumer());
        this.host.getEventDispatcher().dispatchEvents(new VersionChangeConsumer("0", TYPE_ENABLED));
    }

    /**
     * Reads the cache version when the cache is open, otherwise MMKV with "0" as the default. A
     * value that does not parse as a long, such as "12a", is logged and yields 0.
     */
    public static long getHeaderVersion() {
        String headerVersion;
        if (abCache.isOpenCache()) {
            headerVersion = abCache.getCacheVer();
            Logger2.info(TAG, "ab use cache version: %s", headerVersion);
        } else {
            headerVersion = Initializer.getMyMMKV().get("abworker_ab_header_ver", "0");
        }

        try {
            return Long.parseLong(headerVersion);
        } catch (Throwable e) {
            Logger2.error(TAG, "Wrong headerVer: " + headerVersion, e);
            return 0;
        }
    }

    /**
     * Read fresh on each call. Tasks from load and updateOnGateway capture it at submission.
     */
    private String getCurrentUid() {
        return RemoteConfig.getRcProvider().provideUid();
    }

    /**
     * The uid stored with the last applied response, or null before any response has been applied.
     */
    public static String getDataUid() {
        return Initializer.getMyMMKV().get("abworker_data_uid", null);
    }

    /**
     * Called right after the new version is written to MMKV. With the cache closed,
     * getHeaderVersion reads the value back from MMKV. If that differs from headerVer, the cache
     * is opened at "0" and the mismatch is reported; later getHeaderVersion calls then return 0
     * until an update sets the cache version. With the cache open, headerVer is stored in it
     * directly.
     */
    private void updateCacheVersion(String headerVer) {
        if (!abCache.isOpenCache()) {
            String headerVersion = Long.toString(ABWorker.getHeaderVersion());
            if (headerVersion == null || !SafeCollections.stringEquals(headerVersion, headerVer)) {
                abCache.setOpenCache(true);
                abCache.setCacheVer("0");
                MReporter.reportMmkvVersionError("abVerError", headerVer, headerVersion);
            }
        } else {
            abCache.setCacheVer(headerVer);
        }

    }


    /**
     * Sends one immediate metric with the changed-key count, the old and new versions, and the
     * value from MUtils.sumStringLengths. isSwitchOpen travels as a string tag.
     */
    private void reportChangeKey(int changeKeySize, long oldVer, long newVer, long changeKeySumSize, boolean isSwitchOpen) {
        HashMap<String, String> stringTags = new HashMap<>();
        SafeCollections.put((Map) stringTags, "type", "ab_change_key");
        SafeCollections.put((Map) stringTags, "is_switch_open", (Object) ("" + isSwitchOpen));
        HashMap<String, Long> regularLongTags = new HashMap<>();
        SafeCollections.put((Map) regularLongTags, "ab_change_key_size", (Object) Long.valueOf(changeKeySize));
        SafeCollections.put((Map) regularLongTags, "ab_old_version", (Object) Long.valueOf(oldVer));
        SafeCollections.put((Map) regularLongTags, "ab_new_version", (Object) Long.valueOf(newVer));
        SafeCollections.put((Map) regularLongTags, "key_data_size", (Object) Long.valueOf(changeKeySumSize));
        ReportUtils.immediatelyReportPmm(CommonConstants.AB_AND_EXP_CHANGE_GROUP_ID, stringTags, null, regularLongTags);
    }


    /**
     * Returns false only when a backup exists (value map non-null, uid set non-empty), the item
     * value equals the backup value, and both sides agree on uid type. A missing backup value
     * counts as false. uid type agrees when item.type is 2 exactly when the key is in the backup
     * uid set. Example: item true with type 2, backup true with the key in the uid set, gives
     * false. Any mismatch, or no backup, gives true.
     */
    private boolean isBackupDifferent(ABItem item) {
        Map<String, Boolean> backupValueMap = this.host.getBackupAB().getBackupValueMap();
        Set<String> backupUidSet = this.host.getBackupAB().getBackupUidSet();
        if (backupValueMap != null && !backupUidSet.isEmpty()) {
            Boolean backupValue = SafeCollections.get(backupValueMap, item.key);
            boolean backupVal = backupValue != null && NullUnboxGuard.unboxBoolean(backupValue);
            boolean backupHasUid = backupUidSet.contains(item.key);
            boolean currentUidType = item.type == 2;
            boolean valueSame = item.value == backupVal;
            if (valueSame && ((backupHasUid && currentUidType) || (!currentUidType && !backupHasUid))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the backup version exceeds the stored header version. A missing supplier counts as
     * version 0.
     */
    private boolean isBackupVersionNewer() {
        long mainVer = getHeaderVersion();
        Supplier<Long> backupABVer = this.host.getBackupAB().getBackupABVer();
        long backupVer = backupABVer == null ? 0 : NullUnboxGuard.unboxLong(backupABVer.get());
        return backupVer > mainVer;
    }

    /**
     * Reports under UpdateExceptionError with the given text as the message and both versions as
     * string tags.
     */
    private void reportVersionError(long oldVer, long newVer, String tisaiError) {
        HashMap<String, String> stringTags = new HashMap<>();
        SafeCollections.put((Map) stringTags, "ab_old_version", (Object) ("" + oldVer));
        SafeCollections.put((Map) stringTags, "ab_new_version", (Object) ("" + newVer));
        MReporter.reportError(ErrorCode.UpdateExceptionError.code, tisaiError, stringTags);
    }

    /**
     * setResultOp calls this before writing the new header, so the first argument is still the
     * previous version.
     */
    private void notifyVersionChange(long currentDigest, long entityDigest) {
        host.getEventDispatcher().dispatchEvents(new AbVersionConsumer(currentDigest, entityDigest));
        Logger2.info(TAG, "version change ab cur: %d; new ab ver %d", currentDigest, entityDigest);
    }

    /**
     * One fetch attempt. The inherited atomic value holds ABTask.class before scheduling, the
     * ScheduledFuture while waiting, the QuickCall once sent, and null once canceled. Every step
     * uses compareAndSet, so a cancel that lands between steps is noticed.
     */
    class ABTask extends AtomicReference<Object> implements SingleTaskController.Task, Runnable {
        private final String uid;
        /**
         * The version the task aims for. A delayed task is dropped in run if the stored version
         * has already reached it.
         */
        private long compareVer;

        /**
         * Creation time on the elapsed-realtime clock. combine uses it to carry a remaining delay,
         * and the reports use it as the start of the whole update.
         */
        private final long startMillis;

        /**
         * Milliseconds to wait before run, and always 0 for an immediate task.
         */
        private long toSleep;

        /**
         * True when built with allowReReadFile false. Immediate tasks have no delay and ignore
         * compareVer.
         */
        private boolean immediate;

        private boolean isFromTitan;
        private String fromTag;

        /**
         * The delay is computed here at submission, so a sub-process task saves its delay window
         * even if it is later canceled.
         */
        ABTask(long setHeaderVer, String uid, boolean allowReReadFile, boolean isFromTitan, String fromTag) {
            super(ABTask.class);
            this.uid = uid;
            this.immediate = !allowReReadFile;
            this.startMillis = SystemClock.elapsedRealtime();
            this.compareVer = setHeaderVer;
            this.isFromTitan = isFromTitan;
            this.fromTag = fromTag;
            if (!this.immediate) {
                setNewDelayTime();
            } else {
                this.toSleep = 0;
            }
        }

        /**
         * A sub process first reuses the window saved by an earlier sub-process task. If the saved
         * delay is 900000 ms, set 300000 ms ago, toSleep becomes 600000, so the task ends with
         * that window. A negative interval, from the wall clock moving back, gives no delay. Once
         * the window has passed, a new delay is drawn from the remote config.
         */
        private void setNewDelayTime() {
            long currentTimeMillis = System.currentTimeMillis();
            boolean isMainProcess = MUtils.isMainProcess();
            if (!isMainProcess) {
                long lastDelayTime = getDelayTime("ab_last_delay_time");
                long lastSetTimeMillis = getDelayTime("ab_last_set_time_millis");
                Logger2.info(TAG, "lastDelayTime is " + lastDelayTime + ", lastSetTimeMillis is " + lastSetTimeMillis);
                long timeInterval = currentTimeMillis - lastSetTimeMillis;
                if (timeInterval < 0) {
                    Logger2.info(TAG, "timeInterval is negative");
                    this.toSleep = 0;
                    return;
                } else if (timeInterval < lastDelayTime) {
                    this.toSleep = lastDelayTime - timeInterval;
                    Logger2.info(TAG, "setDelayTime toSleep: " + this.toSleep);
                    return;
                }
            }

            // The config maps key names to milliseconds. An empty string, or JSON that parses to
            // null, falls back to a random delay below 30 minutes.
            String delayWayConfig = RemoteConfig.instance().get("config.gateway_update_ab_delay_max_time", DEFAULT_DELAY_CONFIG);
            if (TextUtils.isEmpty(delayWayConfig)) {
                Logger2.warn(TAG, "setDelayTime delayWayConfig is empty");
                this.toSleep = (long) (Math.random() * DEFAULT_RANDOM_DELAY_TIME);
                Logger2.info(TAG, "setDelayTime toSleep: " + this.toSleep + " process: " + ProcessUtils.getCurrentProcessName());
                return;
            }
            Map<String, Long> delayTimeWayMap = (Map<String, Long>) GsonUtil.fromJson(delayWayConfig, new TypeToken<Map<String, Long>>() {
            }.getType());
            Logger2.info(TAG, "setDelayTime  delayTimeWayMap: " + delayTimeWayMap);
            if (delayTimeWayMap == null) {
                Logger2.warn(TAG, "setDelayTime delayTimeWayMap is null");
                this.toSleep = (long) (Math.random() * DEFAULT_RANDOM_DELAY_TIME);
                Logger2.info(TAG, "setDelayTime toSleep: " + this.toSleep + " process: " + ProcessUtils.getCurrentProcessName());
                return;
            }
            // Main process: a uniform random delay below mainProcessDelayTime, in [0, 300000) ms
            // with the default config. A missing value, or one of 0 or less, uses 30 minutes as
            // the bound.
            if (isMainProcess) {
                Long mainProcessDelayTime = SafeCollections.get(delayTimeWayMap, MAIN_PROCESS_DELAY_KEY);
                long mainProcessDelayTimeValue = mainProcessDelayTime == null ? DEFAULT_RANDOM_DELAY_TIME : NullUnboxGuard.unboxLong(mainProcessDelayTime);
                if (mainProcessDelayTimeValue <= 0) {
                    mainProcessDelayTimeValue = DEFAULT_RANDOM_DELAY_TIME;
                }
                this.toSleep = (long) (Math.random() * mainProcessDelayTimeValue);
            } else {
                // Sub process: a random part plus a fixed part, so the default config gives 600000
                // ms plus [0, 1800000) ms. Missing parts, or parts of 0 or less, fall back to 30
                // and 10 minutes. The result and the current time are saved so later sub-process
                // tasks reuse the window.
                Long subProcessRandomDelayTime = SafeCollections.get(delayTimeWayMap, SUB_PROCESS_RANDOM_DELAY_KEY);
                Long subProcessFixedDelayTime = SafeCollections.get(delayTimeWayMap, SUB_PROCESS_FIXED_DELAY_KEY);
                long subProcessRandomDelayTimeValue = subProcessRandomDelayTime == null ? DEFAULT_RANDOM_DELAY_TIME : NullUnboxGuard.unboxLong(subProcessRandomDelayTime);
                long subProcessFixedDelayTimeValue = subProcessFixedDelayTime == null ? DEFAULT_FIXED_DELAY_TIME : NullUnboxGuard.unboxLong(subProcessFixedDelayTime);
                if (subProcessRandomDelayTimeValue <= 0) {
                    subProcessRandomDelayTimeValue = DEFAULT_RANDOM_DELAY_TIME;
                }
                if (subProcessFixedDelayTimeValue <= 0) {
                    subProcessFixedDelayTimeValue = DEFAULT_FIXED_DELAY_TIME;
                }
                long randomDelayTime = (long) (Math.random() * subProcessRandomDelayTimeValue);
                this.toSleep = randomDelayTime + subProcessFixedDelayTimeValue;
                saveDelayTime(this.toSleep, currentTimeMillis);
            }
            Logger2.info(TAG, "setDelayTime toSleep: " + this.toSleep + " process: " + ProcessUtils.getCurrentProcessName());
        }

        /**
         * Unset keys read back as 0 in getDelayTime, so the first sub-process task always draws a
         * fresh delay.
         */
        private void saveDelayTime(long toSleep, long currentTimeMillis) {
            Initializer.getMyMMKV().putLong("ab_last_delay_time", toSleep);
            Initializer.getMyMMKV().putLong("ab_last_set_time_millis", currentTimeMillis);
        }

        private long getDelayTime(String key) {
            return Initializer.getMyMMKV().getLong(key, 0);
        }

        /**
         * task0 is the other task this one is weighed against. This task stays, returning false,
         * when task0 has the same uid and either task0 is delayed or this task is immediate too.
         * For example, a delayed gateway task does not displace an immediate login task for the
         * same user. Otherwise this task clears its value, stops its pending schedule without
         * interrupting or cancels its call, passes its timing to task0 through combine, releases
         * the lock and returns true. A null task0 always cancels this task.
         */
        @Override
        public boolean cancel(SingleTaskController.Task task0) {
            ABTask task = (ABTask) task0;
            if (task != null && Objects.equals(task.uid, this.uid) && (!task.immediate || this.immediate)) {
                return false;
            }
            Object o = this.getAndSet(null);
            if (o instanceof ScheduledFuture) {
                ((ScheduledFuture) o).cancel(false);
            } else if (o instanceof QuickCall) {
                ((QuickCall) o).cancel();
            }
            if (task != null) {
                task.combine(this);
            }
            updateLock.releaseLock();
            return true;
        }

        /**
         * Runs on the remaining task with the canceled one. The old deadline is kept: if the old
         * task was created at 1000 ms with toSleep 60000 and this one at 21000 ms, toSleep becomes
         * 60000 - 20000 = 40000. A deadline already passed clamps to 0, and immediacy from either
         * side makes the delay 0.
         */
        void combine(ABTask that) {
            this.immediate |= that.immediate;
            this.toSleep = this.immediate ? 0 : that.toSleep - (this.startMillis - that.startMillis);
            if (this.toSleep < 0) {
                this.toSleep = 0;
            }
        }

        /**
         * Schedules only while the value is still the sentinel, so a task canceled before start
         * never schedules. If cancel swaps the value between the get and the compareAndSet, the
         * fresh future is canceled.
         */
        @Override
        public void start(SingleTaskController taskScheduler) {
            Object me;
            if ((me = this.get()) == ABTask.class) {
                ScheduledFuture sf = ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#AbWorkerStart", this, this.toSleep, TimeUnit.MILLISECONDS);
                if (!this.compareAndSet(me, sf)) {
                    sf.cancel(false);
                }
            }
        }

        /**
         * The spin is needed because the pool may call run before start has stored its future. A
         * task in a disallowed process returns before taking the lock. A delayed task stops when
         * the stored version is already at or past compareVer, and reports only an exact match.
         * Immediate tasks always go on to the request.
         */
        @Override
        public void run() {
            Object me;
            while ((me = this.get()) == ABTask.class) {
                // Waiting for `ScheduledFuture` being returned.
            }
            if (me == null) {
                // Canceled.
                return;
            }
            if (!MUtils.isAllowedProcess()) {
                Logger2.warn(TAG, "ABTask should not run in other process");
                MReporter.report(ErrorCode.UpdateExceptionError.code, "ABTask should not run in other process");
                return;
            }
            updateLock.createProcessLock();
            long localVersion = getHeaderVersion();
            if (!this.immediate && localVersion >= this.compareVer) {
                Logger2.info(TAG, "ab has updated, localVersion: " + localVersion + " compareVer: " + this.compareVer);
                taskQueue.release(this);
                if (localVersion == this.compareVer) {
                    ReportUtils.reportTitanUpdate(localVersion, this.compareVer);
                }
                updateLock.releaseLock();
                return;
            }
            if (isFromTitan) {
                Logger2.info(TAG, "isFromTitan: " + Foundation.instance().appTools().processName());
                ReportUtils.reportTitanUpdate(localVersion, this.compareVer);
            }
            // Built with the task's uid, the uid supplier, and the header version read at this
            // moment.
            QuickCall quickCall = HttpHelper.newAbCall(this.uid, uidSupplier,
                    getHeaderVersion(), host);
            // Fails if cancel ran after the spin above. The call is then dropped without being
            // sent, and the lock is released here.
            if (this.compareAndSet(me, quickCall)) {
                long requestStart = SystemClock.elapsedRealtime();
                // Time from task creation to sending, so it includes the scheduled delay.
                long costMillis = requestStart - this.startMillis;
                UpdateReporter.reportUpdateStart(true, fromTag, costMillis, false, "", "", false);
                quickCall.enqueue(new QuickCall.Callback<ABEntity>() {
                    // Only a successful response with a body is applied; anything else is reported
                    // with its error body. Either way the task leaves the queue and the lock is
                    // released after setResultOp returns, so the writes happen while the lock is
                    // held.
                    @Override
                    public void onResponse(Response<ABEntity> response) {
                        long responseEnd = SystemClock.elapsedRealtime();
                        long cost = responseEnd - requestStart;
                        ABEntity entity = response.body();
                        if (response.isSuccessful() && entity != null) {
                            UpdateReporter.reportUpdateSuccess(true, fromTag, cost, false, false);
                            Logger2.info(TAG, "Get AB entity, version: %s, isDiff: %s", entity.abVer, entity.type == TYPE_ENABLED);
                            setResultOp(entity, costMillis, startMillis, cost, requestStart);
                        } else {
                            HashMap<String, String> stringTags = new HashMap<>();
                            SafeCollections.put((Map) stringTags, "response_is_success", (Object) ("" + response.isSuccessful()));
                            MReporter.reportError(ErrorCode.UpdateExceptionError.code, "ab unexpected response", stringTags);
                            Logger2.error(TAG, "Unexpected response: %s, body: %s", response.rawResponse(), response.errorBody());
                            UpdateReporter.reportUpdateFail(true, fromTag, response.errorBody(), "request_error", false);
                        }
                        taskQueue.release(ABTask.this);
                        updateLock.releaseLock();
                    }

                    // A transport failure is reported and frees the queue and the lock the same
                    // way, with nothing written.
                    @Override
                    public void onFailure(IOException e) {
                        Logger2.error(TAG, "Get AB failed. " + e.getMessage(), e);
                        MReporter.report(ErrorCode.UpdateExceptionError.code, "ab request failed");
                        taskQueue.release(ABTask.this);
                        updateLock.releaseLock();
                        UpdateReporter.reportUpdateFail(true, fromTag, e.getMessage(), "request_error", false);
                    }
                });
            } else {
                updateLock.releaseLock();
            }
        }

        /**
         * Order: validate, write items to the store, persist uid, version and digest, then notify.
         * Early returns skip persisting the version and sending events. A response older than the
         * stored version is rejected only when the runtime environment is "prod"; elsewhere it is
         * applied.
         */
        private void setResultOp(ABEntity entity, long costMillis, long startMillis, long cost, long requestStart) {
            long localVersion = getHeaderVersion();
            long savedStart = SystemClock.elapsedRealtime();
            if (entity.abVer < localVersion && SafeCollections.stringEquals("prod", (Object) AppRuntime.getInfo().getEnvironment())) {
                Logger2.warn(TAG, "setResult local version is larger");
                reportVersionError(localVersion, entity.abVer, "local version is larger");
                return;
            }
            Set<String> changeKeys = new HashSet<>();
            // A null item list ends the update without an error report.
            if (entity.items == null) {
                Logger2.info(TAG, "setResult entity items is null");
                return;
            }
            try {
                Gson gson = Foundation.instance().resourceSupplier().gsonWith(null).get();
                Map<String, String> updateMap = new HashMap<>(entity.items.size());
                Map<String, String> logMap = new HashMap<>();
                Set<String> updateDelSet = new HashSet<>();
                Type type = new TypeToken<ABItem>() {
                }.getType();
                Logger2.warn(TAG, "digest: " + entity.digest);
                // A missing digest, or a type other than 0 or 1, is reported and rejected. The
                // result of the type check is persisted as type_invalid.
                if (TextUtils.isEmpty(entity.digest)) {
                    Logger2.warn(TAG, "setResult invalid digest");
                    reportVersionError(localVersion, entity.abVer, "setResult invalid digest");
                    return;
                }
                if (entity.type != TYPE_DISABLED && entity.type != TYPE_ENABLED) {
                    Initializer.getMyMMKV().putBoolean("type_invalid", true);
                    Logger2.warn(TAG, "setResult invalid type");
                    reportVersionError(localVersion, entity.abVer, "setResult invalid type");
                    return;
                } else {
                    Initializer.getMyMMKV().putBoolean("type_invalid", false);
                }
                boolean isOpenBackup = isBackupVersionNewer();
                // In a diff (type 1), items with updateFlag 1 go to the delete set. Every other
                // item, including every item of a full response, is stored as its JSON. Null items
                // and items with empty keys are skipped.
                for (ABItem item : entity.items) {
                    if (item != null && !TextUtils.isEmpty(item.key)) {
                        logMap.put(item.key, item.toString());
                        if (entity.type == TYPE_ENABLED && item.updateFlag == TYPE_ENABLED) {
                            updateDelSet.add(item.key);
                        } else {
                            updateMap.put(item.key, gson.toJson(item, type));
                        }
                        // Only when the backup version is newer are changed keys collected here:
                        // every key of a diff, or only the keys that differ from the backup in a
                        // full response.
                        if (isOpenBackup) {
                            if (entity.type == TYPE_ENABLED || isBackupDifferent(item)) {
                                changeKeys.add(item.key);
                            }
                        }
                    }
                }
                // The second element of the returned pair is the store's changed-key set, used
                // when no newer backup exists. The first element is only logged.
                Pair<?, Set<String>> entityDigest = host.getAbNewStore().respondMigrateHandle(true, updateMap, updateDelSet, entity.type == TYPE_ENABLED, String.valueOf(entity.abVer));
                if (!isOpenBackup) {
                    changeKeys = entityDigest.second;
                }
                MUtils.printUpdatedKeys(TAG, logMap, String.valueOf(entity.abVer));
                Logger2.warn(TAG, "mmkv: " + entityDigest.first);
            } catch (Exception e) {
                Logger2.error(TAG, "setResult exception", e);
                return;
            }

            // Notifies only for versions above the highest this instance has applied. It runs
            // before the header write, so the previous version is passed as current.
            if (entity.abVer > maxVersion) {
                maxVersion = entity.abVer;
                notifyVersionChange(ABWorker.getHeaderVersion(), entity.abVer);
            }
            // The header is written before updateCacheVersion, because that method checks the MMKV
            // value it follows.
            Initializer.getMyMMKV().put("abworker_data_uid", uid);
            Initializer.getMyMMKV().put("abworker_ab_header_ver", Long.toString(entity.abVer));
            updateCacheVersion(Long.toString(entity.abVer));

            Initializer.getMyMMKV().put("ab_digest", entity.digest);
            host.getPairStore().putString(MUtils.getAppUpgradeFlagForAb(), Boolean.TRUE.toString());

            // Events go out only after everything is persisted.
            UpdateToDate.getInstance("ab").setUpdated(true);
            host.getEventDispatcher().dispatchEvents(new VersionChangeConsumer(String.valueOf(entity.abVer), TYPE_ENABLED));
            host.getEventDispatcher().dispatchEvents(new ABConsumer());
            Logger2.info(TAG, "ab key size: %s", changeKeys.size());

            reportChangeKey(changeKeys.size(), localVersion, entity.abVer, MUtils.sumStringLengths(changeKeys), true);
            // Changed keys are split into batches by LimitSizeConsumer, and each batch is sent as
            // its own ABKeyChangeConsumer event holding a list copy.
            LimitSizeConsumer.dispatchInBatches(changeKeys, item -> {
                host.getEventDispatcher().dispatchEvents(new ABKeyChangeConsumer(new ArrayList(item)));
            });
            // Cleared only after a complete apply; every earlier return leaves this flag as it
            // was.
            Initializer.getMyMMKV().putBoolean("ab_update_flag", false);
            UpdateReporter.reportSaveSuccess(true, costMillis, requestStart, startMillis, cost, savedStart, localVersion, entity.abVer, entity.type == TYPE_ENABLED, fromTag, false);
            Logger2.info(TAG, "AB Updated. dataUid: %s; curUid: %s; abVer: %s", Initializer.getMyMMKV().get("abworker_data_uid", "null"), getCurrentUid(), Initializer.getMyMMKV().get("abworker_ab_header_ver", "null"));
        }
    }

}
