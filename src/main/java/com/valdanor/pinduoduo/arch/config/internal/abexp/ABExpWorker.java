/*
 * Keeps the local A/B experiment data in step with a version number held by the server. Versions
 * announced by a gateway, manual requests and login changes each become a NewABTask handed to a
 * single-task controller. A task may wait a randomised delay, then holds a cross-process file
 * lock, asks the server for changes since the stored version, resolves digest-coded values through
 * a remote config entry, writes them to the stores and announces the changed keys. Each task
 * tracks its phase in its own atomic reference, so a newer task can cancel it while it waits or
 * while its request is in flight, and FreezeVer backs off repeated failures of one version.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeUnboxUtils;
import com.valdanor.pinduoduo.arch.config.ContentListener;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.http.BatchHttpCall;
import com.valdanor.pinduoduo.arch.config.http.ConfigHttpSwitch;
import com.valdanor.pinduoduo.arch.config.http.HttpCall;
import com.valdanor.pinduoduo.arch.config.http.HttpResponse;
import com.valdanor.pinduoduo.arch.config.internal.CommonConstants;
import com.valdanor.pinduoduo.arch.config.internal.ConfigEngine;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.UpdateManager;
import com.valdanor.pinduoduo.arch.config.internal.cache.LongVersionCache;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.ExpAbKeyChangeConsumer;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.VersionChangeConsumer;
import com.valdanor.pinduoduo.arch.config.internal.pair.ExpCommonStore;
import com.valdanor.pinduoduo.arch.config.internal.report.UpdateReporter;
import com.valdanor.pinduoduo.arch.config.internal.util.CachedMetaSuppliers;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.SingleTaskController;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDate;
import com.valdanor.pinduoduo.arch.config.dispatch.ChangedKeyManager;
import com.valdanor.pinduoduo.arch.config.dispatch.LimitSizeConsumer;
import com.valdanor.pinduoduo.arch.config.util.GrayUtils;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.net_base.hera.exception.HeraException;
import com.valdanor.pinduoduo.net_base.hera.exception.NetworkDowngradeException;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import xmg.mobilebase.core.app.runtime.AppRuntime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class ABExpWorker {

    private static final String LOG_TAG = "PinRC.ABExpWorker";
    /**
     * Stores shared with the rest of the config engine: the pair store holding the saved version
     * and protocol version, the new AB store that receives saved items, the AB cache, and the
     * event dispatcher.
     */
    private final ConfigEngine.ConfigStores components;
    /**
     * Runs one NewABTask at a time; each newly submitted task is offered to the current one
     * through NewABTask.cancel, and finishTask releases the slot when a request ends.
     */
    private final SingleTaskController taskQueue = new SingleTaskController();
    /**
     * Read only after a successful save, to refresh local properties.
     */
    private final Supplier<UpdateManager> updateManagerSupplier;
    /**
     * Supplies the key passed to the request builder; the uid recorded with each task comes from
     * getUid instead.
     */
    private final Supplier<String> uidSupplier;
    private static final long HALF_HOUR_MILLIS = 30 * 60 * 1000;
    /**
     * Named file lock taken in run before the version check and released by finishTask, by cancel,
     * or when the request is never issued, so that one process updates at a time.
     */
    private final FileLockHelper updateLock = new FileLockHelper("exp_ab_update");
    /**
     * Failure back-off state shared by every task of this worker: failures set it, any usable
     * response clears it, and onGatewayVersion consults it before queueing.
     */
    private final FreezeVer freezeVer = new FreezeVer();
    /**
     * Process-wide cache that, once opened, replaces the pair store as the source of the current
     * version; verifyVersion opens it when the stored version cannot be read back.
     */
    private static final LongVersionCache configCache = LongVersionCache.getInstance();

    // 补偿逻辑等待最大时间1800s
    private static final long DEFAULT_RANDOM_DELAY_SEC = 1800;
    // 补偿逻辑基础延时时间900s，即所有补偿逻辑延时时间大于900s
    private static final long DEFAULT_FIXED_DELAY_SEC = 900;

    // 默认的补偿逻辑等待时长配置
    private static final String DEFAULT_DELAY_CONFIG =
            "{\"mainProcessDelayTime\":900,\"subProcessRandomDelayTime\":1200,\"subProcessFixedDelayTime\":900}";

    /**
     * Remote config key whose JSON holds the three delay settings named below;
     * DEFAULT_DELAY_CONFIG gives the main process a random wait below 900 s and other processes
     * 900 s plus a random wait below 1200 s.
     */
    private static final String DELAY_CONFIG_KEY = "config.exp_ab_update_delay_time";
    private static final String MAIN_PROCESS_DELAY_KEY = "mainProcessDelayTime";
    private static final String SUB_RANDOM_DELAY_KEY = "subProcessRandomDelayTime";
    private static final String SUB_FIXED_DELAY_KEY = "subProcessFixedDelayTime";

    /**
     * Parsed delay settings, filled lazily by getDelayTimeMap and replaced by its config listener;
     * null until first use or when the config value is empty.
     */
    private Map<String, Long> delayTimeMap;
    private final Object delayMapLock = new Object();
    /**
     * Guarded by delayMapLock, so the config listener is registered at most once per worker.
     */
    private boolean delayListenerAdded = false;

    public ABExpWorker(ConfigEngine.ConfigStores components, Supplier<UpdateManager> updateManagerSupplier) {
        this.components = components;
        this.uidSupplier = CachedMetaSuppliers.abtestAppKey;
        this.updateManagerSupplier = updateManagerSupplier;
    }

    /**
     * 手动更新ab
     *
     * @param expKeys        需要强制更新的keys集合
     * @param gatewayVer     网关返回的版本，非空时延迟更新
     * @param updateStrategy 更新策略
     */
    public void updateManually(List<String> expKeys, Long gatewayVer, String updateStrategy) {
        // Updates run only in allowed processes; elsewhere the request is logged, reported and
        // dropped.
        if (!MUtils.isAllowedProcess()) {
            Logger2.warn(LOG_TAG, "load should not update");
            MReporter.report(ErrorCode.UpdateExceptionError.code, "ab load not update");
            return;
        }
        // With a gateway version the task is delayed and its wait is computed from that version's
        // age; without one it runs at once.
        boolean isDelay = gatewayVer != null;
        Logger2.info(LOG_TAG, "[updateTask] updateAbExpManually, is delay: %s", isDelay);
        UpdateReporter.reportPerceive(false, updateStrategy);
        // The target version is compared with the stored one only when the task runs, so a version
        // that is not newer than local data ends the task without a request.
        taskQueue.submit(new NewABTask(gatewayVer, expKeys, isDelay, getUid(), updateStrategy));
    }

    /**
     * Account uid from the provider, recorded with each task and saved as the data uid after a
     * successful update.
     */
    private String getUid() {
        return RemoteConfig.getRcProvider().provideUid();
    }

    /**
     * A version that is not newer than the current one only marks experiment data as up to date. A
     * newer one is skipped while FreezeVer still backs off that same version; otherwise a task is
     * queued, immediate when the gap is large and delayed when it is not.
     */
    public void onGatewayVersion(long gatewayVer) {
        long curVer = getCurrentVersion();
        if (gatewayVer > curVer) {
            UpdateReporter.reportPerceive(false, "gateway");
            if (freezeVer.isFrozen(gatewayVer)) {
                Logger2.info(LOG_TAG, "monica version %d is Frozen due to fail too many times.", gatewayVer);
                return;
            }
            // Versions count seconds from a fixed base, so the difference divided by 60, 60 and 24
            // is whole days; for example 259200 s gives 3.
            long timeDiff = (gatewayVer - curVer) / 60 / 60 /24;
            Logger2.info(LOG_TAG, "newVer: %s, curVer: %s, intervalDays: %s", gatewayVer, curVer, timeDiff);
            // Only the first large gap seen by this worker gets an immediate task; once
            // immediateSubmitted is set, every later newer, unfrozen gateway version is queued
            // with the delay strategy.
            if (!immediateSubmitted && timeDiff > GrayUtils.getDaysInterval()) {
                Logger2.info(LOG_TAG, "[updateTask] Receive new monica version %s from gateway. interval days is %s, submit immediate NewABTask.", gatewayVer, timeDiff);
                taskQueue.submit(new NewABTask(gatewayVer, null, false, getUid(), "gateway"));
                immediateSubmitted = true;
            } else {
                Logger2.info(LOG_TAG, "[updateTask] Receive new monica version %s from gateway. interval days is %s, submit delay NewABTask.", gatewayVer, timeDiff);
                taskQueue.submit(new NewABTask(gatewayVer, null, true, getUid(), "gateway"));
            }
        } else {
            UpdateToDate.getInstance("exp").setUpdated(true);
        }
    }

    /**
     * Set by onGatewayVersion after it queues an immediate task.
     */
    private boolean immediateSubmitted = false;

    /**
     * Cancels the current task, then wipes the stored version, digest, upgrade flag and all AB
     * entries; with the cache closed, getCurrentVersion then returns 0, so the next gateway
     * version counts as newer than local data.
     */
    public void reset() {
        taskQueue.cancelCurrent();

        this.components.getPairStore().clear();
        Initializer.getMyMMKV().remove(DATA_KEY_DIGEST);
        Initializer.getMyMMKV().remove(MUtils.getAppUpgradeFlagForExp());

        components.getAbExpNewStore().clear();
        components.getAbExpCache().clearEntries();

    }

    /**
     * Synchronized, so concurrent calls submit one at a time. A login change queues an immediate
     * task with no target version, so run does not skip it on the version check.
     */
    public synchronized void onLoggingChanged(String uid) {
        Logger2.info(LOG_TAG, "[updateTask] onLoggingChanged, newUid: %s", uid);
        String changeUidStr = TextUtils.isEmpty(uid) ? "onLogout" : "onLogin";
        UpdateReporter.reportPerceive(false, changeUidStr);
        taskQueue.submit(new NewABTask(uid, changeUidStr));
    }

    /**
     * Reads the version from the long-version cache once that is open, otherwise from the pair
     * store, with 0 when nothing has been saved.
     */
    private long getCurrentVersion() {
        if (configCache.isOpenCache()) {
            final long ver = SafeUnboxUtils.unboxSafely(configCache.getCacheVer());
            Logger2.info(LOG_TAG, "exp use cache version: %s", ver);
            return ver;
        } else {
            return components.getPairStore().getLong(KEY_MONICA_VERSION, 0);
        }
    }

    /**
     * Writes only the pair store; verifyVersion then mirrors the value into the cache or checks
     * that it was stored.
     */
    private void saveVersion(long ver) {
        components.getPairStore().putLong(KEY_MONICA_VERSION, ver);
    }

    /**
     * Digest of the last saved response; reset removes it.
     */
    private static final String DATA_KEY_DIGEST = "exp_ab_digest";
    private static final String KEY_MONICA_VERSION = "key_monica_version";

    /**
     * Gson body of the experiment response. items maps keys to their new item state, and pairSets
     * is parsed but only sizes the save map. diffTag is passed to the store with the items, and
     * configTag tells setResult to load the digest table from remote config.
     */
    public static class ExpResponse {
        @SerializedName("p")
        private String protocolVersion;
        @SerializedName("digest")
        private String digest;
        @SerializedName("diff_tag")
        private boolean diffTag;
        @SerializedName("cfg_tag")
        private boolean configTag;
        @SerializedName("exp_ver")
        private long expVer;
        @SerializedName("ks")
        private Map<String, ABExpPairs.ABExpItem> items;
        @SerializedName("ps")
        private Map<String, Map<String, List<String>>> pairSets;

    }

    /**
     * Uid stored by setResult after a successful save, or null when no update has been saved.
     */
    public static String getDataUid() {
        return Initializer.getMyMMKV().get("ab_exp_worker_data_uid", null);
    }

    /**
     * 根据拉取的exp_ver开启补偿逻辑的任务
     */
    public class NewABTask extends AtomicReference<Object> implements SingleTaskController.Task, Runnable {
        /**
         * 开始任务的时间点戳
         */
        private long startMillis;

        /**
         * 补偿逻辑等待时长
         */
        private long toSleepSec;

        /**
         * exp_ver，相对于BASE_PUBLISH_TIME_SEC的秒数
         */
        private Long newVer;

        /**
         * exp_ver起始时间戳，对应于北京时间2020年1月1日0点的秒数
         */
        private static final long BASE_PUBLISH_TIME_SEC = 1577808000;

        /**
         * 更新uid
         */
        private String uid;
        /**
         * 是否立刻执行任务
         */
        private boolean immediate;
        /**
         * 强制更新的key
         */
        private List<String> forceUpdateKeys;

        /**
         * 更新的策略（onLogin，onLogout，gateway等）
         */
        private String perceiveType;


        /**
         * Used for login changes: no target version and no forced keys, run without delay under
         * the given uid.
         */
        NewABTask(String loggingIdChanged, String updateStrategy) {
            this(null, null, false, loggingIdChanged, updateStrategy);
        }

        NewABTask(Long newVer, List<String> expKeys, boolean isDelayStrategy, String uid, String updateStrategy) {
            // The reference holds the task's phase: the class object until start schedules it,
            // then the ScheduledFuture, then the HttpCall once run issues the request, and null
            // after cancel. start, run and cancel all move between phases with atomic swaps, so a
            // cancel that races with either of the others is seen.
            super(NewABTask.class);

            this.newVer = newVer;
            this.uid = uid;
            this.forceUpdateKeys = expKeys;

            this.toSleepSec = 0;
            this.perceiveType = updateStrategy;
            // Start time on the monotonic clock; run subtracts it from the request start to report
            // how long the task waited.
            startMillis = SystemClock.elapsedRealtime();
            immediate = !isDelayStrategy;
            // 设定补偿逻辑等待时长
            if (isDelayStrategy && newVer != null) {
                // Only delayed tasks with a known version compute a wait; every other task keeps
                // toSleepSec at 0 and start schedules it with no delay.
                setNewUpdateDelayTime();
            }
        }


        /**
         * 设定本次更新等待时间
         */
        private void setNewUpdateDelayTime() {
            // With no parsed settings the task falls back to a random wait below 300 s, with no
            // fixed part.
            Map<String, Long> delayTimeWayMap = getDelayTimeMap();
            if (delayTimeWayMap == null) {
                Logger2.warn(LOG_TAG, "setNewUpdateDelayTime delayTimeWayMap is null");
                // 默认5分钟
                setDelayTime(300, 0);
                return;
            }

            Long mainDelayTime = SafeCollections.get(delayTimeWayMap, MAIN_PROCESS_DELAY_KEY);
            // Missing, zero or negative values fall back to 900 s.
            long baseDelayTime = mainDelayTime == null ? DEFAULT_FIXED_DELAY_SEC : SafeUnboxUtils.unboxSafely(mainDelayTime);
            if (baseDelayTime <= 0) {
                baseDelayTime = DEFAULT_FIXED_DELAY_SEC;
            }
            // In the main process the wait is random below the base value, with no fixed part; for
            // example base 900 gives 0 to 899 s.
            if (MUtils.isMainProcess()) {
                setDelayTime(baseDelayTime, 0);
            } else {
                Long randomDelayTimeParam = SafeCollections.get(delayTimeWayMap, SUB_RANDOM_DELAY_KEY);
                Long fixedDelayTimeParam = SafeCollections.get(delayTimeWayMap, SUB_FIXED_DELAY_KEY);

                long randomDelayTime = randomDelayTimeParam == null ? DEFAULT_RANDOM_DELAY_SEC : SafeUnboxUtils.unboxSafely(randomDelayTimeParam);
                long fixedDelayTime = fixedDelayTimeParam == null ? DEFAULT_FIXED_DELAY_SEC : SafeUnboxUtils.unboxSafely(fixedDelayTimeParam);

                // Other processes wait the fixed part plus a random part; the defaults 900 and
                // 1200 give 900 to 2099 s, which with the defaults starts after the main process
                // window.
                setDelayTime(randomDelayTime > 0 ? randomDelayTime : DEFAULT_RANDOM_DELAY_SEC, fixedDelayTime > 0 ? fixedDelayTime : DEFAULT_FIXED_DELAY_SEC);
            }

            Logger2.info(LOG_TAG, "setDelayTime toSleep: " + toSleepSec);
        }

        /**
         * 设定等待时长
         *
         * @param delayTime      随机补偿时长上限
         * @param baseDelayTime  基本的补偿时长
         */
        private void setDelayTime(long delayTime, long baseDelayTime) {
            if (newVer == null) {
                newVer = 0L;
            }
            // Versions are seconds after BASE_PUBLISH_TIME_SEC, so the sum is the publish time in
            // Unix seconds.
            long publishTime = BASE_PUBLISH_TIME_SEC + SafeUnboxUtils.unboxSafely(newVer);
            long currentSec = System.currentTimeMillis() / 1000;
            // A wait is drawn only while the version is younger than the whole window. For
            // example, with limits 1200 and 900, a version published 3000 s ago is past the 2100 s
            // window and toSleepSec stays 0, while one published 100 s ago sleeps 900 s plus a
            // random part below 1200 s.
            if (currentSec - publishTime < delayTime + baseDelayTime) {
                // Math.random is in [0, 1), so the random part stays strictly below delayTime.
                toSleepSec = baseDelayTime + (long) (Math.random() * delayTime);
                Logger2.info(LOG_TAG, "create delayed NewABTask. toSleepSec: %d. publishSec: %s, limitTime: %s, fixedDelayTime: %s", toSleepSec, publishTime, delayTime, baseDelayTime);
            }
        }

        /**
         * Called with the next submitted task to decide whether this one gives way. A null or
         * immediate successor cancels this task, and so does one whose positive version is
         * strictly larger; otherwise false is returned and this task is left running.
         */
        @Override
        public boolean cancel(SingleTaskController.Task nextTask) {
            boolean isCancel = false;
            // The cast relies on this worker submitting only NewABTask instances to the
            // controller.
            NewABTask next = (NewABTask) nextTask;
            if (next == null || next.immediate) {
                Logger2.info(LOG_TAG, "cancel pre delay NewABTask due to nextTask is immediate");
                isCancel = true;
            } else if (next.newVer != null && this.newVer != null &&
                    SafeUnboxUtils.unboxSafely(next.newVer) > 0 &&
                    SafeUnboxUtils.unboxSafely(this.newVer) > 0 &&
                    SafeUnboxUtils.unboxSafely(next.newVer) > SafeUnboxUtils.unboxSafely(this.newVer)) {
                Logger2.info(LOG_TAG, "cancel pre delay NewABTask due to nextTask has larger version %s, preVer: %s", next.newVer, this.newVer);
                isCancel = true;
            }

            if (isCancel) {
                // 如果在等待期间，就取消
                Object cur = getAndSet(null);
                if (cur instanceof ScheduledFuture) {
                    ((ScheduledFuture<?>) cur).cancel(false);
                } else if (cur instanceof HttpCall) {
                    ((HttpCall<?>) cur).cancel();
                }
                updateLock.releaseLock();
                return true;
            }
            return false;
        }

        /**
         * Acts only in the initial phase. The task is scheduled on the thread pool after
         * toSleepSec seconds; if a cancel nulled the reference before the future was stored, the
         * swap fails and the future is cancelled without interrupting.
         */
        @Override
        public void start(SingleTaskController controller) {
            if (get() == NewABTask.class) {
                Logger2.info(LOG_TAG, "enqueue Monica task. sleepSec: %d", toSleepSec);
                ScheduledFuture<?> future = ThreadPool.getInstance().
                        scheduleTask(ThreadBiz.BS, "RemoteConfig#AbExpWorkStart", this, toSleepSec, TimeUnit.SECONDS);
                if (!compareAndSet(NewABTask.class, future)) {
                    future.cancel(false);
                }
            }
        }

        /**
         * The pool may start this before start has stored the future, for example with a zero
         * delay, so the loop spins until the class marker is replaced; null then means the task
         * was cancelled.
         */
        @Override
        public void run() {
            Object cur;
            do {
                cur = get();
            } while (cur == NewABTask.class);

            if (cur == null) {
                return;
            }

            if (!MUtils.isAllowedProcess()) {
                Logger2.warn(LOG_TAG, "NewABTask should not run in other process");
                MReporter.report(ErrorCode.UpdateExceptionError.code, "NewABTask should not run in other process");
                return;
            }

            // Taken before the version check; from here each branch releases it through
            // finishTask, through the failed swap below, or through cancel.
            updateLock.createProcessLock();

            final long curVer = getCurrentVersion();
            // Skips the request when local data already reaches the target, for example stored
            // 5000 and target 4800; tasks without a version always pass.
            if (newVer != null && curVer >= SafeUnboxUtils.unboxSafely(newVer)) {
                Logger2.warn(LOG_TAG, "update ab curVer: " + curVer + " newVer: " + newVer);
                finishTask();
                return;
            }
            ReportUtils.reportExpTitanUpdate(curVer, newVer == null ? 0 : SafeUnboxUtils.unboxSafely(newVer));

            ExpValueDigestConfigInfo expValueByConfig = getExpValueByConfig();
            // Version of the digest table now in remote config, sent with the request, or 0 when
            // none is present.
            final long localConfigVersion = (expValueByConfig != null) ? expValueByConfig.expVer : 0;

            HttpCall<ExpResponse> call = ConfigHttpSwitch.buildAbExpCall(uidSupplier, forceUpdateKeys, curVer, false, localConfigVersion, components);

            // Only issue the request if no cancel happened since the state was read. A failed swap
            // means the task was cancelled, the call is never enqueued and the lock is released
            // here.
            if (compareAndSet(cur, call)) {
                Logger2.info(LOG_TAG, "start update Monica from remote");
                long requestStart = SystemClock.elapsedRealtime();
                long waitTime = requestStart - startMillis;
                Logger2.info(LOG_TAG, "request network shouldExpConfigCheck is true");
                // The call is stored in the reference before it is enqueued, so cancel can abort
                // it while it is in flight.
                executeCall(call, curVer, waitTime, requestStart, false, "");
            } else {
                updateLock.releaseLock();
            }
        }

        /**
         * Negative versions and tasks without a version are not recorded, so they never start a
         * back-off.
         */
        private void freeze(boolean fallback) {
            if (newVer != null && SafeUnboxUtils.unboxSafely(newVer) >= 0) {
                freezeVer.freeze(SafeUnboxUtils.unboxSafely(newVer), fallback);
            }
        }

        /**
         * Applies a response and returns whether it succeeded, plus a reason. A false result makes
         * a first response retry once. False is returned only when the digest table cannot resolve
         * a value or saving throws; a stale version in prod and an empty digest both count as
         * success without saving anything.
         */
        private Pair<Boolean, String> setResult(ExpResponse entity, long waitTime, long startMillis, long taskMs, long requestStart, boolean retry) {
            long oldVer = getCurrentVersion();
            long saveStart = SystemClock.elapsedRealtime();
            // The stale-version guard applies only when the runtime environment is "prod".
            if (entity.expVer < getCurrentVersion() && SafeCollections.equals("prod", AppRuntime.getInfo().getEnvironment())) {
                Logger2.warn(LOG_TAG, "entity.version < curVer()");
                return new Pair<>(true, "entity.version < curVer()");
            }
            Logger2.info(LOG_TAG, "digest: " + entity.digest);
            // No need to save if no change
            if (TextUtils.isEmpty(entity.digest)) {
                return new Pair<>(true, "");
            }

            ExpCommonStore pairStore = components.getPairStore();
            // A changed protocol version empties the AB cache before the new items are saved; a
            // missing one leaves the stored value unchanged.
            if (entity.protocolVersion != null) {
                if (!SafeCollections.equals(entity.protocolVersion, pairStore.getString(KEY_PROTOCOL_VERSION, ""))) {
                    pairStore.putString(KEY_PROTOCOL_VERSION, entity.protocolVersion);
                    components.getAbExpCache().clearEntries();
                }
            }

            // Null maps become empty, so the capacity sum and the loop below work when the server
            // omits them.
            if (entity.items == null) {
                entity.items = new HashMap<>(0);
            }
            if (entity.pairSets == null) {
                entity.pairSets = new HashMap<>(0);
            }
            Set<String> changedKeys = new HashSet<>();
            try {
                final Map<String, String> kvToSave = new HashMap<>(entity.items.size() + entity.pairSets.size());
                Set<String> deleteKeys = new HashSet<>();
                Map<String, String> printMap = new HashMap<>();
                ExpValueDigestConfigInfo expValueDigestConfigInfo = null;
                boolean isUpdateByConfig = isSupportExpValueByConfig(entity);
                // The digest table is loaded only when the server sets configTag; otherwise any
                // item carrying a value digest fails below with "config info is null".
                if (isUpdateByConfig) {
                    expValueDigestConfigInfo = getExpValueByConfig();
                }
                for (Map.Entry<String, ABExpPairs.ABExpItem> entry : entity.items.entrySet()) {
                    // TODO: handle pairsets
                    if (entry == null || TextUtils.isEmpty(entry.getKey())) {
                        Logger2.warn(LOG_TAG, "setResult entry is null");
                        continue;
                    }
                    String abKey = entry.getKey();
                    ABExpPairs.ABExpItem value = entry.getValue();
                    // Deleted keys are collected apart from saved ones and passed to saveData as
                    // keys to clear. A null item value throws here, and the catch turns that into
                    // a "save data exception" failure.
                    if (value.delete) {
                        printMap.put(abKey, value.toString());
                        deleteKeys.add(abKey);

                    } else {
                        // valueDigest为空，直接保存
                        if (TextUtils.isEmpty(value.valueDigest)) {
                            printMap.put(abKey, value.toString());
                            kvToSave.put(abKey, GsonUtil.toJson(ABExpPairs.ABExpItemWrapper.createAbExpItem(value)));
                            continue;

                        }
                        // From here the item's value is looked up in the table. Any missing piece
                        // of the table aborts the whole response with false before anything is
                        // saved, which leads executeCall to retry once.
                        if (expValueDigestConfigInfo == null) {
                            Logger2.warn(LOG_TAG, "setResult expValueDigestConfigInfo is expValueDigestConfigInfo" + expValueDigestConfigInfo);
                            return new Pair<>(false, "config info is null");
                        }

                        if (value.encrypt != 1 && expValueDigestConfigInfo.digestInfoMap == null) {
                            return new Pair<>(false, "digestInfoMap info is null");
                        }

                        if (value.encrypt == 1 && expValueDigestConfigInfo.encryptedDigestInfoMap == null) {
                            return new Pair<>(false, "encryptedDigestInfoMap info is null");
                        }


                        // The table must belong to exactly the response's version; a table for any
                        // other version, older or newer, fails the response.
                        if (expValueDigestConfigInfo.expVer != entity.expVer) {
                            return new Pair<>(false, "configVersion not equal");
                        }

                        Map<String, String> digestInfo = null;
                        // Items with encrypt equal to 1 resolve through the encrypted table; all
                        // others resolve through the plain one.
                        if (value.encrypt == 1) {
                            digestInfo = SafeCollections.get(expValueDigestConfigInfo.encryptedDigestInfoMap, abKey);
                        } else {
                            digestInfo = SafeCollections.get(expValueDigestConfigInfo.digestInfoMap, abKey);
                        }

                        if (digestInfo == null) {
                            Logger2.warn(LOG_TAG, "setResult digestInfo is null");
                            return new Pair<>(false, "digestInfo is null");
                        }

                        String digest = value.valueDigest;
                        // The digest is replaced by the value the table maps it to; a digest
                        // missing from an existing table leaves the value null, and the item is
                        // still saved.
                        value.value = SafeCollections.get(digestInfo, digest);

                        printMap.put(abKey, value.toString());
                        kvToSave.put(abKey, GsonUtil.toJson(ABExpPairs.ABExpItemWrapper.createAbExpItem(value)));

                    }
                }

                // Every item is checked before this single save, so a failed lookup never leaves a
                // version partly saved.
                saveData(kvToSave, deleteKeys, entity, changedKeys);

                MUtils.printUpdatedKeys(LOG_TAG, printMap, String.valueOf(entity.expVer));

            } catch (Exception ex) {
                Logger2.error(LOG_TAG, "save data exception:", ex);
                return new Pair<>(false, "save data exception");
            }

            Logger2.info(LOG_TAG, "Monica version upgrade to %s", entity.expVer);
            // The version is written only after the items are saved, so a failure above keeps the
            // old version and the next task asks for the same changes again.
            saveVersion(entity.expVer);

            verifyVersion(entity.expVer);
            // Uid recorded with the task, read back through getDataUid.
            Initializer.getMyMMKV().put("ab_exp_worker_data_uid", uid);
            Initializer.getMyMMKV().put(DATA_KEY_DIGEST, entity.digest);

            // Set after each successful save; reset removes it.
            components.getPairStore().putBoolean(MUtils.getAppUpgradeFlagForExp(), true);

            // 更新状态
            UpdateToDate.getInstance("exp").setUpdated(true);
            // Changed keys go to the key manager, then a version event carrying the new version is
            // dispatched.
            ChangedKeyManager.putChangedKeys(changedKeys);
            components.getEventDispatcher().dispatchEvents(new VersionChangeConsumer(String.valueOf(entity.expVer), 3));

            Logger2.info(LOG_TAG, "exp ab Key size: %s", changedKeys.size());

            // ab更新时，统计数据大小和key的个数
            reportChangeKey(changedKeys.size(), oldVer, entity.expVer, MUtils.sumStringLengths(changedKeys), true);
            // 未使用mmkv通知时，通过广播分批通知变更的key
            if (!ChangedKeyManager.isUseMmkvNotify()) {
                Logger2.info(LOG_TAG, "[setResult] use broadcast to notify changed keys");
                LimitSizeConsumer.dispatchInBatches(changedKeys, d -> components.getEventDispatcher().dispatchEvents(new ExpAbKeyChangeConsumer(new ArrayList<>(d))));
            }
            // Refreshes the manager's local properties and clears the update flag before the
            // success report.
            final UpdateManager manager = updateManagerSupplier.get();

            manager.refreshLocalProperties();
            Initializer.getMyMMKV().putBoolean("ab_exp_update_flag", false);

            UpdateReporter.reportSaveSuccess(false, waitTime, requestStart, startMillis, taskMs, saveStart, oldVer, entity.expVer, entity.diffTag, perceiveType, retry);

            Logger2.info(LOG_TAG, "[update success] update task uid: %s, current uid: %s", uid, RemoteConfig.getRcProvider().provideUid());

            return new Pair<>(true, "success");
        }

        /**
         * With the cache open, the new version goes straight into it. Otherwise the version just
         * saved is read back from the pair store; a mismatch opens the cache at version 0, so
         * getCurrentVersion reports 0 and later gateway versions count as newer.
         */
        private void verifyVersion(long monicaVersion) {
            if (configCache.isOpenCache()) {
                configCache.setCacheVer(monicaVersion);
                return;
            }

            long localMonicaVersion = getCurrentVersion();
            if (localMonicaVersion == monicaVersion) {
                return;
            }

            configCache.setOpenCache(true);
            configCache.setCacheVer(0L);
            MReporter.reportMmkvVersionError("expVerError", String.valueOf(monicaVersion), String.valueOf(localMonicaVersion));
        }

        /**
         * Marks itself as a retry and sends 0 as the local table version; it reuses the first
         * attempt's wait and start times, so reports measure from the first request.
         */
        private void retryRequest(long curVer, long waitTime, long startWaitCheck, String reason) {
            HttpCall<ExpResponse> retry = ConfigHttpSwitch.buildAbExpCall(uidSupplier, forceUpdateKeys, curVer, true, 0, components);
            executeCall(retry, curVer, waitTime, startWaitCheck, true, reason);
        }

        /**
         * Enqueues the call and handles its outcome. Each callback branch ends in finishTask
         * except a false result on a first attempt, which goes to retryRequest; a retry's outcome
         * finishes the task.
         */
        private void executeCall(HttpCall<ExpResponse> call, long curVer, long waitTime, long startWaitCheck, boolean retry, String reason) {
            UpdateReporter.reportUpdateStart(false, perceiveType, waitTime, retry, reason, String.valueOf(freezeVer.getCurFrozenTime()), call instanceof BatchHttpCall);
            call.enqueue(new HttpCall.HttpCallback<ExpResponse>() {
                @Override
                public void onSuccess(HttpResponse<ExpResponse> response) {
                    long requestDuration = SystemClock.elapsedRealtime() - startWaitCheck;
                    ExpResponse entity = response.getBody();
                    // An unusable response counts as a non-fallback failure of the target version.
                    if (!response.isSuccessful() || entity == null) {
                        Logger2.warn(LOG_TAG, "Unexpected response: %s, body: %s, is retry %s", response.getRawResponse(), response.getErrorBody(), retry);
                        freeze(false);
                        UpdateReporter.reportUpdateFail(false, perceiveType, response.getErrorBody(), "request_error", call instanceof BatchHttpCall);
                        finishTask();
                        return;
                    }
                    UpdateReporter.reportUpdateSuccess(false, perceiveType, requestDuration, retry, call instanceof BatchHttpCall);

                    Logger2.info(LOG_TAG, "is retry %s, Get Monica entity: version: %s", retry, entity.expVer);

                    // Any usable response clears the back-off, even if applying it fails below.
                    freezeVer.reset();

                    Pair<Boolean, String> result = setResult(entity, waitTime, startMillis, requestDuration, startWaitCheck, retry);

                    // 结果无效且不是重试请求时，重试一次
                    if (!retry && !SafeUnboxUtils.unboxSafely(result.first)) {
                        retryRequest(curVer, waitTime, startWaitCheck, result.second);
                    } else {
                        finishTask();
                    }
                }

                @Override
                public void onFailure(IOException ex) {
                    // NetworkDowngradeException and HeraException count as fallback, which keeps
                    // isFrozen from switching to the system call on its next check.
                    boolean fallback = ex instanceof NetworkDowngradeException || ex instanceof HeraException;
                    Logger2.error(LOG_TAG, "Get NewAB failed. " + ex.getMessage() + " isRetry: " + retry + ", isNetworkDowngrading: " + fallback, ex);
                    freeze(fallback);
                    finishTask();
                    UpdateReporter.reportUpdateFail(false, perceiveType, ex.getMessage(), "request_error", call instanceof BatchHttpCall);
                }
            });
        }

        /**
         * Frees the controller slot for the next task and releases the process lock.
         */
        private void finishTask() {
            taskQueue.release(NewABTask.this);
            boolean isSuccess = updateLock.releaseLock();
            Logger2.info(LOG_TAG, "release lock isSuccess: " + isSuccess);
        }

        private boolean isSupportExpValueByConfig(ExpResponse entity) {
            return entity.configTag;
        }

        /**
         * Reads the digest table from remote config on each call; an empty value, or JSON that
         * parses to null, gives null.
         */
        private ExpValueDigestConfigInfo getExpValueByConfig() {
            String configDigestInfoStr = RemoteConfig.instance().get("ab_center.exp_value_digest_config", "");
            if (TextUtils.isEmpty(configDigestInfoStr)) {
                Logger2.warn(LOG_TAG, "getExpValueByConfig configDigestInfoStr is empty");
                return null;
            }
            ExpValueDigestConfigInfo expValueDigestConfigInfo = GsonUtil.fromJson(configDigestInfoStr, ExpValueDigestConfigInfo.class);
            if (expValueDigestConfigInfo == null) {
                Logger2.warn(LOG_TAG, "getExpValueByConfig expValueDigestConfigInfo is null");
                return null;
            }
            return expValueDigestConfigInfo;
        }

        /**
         * 保存ab数据
         *
         * @param kvToSave    ab数据
         * @param keysToClear 需要删除的数据
         * @param entity      ab数据本身
         * @param changedKeys 准备收集有改变的ab的keys
         */
        private void saveData(Map<String, String> kvToSave, Set<String> keysToClear, ExpResponse entity, Set<String> changedKeys) {
            // The store merges the saved and cleared keys using diffTag and the version, and
            // returns the keys it treats as changed; these are added to the caller's set for
            // notification and reporting.
            Pair<?, Set<String>> changeKeys = components.getAbExpNewStore().respondMigrateHandle(false, kvToSave, keysToClear, entity.diffTag, String.valueOf(entity.expVer));
            changedKeys.addAll(changeKeys.second);

            Logger2.info(LOG_TAG, "saveData end, changed key size: %s", changeKeys.second.size());
        }

        /**
         * Sends one immediate metrics record: the type and the isSuccess flag as tags, and the key
         * count, both versions and the total key length as fields. setResult passes true.
         */
        private void reportChangeKey(int changeKeys, long oldVer, long newVer, long keySize, boolean isSuccess) {
            Map<String, String> tags = new HashMap<>();
            SafeCollections.put(tags, "type", "exp_ab_change_key");
            SafeCollections.put(tags, "is_switch_open", "" + isSuccess);
            final Map<String, Long> fields = new HashMap<>();
            SafeCollections.put(fields, "ab_change_key_size", Long.valueOf(changeKeys));
            SafeCollections.put(fields, "exp_ab_old_version", oldVer);
            SafeCollections.put(fields, "exp_ab_new_version", newVer);
            SafeCollections.put(fields, "key_data_size", keySize);
            ReportUtils.immediatelyReportPmm(CommonConstants.AB_AND_EXP_CHANGE_GROUP_ID, tags, null, fields);
        }
    }

    /**
     * Backs off one version at a time: count is the number of consecutive failures of that
     * version, and time is the last failure. isFrozen picks the step for the count, so 1 failure
     * gives 5 s, 2 give 25 s, and 5 or more give 1250 s.
     */
    private static class FreezeVer {
        // 同一版本连续失败时的冻结时长：
        // 第一次失败，冻结5s；
        // 第二次失败，冻结25s；
        // 第三次失败，冻结125s；
        // 第四次失败，冻结625s；
        // 之后每次失败，冻结1250s；
        private static final int[] BACKOFF_STEPS_SEC = new int[]{1, 5, 25, 125, 625, 1250};
        /**
         * Version whose failures are counted; 0 after reset.
         */
        long version;
        long time;
        long curFrozenTime = 0;
        /**
         * True when the last failure was a network fallback; isFrozen then keeps the system call
         * switch off.
         */
        boolean useSystemRequest = false;
        final AtomicInteger count = new AtomicInteger(0);

        /**
         * Only the version last recorded by freeze can be frozen; any other version passes at
         * once.
         */
        boolean isFrozen(long version) {
            if (version != this.version) {
                return false;
            }

            // The count indexes the step table, capped at its last entry; for example count 3
            // gives 125 s, so the version stays frozen until 125000 ms after the last failure.
            int frozenTime = BACKOFF_STEPS_SEC[Math.min(count.get(), BACKOFF_STEPS_SEC.length - 1)];
            if (System.currentTimeMillis() - time < frozenTime * 1000) {
                Logger2.info(LOG_TAG, "isFrozen frozenTime: " + frozenTime);
                curFrozenTime = frozenTime;
                // On the 5 s and 1250 s steps, unless the last failure was a fallback, the AB
                // request switch is set to use the system call; every other frozen step turns it
                // off.
                if (!useSystemRequest && (frozenTime == BACKOFF_STEPS_SEC[1] || frozenTime == BACKOFF_STEPS_SEC[BACKOFF_STEPS_SEC.length - 1])) {
                    ConfigHttpSwitch.setAbExpUseSystemCall(true);
                    Logger2.info(LOG_TAG, "setAbExpUseSystemCall true");
                } else {
                    ConfigHttpSwitch.setAbExpUseSystemCall(false);
                    Logger2.info(LOG_TAG, "frozenTime is %s, setAbExpUseSystemCall false", frozenTime);
                }
                return true;
            } else {
                Logger2.info(LOG_TAG, "isFrozen false");
                return false;
            }
        }

        /**
         * Clears all back-off state and turns the system call switch off; used on any usable
         * response and when a failure comes more than an hour after the previous one.
         */
        void reset() {
            version = 0;
            time = 0;
            curFrozenTime = 0;
            count.set(0);
            useSystemRequest = false;
            ConfigHttpSwitch.setAbExpUseSystemCall(false);
        }

        /**
         * Records a failure of ver. If the previous failure is more than 3600000 ms old, the state
         * is reset and this failure is not counted. A repeat of the same version raises the count;
         * a new version restarts it at 1 and turns the system call switch off.
         */
        void freeze(long ver, boolean fallback) {
            if (ver < 0) {
                return;
            }

            useSystemRequest = fallback;

            if (time > 0 && System.currentTimeMillis() - time > 3600000L) {
                Logger2.info(LOG_TAG, "Reset Monica FreezeVer up to half hour. " + toString());
                reset();
                return;
            }

            if (version == ver) {
                count.incrementAndGet();
            } else {
                version = ver;
                curFrozenTime = BACKOFF_STEPS_SEC[0];
                count.set(1);
                ConfigHttpSwitch.setAbExpUseSystemCall(false);
            }
            time = System.currentTimeMillis();
            Logger2.debug(LOG_TAG, "Freeze Monica version due to upgrade fail. " + toString());
        }

        /**
         * Last step length seen by isFrozen, or 1 s when freeze starts a new version; sent with
         * each update-start report.
         */
        public long getCurFrozenTime() {
            return curFrozenTime;
        }

        @Override
        public String toString() {
            return "FreezeVer{" +
                    "version=" + version +
                    ", time=" + time +
                    ", curFrozenTime=" + curFrozenTime +
                    ", count=" + count + '}';
        }
    }

    // 读取补偿逻辑配置
    private Map<String, Long> getDelayTimeMap() {
        // The field is read first without the lock. On a miss the lock is taken, the listener is
        // registered once, and the map is loaded.
        Map<String, Long> res = this.delayTimeMap;
        if (res != null) {
            return res;
        }

        synchronized (delayMapLock) {
            if (!delayListenerAdded) {
                // The listener reloads the map on each content change, so later tasks use the new
                // ranges without another miss here.
                RemoteConfig.staticRegisterListener(DELAY_CONFIG_KEY, false, new ContentListener() {
                    @Override
                    public void onContentChanged(String key, String prev, String cur) {
                        Logger2.info(LOG_TAG, "getDelayTimeMap update key: " + key + " cur: " + cur);
                        delayTimeMap = loadDelayTimeMap();
                    }
                });
                delayListenerAdded = true;
            }

            // Loaded even when the listener already exists, so a null map from an earlier empty
            // config is read again on each call.
            delayTimeMap = loadDelayTimeMap();
            Logger2.info(LOG_TAG, "getDelayTimeMap  updateDelayTimeMap: " + delayTimeMap);
        }

        return delayTimeMap;
    }

    private Map<String, Long> loadDelayTimeMap() {
        // The built-in JSON is the default passed to the config read; an empty result returns
        // null, which setNewUpdateDelayTime turns into the 300 s fallback.
        String delayWayConfig = RemoteConfig.instance().get(DELAY_CONFIG_KEY, DEFAULT_DELAY_CONFIG);
        if (TextUtils.isEmpty(delayWayConfig)) {
            Logger2.warn(LOG_TAG, "setNewUpdateDelayTime delayWayConfig is empty");
            return null;
        }

        // Parsed into a map of Long values keyed by the setting names above.
        return (Map<String, Long>) GsonUtil.fromJson(delayWayConfig, new TypeToken<Map<String, Long>>() {
        }.getType());
    }

    /**
     * Pair store key of the last protocol version seen in a response; setResult clears the AB
     * cache when it changes.
     */
    private static final String KEY_PROTOCOL_VERSION = "newab_protocol_version";
}
