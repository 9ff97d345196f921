/*
 * Carries out the trigger operations in the process where remote config runs. The constructor
 * builds the AB and experiment workers and starts the update manager only when isMainProcess or
 * isTitanProcess holds, so every method that touches the workers first checks the process.
 * updateExpKey is the central path: it takes a comma-separated version string, checks its shape
 * and environment flag, then passes the AB, config and experiment versions to abWorker,
 * ConfigStoreDelegate and abExpWorker in that order. The manual-update callbacks hand their work
 * to the BS thread pool and check the allowed process again there. updateAb records the current
 * uid in MyMMKV and notifies the workers only when it changes.
 */
package com.valdanor.pinduoduo.arch.config.internal.trigger;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.CommonConstants;
import com.valdanor.pinduoduo.arch.config.internal.ConfigStoreDelegate;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.RemoteConfigUtil;
import com.valdanor.pinduoduo.arch.config.internal.UpdateManager;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABWorker;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpWorker;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.TimeTask;
import com.valdanor.pinduoduo.arch.config.storage.LocalConfigStoreImpl;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.List;

public class MainTrigger extends ContextTrigger implements CommonConstants {
    private static final String MAIN_TAG = "PinRC.MainTrigger";


    /**
     * Created only when isMainProcess or isTitanProcess holds; otherwise it stays null, which is
     * why callers check the process before using it.
     */
    private ABWorker abWorker;

    /**
     * Same lifetime as abWorker; the UpdateManager change handler also reads it, so it must be
     * assigned before that handler is built.
     */
    private ABExpWorker abExpWorker;

    public MainTrigger(@NonNull EventDispatcher dispatcher) {
        super(dispatcher);

        long start = System.currentTimeMillis();

        if (MUtils.isMainProcess() || MUtils.isTitanProcess()) {
            abWorker = new ABWorker(this);

            // The supplier is created before abExpWorker so it can go into the worker's
            // constructor, while the UpdateManager inside it is only built when get() runs below,
            // after abExpWorker is assigned.
            Supplier<UpdateManager> updateManager = updateManagerSupplier();
            abExpWorker = new ABExpWorker(this, updateManager);

            Logger2.info(MAIN_TAG, "updateManager.get().initAsync();");

            updateManager.get().scheduleInit();
        }
        // Timing work and the cost report run only in the main process; start was taken at the
        // top, so the reported duration includes building the workers.
        if (MUtils.isMainProcess()) {
            TimeTask timeTask = new TimeTask();
            timeTask.initAsync();
            ReportUtils.reportCostTime("main_trigger", System.currentTimeMillis() - start);
        }
    }

    /**
     * Builds the UpdateManager inside a supplier passed through Functions.cache. Its change
     * handler sends a UID property change to abExpWorker.onLoggingChanged with the old value, and
     * any other property to onConfigUpdate with the new value as the uid argument, which queues a
     * manual experiment update on the BS pool.
     */
    private Supplier<UpdateManager> updateManagerSupplier() {
        return Functions.cache(new Supplier<UpdateManager>() {
            @Override
            public UpdateManager get() {
                UpdateManager.PropertyChangeHandler handler =
                        new UpdateManager.PropertyChangeHandler() {
                            @Override
                            public void onPropertyChanged(UpdateManager.LocalProperty lp,
                                                          String oldValue,
                                                          String newValue) {
                                Logger2.info(MAIN_TAG,
                                        "UpdateManager onPropertyChanged trigger updateABExpManual :  " + lp.val + " newVal: " + oldValue);
                                if (lp == UpdateManager.LocalProperty.UID) {
                                    Logger2.info(MAIN_TAG, "lp is equal");
                                    abExpWorker.onLoggingChanged(oldValue);
                                } else {
                                    onConfigUpdate(null, null, newValue);
                                }
                            }
                        };
                return new UpdateManager(MainTrigger.this, handler);
            }
        });
    }

    @Override
    public void initialize() {
        Logger2.info(MAIN_TAG, "onClear");
        // Clears AB data, resets the experiment worker, empties the pair store and clears the
        // config store delegate; skipped in other processes because the workers were never created
        // there.
        if (MUtils.isMainProcess() || MUtils.isTitanProcess()) {
            abWorker.clearAbData();
            abExpWorker.reset();
            getStores().getPairStore().clear();
            ConfigStoreDelegate.get().clear();

        }
    }

    @Override
    public void clearAll() {
        // Unlike initialize, this runs only in the main process and leaves AB data and the config
        // store delegate untouched.
        if (MUtils.isMainProcess()) {
            abExpWorker.reset();
            getStores().getPairStore().clear();
        }
    }

    @Override
    public void updateAb(final String uid) {
        MyMMKV myMMKV = Initializer.getMyMMKV();
        // An empty stored uid is treated as null, so a null uid arriving after an empty stored
        // value counts as unchanged.
        String preUid = myMMKV.get("cur_uid", null);
        if (TextUtils.isEmpty(preUid)) {
            preUid = null;
        }

        // The new uid is saved before the comparison, so it is written even when the method
        // returns early below.
        Initializer.getMyMMKV().put("cur_uid", uid);
        Logger2.info(MAIN_TAG, "onLoggingStateChanged: newUid: %s; preUid: %s. savedUid: %s",
                uid, preUid, Initializer.getMyMMKV().get("cur_uid", "null"));

        if (Objects.equals(uid, preUid)) {
            return;
        }

        // Only the main process notifies the workers: abWorker gets both uids synchronously, while
        // abExpWorker gets only the new uid on the BS thread pool.
        if (MUtils.isMainProcess()) {
            abWorker.onLoggingChanged(uid, preUid);
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    Logger2.info(MAIN_TAG, "onLoggingStateChanged, uid is %s", uid);
                    abExpWorker.onLoggingChanged(uid);
                }
            };
            ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#onLoggingChanged",
                    task);
        }
    }

    /**
     * Receives the version header value; each check that fails logs, reports UpdateExceptionError
     * and returns before any worker sees the value.
     */
    @Override
    public void updateExpKey(String pddConfig, boolean hasDaylyTrue) {
        // verify pddConfig env type, just pass env config

        if (TextUtils.isEmpty(pddConfig)) {
            Logger2.warn(MAIN_TAG, "onGatewayVersionChanged pddConfig is empty");
            MReporter.report(ErrorCode.UpdateExceptionError.code, "pddConfig is empty");
            return;
        }

        if (!MUtils.isAllowedProcess()) {
            Logger2.warn(MAIN_TAG, "onGatewayVersionChanged should not update");
            MReporter.report(ErrorCode.UpdateExceptionError.code,
                    "can not update in other process");
            return;
        }
        // Runs once the empty and process checks pass, even if the value later proves malformed.
        TimeTask.checkUpdateTime();
        String[] versionArray = SafeCollections.split(pddConfig, ",");
        // At least three fields are needed because indexes 1 and 2 are read below; e.g. "a,1,20"
        // passes this check while "a,1" is reported and dropped.
        if (versionArray.length < 3) {
            Logger2.debug(MAIN_TAG, "Unexpected receiving version: " + pddConfig);
            HashMap<String, String> otherMap = new HashMap<>();
            SafeCollections.put(otherMap, "PDD-CONFIG", pddConfig);
            MReporter.reportError(ErrorCode.UpdateExceptionError.code, "unexpected pddConfig", otherMap);
            return;
        }

        if (!isValidEnvConfig(pddConfig)) {
            Logger2.debug(MAIN_TAG,
                    "Filter unexpected Env config env-prod: %s, Cvv: %s",
                    Foundation.instance().environment().isProd(), pddConfig);
            HashMap<String, String> otherMap = new HashMap<>();
            SafeCollections.put(otherMap, "PDD-CONFIG", pddConfig);
            MReporter.reportError(ErrorCode.UpdateExceptionError.code, "verifyEnv pddConfig failed",
                    otherMap);
            return;
        }

        Logger2.debug(MAIN_TAG, "onGatewayVersionChanged: %s", pddConfig);

        /// AB 版本
        String newAb = versionArray[2];
        // Field 2 is the AB version, parsed by parseDecimalLong and handed to abWorker together
        // with hasDaylyTrue.
        abWorker.updateOnGateway(RemoteConfigUtil.parseDecimalLong(newAb),
                hasDaylyTrue);

        // Source for config version
        String oldCv = versionArray[1];
        // Field 1 goes to the config store first; the cold-start report then compares the local cv
        // with this received value.
        ConfigStoreDelegate.get().updatePddConfig(oldCv, hasDaylyTrue);
        ReportUtils.reportColdStartConfigUpdate(LocalConfigStoreImpl.get().getLocalVersion().cv,
                oldCv,
                false);

        // The experiment field is optional; with exactly three fields the AB and config updates
        // above still take effect.
        if (versionArray.length < 4) {
            return;
        }

        // check exp
        long newExp = RemoteConfigUtil.parseDecimalLong(versionArray[3]);
        // Read before abExpWorker is given newExp, so the report pairs the value stored before
        // this call with the received one, using 0 when none is stored; for "a,1,20,30" newExp is
        // 30.
        long localExp = getPairStore().getLong("key_monica_version", 0L);
        abExpWorker.onGatewayVersion(newExp);

        ReportUtils.reportColdStartExpUpdate(localExp, newExp, true);
    }

    private boolean isValidEnvConfig(String pddConfig) {
        if (TextUtils.isEmpty(pddConfig)) {
            return false;
        }

        boolean isProd = Foundation.instance().environment().isProd();
        if (isProd) {
            // The check looks at the third character of the raw string, not of a field: it must be
            // '1' in prod and '0' otherwise, so "a,1,20,30" passes only in prod.
            return pddConfig.charAt(2) == PROD_ENV_CHAR;
        } else {
            return pddConfig.charAt(2) == TEST_ENV_CHAR;
        }
    }

    private static final char TEST_ENV_CHAR = '0';
    private static final char PROD_ENV_CHAR = '1';


    @Override
    public void onConfigCleared() {
        // The Throwable is logged only to record the caller's stack; the AB reload runs on the BS
        // pool, and the allowed-process check is made inside the task.
        Logger2.info(MAIN_TAG, "updateABManually", new Throwable());

        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#updateABManually", () -> {
            if (!MUtils.isAllowedProcess()) {
                return;
            }
            abWorker.load(false, "other");
        });
    }

    @Override
    public void onConfigUpdate(final List<String> addKeys, final Long newMonicaVersion, final String uid) {
        // Any of the three arguments may be null, as the UpdateManager handler passes null keys
        // and version; they reach abExpWorker.updateManually unchanged.
        Logger2.info(MAIN_TAG, "updateABExpManual", new Throwable());

        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#updateABExpManual", () -> {
                    if (!MUtils.isAllowedProcess()) {
                        return;
                    }
                    abExpWorker.updateManually(addKeys, newMonicaVersion, uid);
                });
    }

    @Override
    public void onKeyUpdate(String keyUpdated) {
        // Dispatches the updated key to ConfigStoreDelegate on the BS pool, with the same in-task
        // process check as the other manual updates.
        Logger2.info(MAIN_TAG, "updateConfigManually", new Throwable());

        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#updateConfigManually", () -> {
            if (!MUtils.isAllowedProcess()) {
                return;
            }
            ConfigStoreDelegate.get().dispatchConfigVersion(keyUpdated);
        });
    }
}
