/*
 * Abstract entry point of the Vita component SDK and its process-wide singleton. get() lazily
 * instantiates the configured provider class, asks it for a manager, runs the launch steps and
 * init, then publishes the instance; the constructor registers provider and manager in
 * VitaContext, through which every module lookup here goes. Launch work splits into a synchronous
 * part and a background task that, in the main process, clears URI info, patrols components,
 * refreshes meta info and schedules cleaning, migration and a once-daily gc. Subclasses supply the
 * abstract queries and fetches; many concrete members here are defaults returning empty, false or
 * null.
 */
package com.valdanor.pinduoduo.arch.vita;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.abtest.pure.PureAbTest;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.callback.IFileCopier;
import com.valdanor.pinduoduo.arch.vita.stub.VitaReport;
import com.valdanor.pinduoduo.arch.vita.fs.comp.VitaComp;
import com.valdanor.pinduoduo.arch.vita.inner.UpdateStatus;
import com.valdanor.pinduoduo.arch.vita.model.ComponentData;
import com.valdanor.pinduoduo.arch.vita.model.FakeComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.AbTestUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.EmptyCheck;
import com.valdanor.startup.vita.VitaProviderImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * VitaManager 对外提供子组件装载，加载等接口，这里主要是componentId和componentName相关接口;
 */
public abstract class VitaManager {
    /**
     * Volatile, and assigned only after launch and init finish, so the unsynchronized fast path in
     * get() never sees a half-started manager.
     */
    private static volatile VitaManager instance;
    private static final String LOG_TAG = "Vita.VitaManager";
    /**
     * Read once at class load: when true, processUpgradingComps runs inside the background launch
     * task instead of on the thread calling get().
     */
    private static final boolean asyncProcessUpgradingComps = PureAbTest.getFlag("vita_async_process_upgrading_comps_7160", false);
    /**
     * Class that get() instantiates; the static initializer gives it a default and
     * setVitaProviderClass can replace it until an instance exists.
     */
    private static Class<? extends IVitaProvider> vitaProviderClass;

    static {
        // Runs before any get() call, so get() has a class to instantiate even if
        // setVitaProviderClass is never called.
        __initRouter();
    }

    /**
     * Sole constructor, so every subclass, including the stub returned on failure, registers its
     * provider and itself in VitaContext before any launch step reads them.
     */
    public VitaManager(IVitaProvider vitaProvider) {
        VitaContext.setVitaProvider(vitaProvider);
        VitaContext.setVitaManager(this);
        _initRouter();
    }

    /**
     * Synchronizes on VitaManager.class, the same lock get() creates under, so it cannot
     * interleave with creation; once an instance is published the value is no longer read.
     */
    public static synchronized void setVitaProviderClass(Class<? extends IVitaProvider> implClass) {
        Logger2.info(LOG_TAG, "setVitaProviderClass: %s", implClass.getName());
        vitaProviderClass = implClass;
    }

    protected void onVitaLaunchSync() {
        // Exactly one of this call and the one in onVitaLaunchAsync runs, chosen by the class-load
        // flag.
        if (!asyncProcessUpgradingComps) {
            VitaContext.getModuleProvider().getUpgradingPool().processUpgradingComps();
        }

        // Queued rather than run inline, so this task may start before get() has called init() and
        // published the instance.
        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "VitaManagerImpl#processHomeLaterBackup", this::onVitaLaunchAsync);
    }

    protected void onVitaLaunchAsync() {
        UriInfoStore uriInfoStore = VitaContext.getModuleProvider().getUriInfoStore();

        if (AbTestUtils.isVersionRecorderEnabled()) {
            VitaContext.getModuleProvider().getVersionRecorder();
        }

        if (asyncProcessUpgradingComps) {
            VitaContext.getModuleProvider().getUpgradingPool().processUpgradingComps();
        }

        // Everything below runs only in the main process; other processes stop after the version
        // recorder and upgrading steps.
        if (VitaUtils.isMainProcess()) {
            uriInfoStore.clear();

            // The component patrol (read test) needs the app's main process.
            VitaContext.getModuleProvider().getPatrolTask().patrol();

            // Syncs the local components' meta info from the server.
            VitaContext.getModuleProvider().getMetaInfoUpdater().checkUpdate();

            if (AbTestUtils.isAutoCleanEnabled()) {
                Logger2.info(LOG_TAG, "delay start vita clean");
                // Delays count from this task's start, all on the shared BS handler: migration
                // after 15 s, gc after 25 s, cleaning after 30 s.
                HandlerBuilder.shareHandler(ThreadBiz.BS).postDelayed("VitaManager#delayVitaClean", new Runnable() {
                    @Override
                    public void run() {
                        VitaContext.getModuleProvider().getCleaner().startClean(null);
                    }
                }, 30 * 1000L);
            }

            if (VitaContext.getVitaProvider().changeCompRootDir()) {
                HandlerBuilder.shareHandler(ThreadBiz.BS).postDelayed("VitaManager#delayVitaMigrate", new Runnable() {
                    @Override
                    public void run() {
                        VitaContext.getModuleProvider().getUpgradingPool().migrateLocalComps();
                    }
                }, 15 * 1000L);
            }

            if (VitaContext.getVitaProvider().openGc()) {
                HandlerBuilder.shareHandler(ThreadBiz.BS).postDelayed("VitaManager#delayVitaGc", new Runnable() {
                    @Override
                    public void run() {
                        // A missing key yields 0, so the first gc on a device always passes the
                        // daily check.
                        long LastGcTime = VitaContext.getModuleProvider().getMmkv().getLong("last_gc_time", 0);
                        // 24 * 60 * 60 * 1000 = 86,400,000 ms and the test is strict: a gap of
                        // 86,340,000 ms skips gc, a gap of 86,400,001 ms runs it.
                        boolean shouldDoGc = System.currentTimeMillis() - LastGcTime > 24 * 60 * 60 * 1000;
                        if (!shouldDoGc) {
                            Logger2.info(LOG_TAG, "only allow execute gc one time a day, return");
                            return;
                        }

                        // Checked after the daily test; a background skip leaves last_gc_time
                        // unchanged, so a later launch tries again.
                        if (VitaContext.getModuleProvider().getForeground().isBackground()) {
                            Logger2.info(LOG_TAG, "app background, skip gc in .vita dir");
                            return;
                        }

                        VitaContext.getModuleProvider().getComponentFileSystem().gc();
                        // Stamped only after gc returns, so if gc throws the stamp is not written
                        // and a later launch retries.
                        VitaContext.getModuleProvider().getMmkv().putLong("last_gc_time", System.currentTimeMillis());
                    }
                }, 25 * 1000L);
            }
        }
    }

    /**
     * Double-checked lazy creation. Inside the lock the order is: build the provider by its no-arg
     * constructor, let it create the manager, run onVitaLaunchSync, the provider's onVitaLaunch
     * hook, then init, and only then publish. Any exception leaves instance null; the caller then
     * gets a new StubVitaManager on DefaultVitaProvider, which is not cached, so each later call
     * retries creation and reports an error again.
     */
    public static VitaManager get() {
        if (instance != null) {
            return instance;
        }

        // Thread CPU time rather than wall time, so the recorded launch cost leaves out time spent
        // blocked on the lock.
        long t = SystemClock.currentThreadTimeMillis();
        synchronized (VitaManager.class) {
            // Another thread finished creation while this one waited; it returns without recording
            // a launch cost.
            if (instance != null) {
                Logger2.info(LOG_TAG, "The VitaManager has already been init");
                return instance;
            } else {
                Logger2.info(LOG_TAG, "start create VitaManagerImpl in thread: %s", Thread.currentThread().getName());
            }

            if (vitaProviderClass != null) {
                try {
                    Logger2.info(LOG_TAG, "vitaProviderImplClz: %s", vitaProviderClass.getName());
                    IVitaProvider provider = vitaProviderClass.getDeclaredConstructor().newInstance();

                    VitaManager impl = provider.provideVitaManager(provider);
                    impl.onVitaLaunchSync();
                    provider.onVitaLaunch(impl);
                    impl.init();
                    instance = impl;

                } catch (Exception e) {
                    Logger2.error(LOG_TAG, "VitaManager#newInstance fails", e);
                }
            }
        }
        // Also reached when vitaProviderClass is null; building the stub runs the base
        // constructor, which registers the stub in VitaContext as the manager.
        if (instance == null) {
            Logger2.error(LOG_TAG, "Need Init VitaManager first");
            VitaReport.reportError("DummyVitaManager");

            return new StubVitaManager(new DefaultVitaProvider());
        }

        // Only the call that created the instance gets here, since the fast path and the waiting
        // path both return earlier.
        long cost = SystemClock.currentThreadTimeMillis() - t;
        VitaContext.getPerformance().setSdkLaunchCost(cost);
        Logger2.info(LOG_TAG, "finish create ViewManager cost: %d", VitaContext.getPerformance().getSdkLaunchCost());
        return instance;
    }

    // Sets the default provider class; the body is filled in by the router setup.
    private static void __initRouter() {
        vitaProviderClass = VitaProviderImpl.class;
    }

    private void _initRouter() {
    }

    public abstract void init();

    public void setImmediateDownload(String compId, boolean immediate) {
    }

    public abstract void initFakeComps(List<FakeComponentInfo> fakeComponentInfos);

    public boolean decompressCompOnDemand(String compId, String perceiveType) {
        return false;
    }

    /**
     * Looked up through the module provider on each call; getComponentVersion calls methods on the
     * result without a null check.
     */
    public final IVitaDebugger getVitaDebugger() {
        return VitaContext.getModuleProvider().getVitaDebugger();
    }

    public final void addOnCompUpdateListener(CompUpdateListener listener) {
        Logger2.info(LOG_TAG, "addOnCompUpdateListener: %s", listener.getClass().getName());
        VitaContext.getModuleProvider().getLocalComponentRepo().addListener(listener);
    }

    /**
     * @deprecated 使用 {@link #addOnCompUpdateListener(CompUpdateListener)}
     */
    @Deprecated
    public abstract void addOnCompUpdateListener(OnCompUpdateListener listener);

    public abstract void addOnInnerCompUpdateListener(OnInnerCompUpdateListener listener);

    public final void removeOnCompUpdateListener(CompUpdateListener listener) {
        Logger2.info(LOG_TAG, "removeOnCompUpdateListener: %s", listener.getClass().getName());
        VitaContext.getModuleProvider().getLocalComponentRepo().removeListener(listener);
    }

    /**
     * @deprecated 使用 {@link #removeOnCompUpdateListener(CompUpdateListener)}
     */
    @Deprecated
    public abstract void removeOnCompUpdateListener(OnCompUpdateListener listener);

    public abstract void removeOnInnerCompUpdateListener(OnInnerCompUpdateListener listener);

    public abstract void addOnVitaInitListener(OnVitaInitListener listener, boolean isNotifyNow);

    public final void setVirtualVersionMap(Map<String, String> versionMap) {
        VitaContext.getModuleProvider().getVirtualVersionStore().setVirtualVersionMap(versionMap);
    }

    public abstract void addBlacklistComps(String... blacklistCompIds);

    public abstract void removeBlacklistComps(String... blacklistCompIds);

    public abstract Set<String> getBlacklistComps();

    public abstract List<LocalComponentInfo> getAllLocalCompInfo();

    /**
     * 卸载指定compId的所有版本
     *
     * @param compId compId
     * @return 是否卸载成功，false卸载失败，或目录不存在
     */
    public final boolean uninstallComp(String compId) {
        // The version passed is null and is not consulted anyway, so every version of the
        // component is uninstalled.
        return removeCompInfo(compId, null);
    }

    /**
     * 卸载指定compId的指定版本
     *
     * @param compId  compId
     * @param version 版本号
     * @return 是否卸载成功，false卸载失败，或目录不存在
     */
    public final boolean uninstallComp(String compId, String version) {
        // An empty compId or version returns false without touching the file system; otherwise
        // only the named version is removed.
        if (TextUtils.isEmpty(compId)) {
            return false;
        }

        if (TextUtils.isEmpty(version)) {
            return false;
        }

        return VitaContext.getModuleProvider().getComponentFileSystem().getComponentManager(compId).uninstallCompVersion(version);
    }

    public abstract void compFirstHitProcess(String compId, String corrVer, String upgrade);

    /**
     * 删除指定compId的所有信息，包括补偿包，componentFiles等
     *
     * @param compId compId
     * @return 是否删除成功，false删除失败，或目录不存在
     * @deprecated 使用{@link #uninstallComp(String)}代替，彻底删除组件请使用 {@link #cleanComponents(int, CleanListener)}
     */
    @Deprecated
    public final boolean removeCompInfo(String compId) {
        return removeCompInfo(compId, null);
    }

    /**
     * 删除指定compId的所有信息
     *
     * @param compId compId
     * @return 是否删除成功，false删除失败，或目录不存在
     * @deprecated 使用{@link #uninstallComp(String)}或{@link #uninstallComp(String, String)}代替
     */
    @Deprecated
    public final boolean removeCompInfo(String compId, String version) {
        // The version parameter is never read; every version is uninstalled, the same result as
        // uninstallComp(compId).
        if (TextUtils.isEmpty(compId)) {
            return false;
        }

        return VitaContext.getModuleProvider().getComponentFileSystem().getComponentManager(compId).uninstallComp();
    }

    /**
     * 彻底删除组件
     */
    public void cleanComponents(int cleanType, CleanListener listener) {
    }

    @Deprecated
    public boolean blockComponent(String compId, String version) {
        return false;
    }

    @Deprecated
    public boolean isBlock(String compId, String version) {
        return false;
    }

    @Deprecated
    public boolean unblockComponent(String compId) {
        return false;
    }

    /**
     * Resolution order: a debugger interception wins whenever the debugger reports a non-empty
     * directory, with no version-control check; otherwise the local repo entry counts only if the
     * config matcher accepts its id and version pair. A missing entry and a rejected pair both
     * give the sentinel 0.0.0.
     */
    public final String getComponentVersion(String compId) {
        IVitaDebugger debugger = getVitaDebugger();
        if (!TextUtils.isEmpty(debugger.getComponentDir(compId))) {
            String compVer = debugger.getVersion(compId);
            Logger2.info(LOG_TAG, "get intercept comp version %s of comp: %s", compVer, compId);
            return compVer;
        }
        LocalComponentInfo localComponentInfo = VitaContext.getModuleProvider().getLocalComponentRepo().getLocalComp(compId);
        if (localComponentInfo == null) {
            return "0.0.0";
        } else {
            if (VitaContext.getModuleProvider().getConfigMatcher().matchesPair(localComponentInfo.getCompId(), localComponentInfo.getCompVersion())) {
                return localComponentInfo.getCompVersion();
            } else {
                Logger2.warn(LOG_TAG, "compId: %s compVersion: %s is not valid by version control", localComponentInfo.getCompId(), localComponentInfo.getCompVersion());
                return "0.0.0";
            }
        }
    }

    public final boolean isCompExist(String compId) {
        String path = getComponentVersion(compId);
        // True only for a non-empty version other than 0.0.0, so an intercepted component whose
        // debugger version is empty counts as absent.
        return !EmptyCheck.isEmpty(path) && !SafeCollections.safeEquals("0.0.0", (Object) path);
    }

    /**
     * check the file path is belong to comp by path
     *
     * @param uriString uriString or filePath
     * @return comp id
     */
    public List<String> getCompIdBySourcePath(String uriString) {
        return new ArrayList<>();
    }

    @Deprecated
    public String getComponentType(String compId) {
        return null;
    }

    public abstract UpdateStatus getCompUpdatingStatus();

    /**
     * 同步获取组件信息，可能为null，需要判空
     */
    public abstract VitaComp loadCompSync(String compId);

    /**
     * 检测更新，适用场景：
     * <p>
     * a. 组件依赖的一些数据发生改变，主动请求vita更新所有组件
     * b. 调试
     */
    public abstract void checkUpdateAtDelay(long delay);

    /**
     * 间隔一段时间去请求检测更新
     */
    public abstract void checkUpdateAtDelay();

    public abstract void fetchLatestComps(List<String> compIdList);

    public abstract void fetchLatestComps(List<String> compIdList, IFetcherListener fetcherListener);

    public abstract void fetchLatestComps(List<String> compIdList, IFetcherListener fetcherListener, boolean isImmediate);

    public abstract void fetchLatestComps(List<String> compIdList, String bizTypeName, IFetcherListener fetcherListener, boolean isImmediate);

    /**
     * @param backgroundDownloadAllowed true表示前端允许后台下载；false表示这次拉取不需要后台下载补充的组件
     */
    public abstract void fetchLatestComps(List<String> compIdList, String bizTypeName, IFetcherListener fetcherListener, boolean isImmediate, boolean backgroundDownloadAllowed);

    public abstract VitaFetchBuilder fetchBuilder();

    public abstract VitaUriLoader.Builder uriLoadBuilder();

    /**
     * Deprecated 请使用 {@link VitaManager#getComponentVersion(String)} 进行替代
     *
     * @param componentId: 需要查询的组件ID
     */
    @Deprecated
    public abstract String getComponentDir(String componentId);

    @Deprecated
    public abstract String[] getComponentFiles(String componentId) throws IOException;

    public abstract String loadResourcePath(String compId, String relativePath);

    public abstract String loadResourcePath(IVitaComponent component, String relativePath);

    /**
     * Defaults here return an empty string, not null, so callers of the base class need no null
     * check.
     */
    public String loadResourceContainAsset(String component, String relativePath, boolean fromAsset) {
        return "";
    }

    public String loadBackupResourceContainAsset(String component, String relativePath) {
        return "";
    }
    /*
     ** conditionally move the comp
     *
     * @return move result:
     * -1 - file is locked during moving, the compId path is unavailable
     * 0  - the compId path is unavailable when file not move to new dir
     * 1  - the compId path is available and file move to new dir
     */
    public abstract int moveComp(String compId, String compVersion, String toDir, IFileCopier fileCopier);

    @Deprecated
    public boolean blockFakeComponent(String originComponentId, String fakeComponentId) {
        return false;
    }

    @Deprecated
    public boolean unblockFakeComponent(String originComponentId) {
        return false;
    }

    @Deprecated
    public String getFakeComponentVersion(String originComponentId) {
        return null;
    }

    @Deprecated
    public void setLowPower(boolean isLowPower) {
    }

    /**
     * Returns a new empty ComponentData rather than null.
     */
    public ComponentData getBackupCompInfo(String compId) {
        return new ComponentData();
    }
	
 	/**
 	 * Unlike most defaults here, these two read VitaContext singletons directly instead of going
 	 * through the module provider.
 	 */
 	public boolean isFileSeparatePatchCompId(String corrId) {
        return VitaContext.getFileSeparatePatchManager().hasPatch(corrId);
    }

    public boolean isBackupNewerThanLocal(String compId) {
        return VitaContext.getVitaBackup().needsUpdate(compId);
    }

    @Deprecated
    public abstract List<IVitaComponent> getBackupCompList();

    public interface OnCompUpdateListener {
        /**
         * 某个comp被动更新完成时调用
         *
         * @param compId comp id
         */
        void onCompUpdated(String compId);

        /**
         * Both convenience overloads pass false as duringStartRetry, so a listener that overrides
         * only the two-argument forms still receives these calls.
         */
        default void onCompFinishUpdate(List<String> compIdList) {
            onCompFinishUpdate(compIdList, false);
        }

        /**
         * 废弃参数，没有用处
         *
         * @param compIdList       compIdList
         * @param duringStartRetry
         */
        @Deprecated
        default void onCompFinishUpdate(List<String> compIdList, @Deprecated boolean duringStartRetry) {
        }

        default void onCompStartUpdate(Set<String> compIdList) {
            onCompStartUpdate(compIdList, false);
        }

        /**
         * vita锁的对应版本变成了target version，可以切换了。
         *
         * @param compId: 更新成功的组件
         * @param currentVersion: 当前版本
         * @param targetVersion: 目标版本
         */
        void beforeCompUpdate(String compId, String currentVersion, String targetVersion);

        /**
         * @param compIdList       compIdList
         * @param duringStartRetry
         * @deprecated 废弃参数，没有用处
         */
        @Deprecated
        default void onCompStartUpdate(Set<String> compIdList, @Deprecated boolean duringStartRetry) {
        }
    }

    public interface OnInnerCompUpdateListener {
        void onCompFinishUpdate(List<String> compIdList, boolean isGrayFinished, IFetcherListener.ResultInfo resultInfo);
    }

    public interface OnVitaInitListener {
        void onVitaInit(int error, String message);
    }

    public interface IVitaReporter {
        /**
         * The timestamped overload does nothing by default; only the table-name form must be
         * implemented.
         */
        default void onReport(long timestamp, Map<String, String> tags, Map<String, String> stringData, Map<String, Float> floatData, Map<String, Long> longData) {
        }

        void onReport(String tableName, Map<String, String> tags, Map<String, String> stringData, Map<String, Float> floatData, Map<String, Long> longData);
    }
}
