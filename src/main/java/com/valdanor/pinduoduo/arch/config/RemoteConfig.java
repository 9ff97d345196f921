/*
 * Entry point for remote config and AB data. A host installs its RcProvider through init, and
 * instance() then builds the concrete RemoteConfig once: it opens the "mango-config" key-value
 * store through the provider, hands it to Initializer.onInit and reports the time spent. While
 * rcProvider is still the DummyRcProvider it starts as, instance() returns a fresh
 * NoOpRemoteConfig and caches nothing, so a call after init can still build the real one. Static
 * helpers keep process-wide flags and hosts and forward listener registration straight to
 * ListenerManager without touching instance(). The abstract methods are the API the concrete
 * instance provides.
 */
package com.valdanor.pinduoduo.arch.config;

import android.os.SystemClock;

import com.valdanor.core.log.Logger2;
import com.valdanor.core.report.api.ReportType;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.debugger.IDebugger;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;
import com.valdanor.pinduoduo.arch.config.internal.NoOpRemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.RemoteConfigUtil;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABStrategyInfo;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpStrategyInfo;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Interceptor;

public abstract class RemoteConfig {

    private static final String TAG = "PinRC.RemoteConfig";
    private static volatile RemoteConfig instance;
    private static final Object instanceLock = new Object();
    /**
     * Starts as a DummyRcProvider so getRcProvider has a value before init; init replaces it, and
     * the instanceof checks below treat the dummy as not configured.
     */
    private static RcProvider rcProvider = new DummyRcProvider();

    /**
     * Still returns the dummy when no provider is set, but first reports it with a new Throwable
     * so the report carries the calling stack.
     */
    public static RcProvider getRcProvider() {
        // 这里返回个空实现对象，保证对外的getRcProvider方法不会返回空指针而是返回默认实现
        if (rcProvider instanceof DummyRcProvider) {
            ReportUtils.reportDummyInstance("com.valdanor.pinduoduo.arch.config.DummyRcProvider", new Throwable());
        }
        return rcProvider;
    }

    /**
     * Call before the first instance(): once a real instance is stored, later init calls change
     * what getRcProvider returns but do not rebuild the config.
     */
    public static void init(RcProvider provider) {
        rcProvider = provider;
        Logger2.i(TAG, "set remote config provider");
    }

    /**
     * Concurrent map keyed by uid, yet both accessors also synchronize on it; each entry holds the
     * last status set for that uid.
     */
    private static final Map<Integer, Boolean> migrateStatusMap = new ConcurrentHashMap<>();
    private static String expHost, expBackupHost;
    private static String abHost;
    private static boolean htjDevEnv = false;
    private static boolean debugToolStatus = false;// 是否开启Debug工具
    /**
     * True until setStartup(false) is called; it is a plain static field read through isStartup.
     */
    private static boolean startup = true; // 是否在启动阶段

    /**
     * Times two phases in wall-clock milliseconds: create_mmkv covers createKv, and onInit-cost
     * covers Initializer.onInit. For example, start 1000, kvCreatedTime 1004 and end 1050 report 4
     * and 46. The dummy check comes first, so a missing provider never reaches createKv.
     */
    private static RemoteConfig createInstance() {
        long start = System.currentTimeMillis();
        if (rcProvider instanceof DummyRcProvider) {
            Logger2.d(TAG, "rcProvider is null");
            return new NoOpRemoteConfig();
        }

        Supplier<MyMMKV> kvSupplier = rcProvider.createKv("mango-config", true);
        long kvCreatedTime = System.currentTimeMillis();
        RemoteConfig tempRemoteConfig = Initializer.onInit(kvSupplier);
        long end = System.currentTimeMillis();

        ReportUtils.reportCostTime("create_mmkv", (kvCreatedTime - start));
        ReportUtils.reportCostTime("onInit-cost", (end - kvCreatedTime));
        return tempRemoteConfig;
    }

    /**
     * 获取远程配置配置实例
     */
    public static RemoteConfig instance() {
        // Double-checked locking on instanceLock: the volatile read skips the lock after the first
        // real instance is set, and the inner check stops two threads from both building one.
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    // Thread CPU time and elapsed realtime are both captured, so the ab-init
                    // report can pair wall time with the CPU time this thread spent in
                    // createInstance.
                    long start = SystemClock.currentThreadTimeMillis();
                    long startElapse = SystemClock.elapsedRealtime();
                    RemoteConfig tempInstance = createInstance();
                    // The no-op result is returned without being stored, so instance stays null
                    // and hasFinishInit stays false. Each call while the dummy is installed builds
                    // and reports a new NoOpRemoteConfig.
                    if (tempInstance instanceof NoOpRemoteConfig) {
                        Logger2.i(TAG, "rcProvider is dummy, instanceTemp: " + tempInstance);
                        ReportUtils.reportDummyInstance("com.valdanor.pinduoduo.arch.config.RConfig", new Throwable());
                        return tempInstance;
                    }
                    instance = tempInstance;
                    Logger2.i(TAG, "INSTANCE: " + instance);
                    // The cost is reported only when the elapsed-realtime reading was positive;
                    // logStartupCost then records the same start point under
                    // remote_config_instance.
                    if (startElapse > 0) {
                        long cpuCost = SystemClock.currentThreadTimeMillis() - start;
                        ReportUtils.reportCostTimeWithCpu("ab-init", SystemClock.elapsedRealtime() - startElapse, cpuCost);
                    }
                    RemoteConfigUtil.logStartupCost("remote_config_instance", startElapse);
                }
            }
        }
        return instance;
    }

    /**
     * True only after a real instance has been stored; a NoOpRemoteConfig handed out earlier does
     * not count.
     */
    public static boolean hasFinishInit() {
        return instance != null;
    }

    public static boolean hasInitProvider() {
        return !(rcProvider instanceof DummyRcProvider);
    }

    /**
     * Stores the migration status per uid; a repeated call for the same uid overwrites the earlier
     * status.
     */
    public static void setMigrateStatus(boolean status, int uid) {
        synchronized (migrateStatusMap) {
            SafeCollections.put(migrateStatusMap, Integer.valueOf(uid), Boolean.valueOf(status));
        }
    }

    public static boolean getMigrateStatus(int uid) {
        synchronized (migrateStatusMap) {
            // A missing entry gives null, which the null check turns into false before unboxing.
            Boolean state = SafeCollections.get(migrateStatusMap, Integer.valueOf(uid));
            return state != null && NullUnboxGuard.unbox(state);
        }
    }

    public abstract void clear();

    public abstract void clearExpAb();

    public abstract String getCVVIgnoreAppVersion();

    public abstract boolean isUpdatingStatusDuringProcess(int id);

    public abstract boolean isUpdatedCurrentProcess(int id);

    public abstract Object getUpdateFlagLock(int id);

    public abstract void reportKeysUsingWhenStartup();

    public abstract void registerGlobalListener(GlobalListener globalListener);

    public abstract void unRegisterGlobalListener(GlobalListener globalListener);

    public abstract void registerConfigCvvListener(ConfigCvvListener listener);

    public abstract void unRegisterConfigCvvListener(ConfigCvvListener listener);

    public abstract void registerConfigStatListener(ConfigStatListener listener);

    public abstract void unRegisterConfigStatListener(ConfigStatListener listener);

    /**
     * Final, and builds a new PddConfigInterceptor on each call rather than sharing one.
     */
    public final Interceptor interceptor() {
        return new PddConfigInterceptor();
    }

    public abstract boolean registerListener(String key, boolean notify, ContentListener listener);

    public abstract boolean unregisterListener(String key, ContentListener listener);

    public abstract void registerAbChangedListener(AbChangedListener abChangeListener);

    public abstract void unRegisterAbChangedListener(AbChangedListener abChangeListener);

    public abstract boolean registerABChangeListener(String key, boolean notify, AbChangedListener abListener);

    public abstract boolean unRegisterABChangeListener(String key, AbChangedListener abListener);

    public abstract void registerAbVersionListener(AbVersionListener versionListener);

    public abstract void unRegisterAbVersionListener(AbVersionListener versionListener);

    public abstract void registerExpKeyChangedListener(String key, boolean notify, ExpKeyChangeListener expKeyChangeListener);

    public abstract void unRegisterExpKeyChangeListener(String key,ExpKeyChangeListener expKeyChangeListener);

    /**
     * These static variants go straight to the ListenerManager singleton, so listeners can be
     * registered before instance() is called or while only the dummy provider is set.
     */
    public static boolean staticRegisterABChangeListener(String key, boolean notify, AbChangedListener listener) {
        return ListenerManager.getInstance().registerAbChangedListener(key, notify, listener);
    }

    public static boolean staticUnRegisterABChangeListener(String key, AbChangedListener listener) {
        return ListenerManager.getInstance().unregisterAbChangedListener(key, listener);
    }

    public static boolean staticRegisterListener(String key, boolean notify, ContentListener listener) {
        return ListenerManager.getInstance().registerContentListener(key, notify, listener);
    }

    public static boolean staticUnregisterListener(String key, ContentListener listener) {
        return ListenerManager.getInstance().unregisterContentListener(key, listener);
    }

    public static void staticRegisterAbChangedListener(AbChangedListener listener) {
        ListenerManager.getInstance().addAbChangedListener(listener);
    }

    public static void staticUnRegisterAbChangedListener(AbChangedListener listener) {
        ListenerManager.getInstance().removeAbChangedListener(listener);
    }

    public static void staticRegisterGlobalListener(GlobalListener listener) {
        ListenerManager.getInstance().addGlobalListener(listener);
    }

    public static void staticUnRegisterGlobalListener(GlobalListener listener) {
        ListenerManager.getInstance().removeGlobalListener(listener);
    }

    public static void staticRegisterExpKeyChangedListener(String key, boolean notify, ExpKeyChangeListener listener) {
        ListenerManager.getInstance().registerExpKeyChangeListener(key, notify, listener);
    }

    public static void staticUnRegisterExpKeyChangeListener(String key,ExpKeyChangeListener listener){
         ListenerManager.getInstance().unregisterExpKeyChangeListener(key,listener);
     }

    public abstract boolean getGrayValue(String key, boolean grayCtrl);

    public abstract String getExpTag(String key);

    public abstract String getExpTagForTrack(String key);

    public abstract String getExpTagForTrack(Map<String, String> pageSn);

    public abstract String getExpTagForReport(boolean onlyGetHitStatusKeys,ReportType reportType, final long id, Map<String, String> customDimsBingo, Map<String, String> customDimsNonBingo, Map<String, List<Long>> customValuesBingo, Map<String, List<Float>> customValuesNonBingo);

    public abstract String getExpTagByPageSn(String pageSn);

    public abstract ABExpStrategyInfo getExpItem(String key);

    public abstract ABStrategyInfo getABItem(String key);

    public abstract IDebugger getAbDebugger();

    public abstract IDebugger getConfigDebugger();

    public abstract IDebugger getMonikaDebugger();

    public abstract void updateConfigManually();

    public abstract void updateABManually();

    public abstract void updateABExpManual();

    public abstract String getConfigCurVersion();

    public abstract long getAbCurVersion();

    public abstract long getMonicaCurVersion();

    public abstract String get(String key, String defValue);

    public abstract boolean isFlowControl(String key, boolean defValue);

    public abstract String getExpValue(String key, String defValue);

    public abstract void onLoggingStateChanged(String statusConfig);

    public abstract void setIsActivityDuration(boolean isActivityDuration);

    public abstract void dispatchConfigVersion(String configCheckHook);

    public abstract void explicitUpdate();

    public abstract String getConsistentGrayValue(String key, String uid);

    public abstract void updatePddConfig(String key, boolean needUpdate);

    public abstract boolean manualTrackTag(String pageSn, Map<String, String> map);

    /**
     * The setters here and below simply overwrite process-wide static fields. Nothing in this
     * class resets them, so a value set once persists for the life of the process.
     */
    public static void setStartup(boolean open) {
        startup = open;
    }

    public static boolean isStartup() {
        return startup;
    }

    public static void setHtjDevEnv(boolean devEnv) {
        htjDevEnv = devEnv;
    }

    /**
     * An instance method, but it reads the shared static flag, so every RemoteConfig sees the same
     * value.
     */
    public boolean isHtjDevEnv() {
        return htjDevEnv;
    }

    public static void setDebugToolStatus(boolean open) {
        debugToolStatus = open;
    }

    public static boolean getDebugToolStatus() {
        return debugToolStatus;
    }

    public static void setExpHost (String expHost1, String expBackupHost1) {
        expHost = expHost1;
        expBackupHost = expBackupHost1;
    }

    /**
     * True selects expHost and false selects expBackupHost; both are null until setExpHost runs.
     */
    public static String getExpHost(boolean useExpHost) {
        return useExpHost? expHost: expBackupHost;
    }

    public static void setABHost (String abHost1) {
        abHost = abHost1;
    }

    /**
     * Null until setABHost is called.
     */
    public static String getABHost() {
        return abHost;
    }

}
