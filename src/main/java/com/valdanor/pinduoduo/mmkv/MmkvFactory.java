/*
 * Opens named key-value stores backed by MMKV, and falls back to Android SharedPreferences or
 * inert objects when MMKV cannot be used. init must run first: it stores the context, library
 * loader and process data that every later open reads from static fields, and it can load MMKV
 * right away. All open paths end in openModuleInternal, which checks the module, initializes MMKV
 * with a bounded number of attempts and opens the store. It then attaches the static change, error
 * and stats listeners and disables the store when free disk space is under 10 MB. MmkvBuilder
 * derives the final module name before calling it.
 */
package com.valdanor.pinduoduo.mmkv;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.mmkv.config.ConfigType;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * mmkv 兼容层统一 mmkv Factory
 */
public class MmkvFactory {
    /**
     * Stays null until init runs; openModuleInternal returns a SafeDelegatingPreferences while it
     * is null.
     */
    static Context appContext;
    public static MmkvLibLoader libLoader;
    /**
     * Volatile because initMmkv sets it inside a lock while ensureInitialized and initMmkv read it
     * outside the lock.
     */
    private static volatile boolean initialized;
    /**
     * Counts initialization tries across all calls for the whole process and is never reset, so
     * after three failures every later open goes straight to the SharedPreferences fallback.
     */
    private static int initAttempts;

    public static String processName;
    public static boolean debugMode;
    private static boolean isMainProcess;
    /**
     * Derived once in init and appended to module names in appendProcessName mode.
     */
    private static String processSuffix;
    private static MmkvChangeListener changeListener;
    private static MmkvStatsListener statsListener;
    /**
     * Both default factories return null, so every call through accessListener or errorListener is
     * null-checked first.
     */
    private static MmkvAccessListener accessListener = defaultAccessListener();
    private static MmkvErrorListener errorListener = defaultErrorListener();
    //缓存剩余存储空间大小
    private static volatile long cachedFreeSpace = -1;
    private static volatile boolean freeSpaceCached = false;
    /**
     * 10 * 2^20 = 10,485,760 bytes.
     */
    private static final int freeSpaceThreshold = 10 * (1 << 20);
    /**
     * Minute of the hour (0 to 59) seen on the last cached read; getFreeSpace compares it with the
     * current minute to expire the cache.
     */
    private static volatile int lastCheckMinute = 0;
    /**
     * Set after the first low-space report, so later low-space opens are disabled without
     * reporting again.
     */
    private static boolean lowSpaceWarned = false;
    private static final Set<String> registeredModules = new CopyOnWriteArraySet<>();

    public enum ProcessMode {
        //单进程
        singleProcess,
        //多进程
        multiProcess,
        //在正常的路径后追加进程标识符（主进程为main）作为 MMKV ID
        appendProcessName,
        //仅主进程使用
        onlyMainProcess
    }

    /**
     * Collects the business source, module name, process mode and namespace flag, and turns them
     * into a final module name in build.
     */
    public static class MmkvBuilder {
        //业务ID
        private final ConfigType source;
        //模块名
        private final String moduleName;
        //进程模式
        private ProcessMode processMode = ProcessMode.singleProcess;
        //是否延后加载
        private boolean lazy = false;
        //是否在模块名前拼接业务ID
        private boolean namespaced = false;

        private String cryptKey = null;

        private String subName;

        public MmkvBuilder(ConfigType source, String moduleName) {
            this.source = source;
            this.moduleName = moduleName;
        }

        public MmkvBuilder setProcessMode(ProcessMode processMode) {
            this.processMode = processMode;
            return this;
        }

        public MmkvBuilder enableNamespace() {
            this.namespaced = true;
            return this;
        }

        /**
         * For example, module cart in appendProcessName mode in the main process becomes
         * cart-main, and with enableNamespace and business id biz it becomes biz_cart-main.
         */
        public MmkvSharedPreferences build() {
            String businessId = source.getBusinessId();
            String finalModuleName = this.moduleName;
            if (this.processMode == ProcessMode.onlyMainProcess) {
                // Outside debug mode the error is only logged and reported, and the module is
                // still opened under its plain name.
                if (!MmkvFactory.isMainProcess) {
                    String error = "method moduleOfMainProcess can not to be called in sub process, module = " + this.moduleName;
                    if (MmkvFactory.debugMode) {
                        throw new RuntimeException(error);
                    } else {
                        Logger2.error("MMKVCompat", error);
                        if (errorListener != null) {
                            errorListener.onError(new MmkvModuleInfo(this.moduleName, false), new Throwable(),
                                    290, null);
                        }
                    }
                }
            } else if (this.processMode == ProcessMode.appendProcessName) {
                finalModuleName = this.moduleName + "-" + processSuffix;
            }
            if (namespaced) { finalModuleName = combineKey(businessId, finalModuleName); }
            return openModuleInternal(new MmkvModuleInfo(businessId, finalModuleName, cryptKey,
                    processMode == ProcessMode.multiProcess), subName, lazy);
        }
    }

    /**
     * 初始化；lazyLoad 为 false 时立即加载 mmkv so 库
     *
     * @param context
     * @param proName
     * @param mainProcess
     * @param showLog
     * @param lazyLoad
     * @param listener
     */
    public static void init(final Context context, String proName, boolean mainProcess,
                            boolean showLog, boolean lazyLoad, MmkvLibLoader listener) {
        appContext = context;
        libLoader = listener;
        processName = proName;
        isMainProcess = mainProcess;
        debugMode = showLog;
        // When splitting the process name on ':' gives exactly two parts the second one is used; a
        // name with no colon, with more than one colon, or empty yields main.
        processSuffix = !TextUtils.isEmpty(processName) && SafeCollections.split(processName, ":").length == 2 ?
                SafeCollections.split(processName, ":")[1] : "main";

        // With lazyLoad the native library is loaded on the first open instead of here.
        if (!lazyLoad) {
            Logger2.info("MMKVCompat", "load mmkv.so not lazy");
            ensureInitialized(context);
        }
    }

    /**
     *  Deprecated: Use {@link ConfigType} instead of {@link String}
     *  Use {@link #openFromSource} instead
     */
    @Deprecated
    public static MmkvSharedPreferences open(String moduleName, boolean multiProcess) {
        return openModule(new MmkvModuleInfo(moduleName, multiProcess), null);
    }

    @Deprecated
    public static MmkvSharedPreferences open(String moduleName) {
        return openModule(new MmkvModuleInfo(moduleName, false), null);
    }

    @Deprecated
    public static MmkvSharedPreferences openFromSource(ConfigType source,  String subName, boolean multiProcess) {
        return openModule(new MmkvModuleInfo(source.getBusinessId(), combineKey(source.getBusinessId(), subName), multiProcess), null);
    }

    @Deprecated
    public static MmkvSharedPreferences openFromSourceLazy(ConfigType source,  String subName, boolean multiProcess, boolean lazy) {
        return openModuleInternal(new MmkvModuleInfo(source.getBusinessId(), combineKey(source.getBusinessId(), subName), multiProcess), null, lazy);
    }

    private static MmkvSharedPreferences openModule(MmkvModuleInfo moduleInfo, String subName) {
        return openModuleInternal(moduleInfo, subName, false);
    }

    /**
     * Returns in order of the checks: NoopPrefs for an empty module name, a deferred proxy when
     * there is no context, SharedPreferences when the SDK is below Jelly Bean or the loader
     * disallows init, MmkvPrefs when MMKV opens, and SharedPreferences otherwise.
     */
    static MmkvSharedPreferences openModuleInternal(MmkvModuleInfo moduleInfo, String subName, boolean lazy) {
        if (!PreConditions.checkNotEmpty(moduleInfo.getModuleName(), "MMKV module is empty")) {
            if (errorListener != null) {
                errorListener.onError(moduleInfo, new Throwable(), 500, null);
            }
            return new NoopPrefs();
        }
        final MmkvLibLoader loader = libLoader;
        if (!PreConditions.checkNotNull(appContext, "MMKV init fail due to context null")) {
            if (errorListener != null) {
                errorListener.onError(moduleInfo, new Throwable(), 501, null);
            }
            //context 为空时返回延迟代理
            return new SafeDelegatingPreferences(moduleInfo, subName, lazy);
        }

        PreConditions.checkNotNull(appContext, "You should init MMKV first before use");
        // A null loader counts as permission to initialize MMKV.
        boolean libEnabled = loader == null || loader.isInitAllowed();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || !libEnabled) {
            return openSharedPrefs(moduleInfo);
        }
        long time = 0, time1 = 0;
        MMKV mmkv = null;
        // Each call can spend the remaining tries out of three; when none succeed, mmkv stays null
        // and the SharedPreferences fallback below is used.
        boolean success = ensureInitialized(appContext);
        if (success) {
            beforeAccess(moduleInfo);
            // measure mmkv opening time
            time = SystemClock.elapsedRealtime();
            // A throw here is reported and leaves mmkv null, which leads to the SharedPreferences
            // fallback and skips the stats report.
            try {
                mmkv = MMKV.mmkvWithID(
                        moduleInfo.getModuleName(),
                        moduleInfo.isMultiProcess() ? MMKV.MULTI_PROCESS_MODE : MMKV.SINGLE_PROCESS_MODE,
                        moduleInfo.getCryptKey(),
                        TextUtils.isEmpty(subName) ? null : subName,
                        lazy);
            } catch (Throwable e) {
                if (errorListener != null) {
                    errorListener.onError(moduleInfo, e, 110, null);
                }
            }
            // The difference from time is the open duration in milliseconds; afterAccess runs even
            // when the open threw.
            time1 = SystemClock.elapsedRealtime();
            afterAccess(moduleInfo);
        }
        if (mmkv != null) {
            MmkvPrefs mmkvPrefs = new MmkvPrefs(mmkv, moduleInfo);
            if (statsListener != null) {
                // Reported only when the open returned an instance.
                statsListener.onStats(moduleInfo, 61, time1 - time, null);
            }
            mmkvPrefs.setWriteObserver(changeListener);
            mmkvPrefs.setErrorListener(errorListener);
            mmkvPrefs.setPerformanceListener(statsListener);
            // 剩余空间低于 10MB 时只上报一次，并停用该实例
            long freeSize = getFreeSpace();
            // A failed free-space read (-1) returns the store enabled with no size check.
            if (freeSize == -1) { return mmkvPrefs; }
            // Every store opened below the threshold is disabled, even though only the first one
            // is reported.
            if (freeSize < freeSpaceThreshold) {
                if (!lowSpaceWarned) {
                    if (errorListener != null) {
                        Map<String, String> params = new HashMap<>();
                        SafeCollections.put(
                                params,
                                "mmkv_total_size",
                                mmkvPrefs.totalSize() + "");
                        SafeCollections.put(
                                params,
                                "available_size",
                                freeSize + "");
                        errorListener.onError(moduleInfo, null, 340, params);
                    }
                    Logger2.error("MMKVCompat", "moduleInfo: " + moduleInfo.toString() + " low freeSize: " + freeSize);
                    lowSpaceWarned = true;
                }
                mmkvPrefs.setEnabled(false);
            }
            return mmkvPrefs;
        }
        return openSharedPrefs(moduleInfo);
    }

    /**
     * Any exception from getSharedPreferences is logged and reported, and a NoopPrefs is returned
     * instead.
     */
    private static MmkvSharedPreferences openSharedPrefs(MmkvModuleInfo moduleInfo) {
        try {
            return new SharedPreferenceProxy(
                    appContext.getSharedPreferences(moduleInfo.getModuleName(), Context.MODE_PRIVATE), moduleInfo);
        } catch (Exception e) {
            Logger2.error("MMKVCompat", "module info: " + moduleInfo.toString() + " create sp fail: " + SafeCollections.getMessage(e));
            if (errorListener != null) {
                errorListener.onError(moduleInfo, null, 300, null);
            }
            return new NoopPrefs();
        }
    }

    /**
     * Caches the StatFs result. The first call in a new minute still returns the cached value but
     * clears the flag, so the call after it re-reads the disk. For example, 2,000 available blocks
     * of 4,096 bytes give 8,192,000 bytes. Any throw returns -1.
     */
    public static long getFreeSpace() {
        long size = -1;
        try {
            GregorianCalendar calendar = new GregorianCalendar();
            int currentMinute = calendar.get(GregorianCalendar.MINUTE);
            if (cachedFreeSpace != -1 && freeSpaceCached) {
                if (lastCheckMinute != currentMinute) {
                    freeSpaceCached = false;
                }
                lastCheckMinute = currentMinute;
                return cachedFreeSpace;
            }
            StatFs statfs = new StatFs(Environment.getDataDirectory().getPath());
            long blockSize = statfs.getBlockSize();
            long blocks = statfs.getAvailableBlocks();
            cachedFreeSpace = blocks * blockSize;
            freeSpaceCached = true;
            size = cachedFreeSpace;
        } catch (Throwable e) {
        }
        return size;
    }

    /**
     * The loop stops on success or once initAttempts reaches 3.
     */
    private static boolean ensureInitialized(final Context context) {
        while (!initialized && initAttempts < 3) {
            initMmkv(context);
            initAttempts++;
        }
        return initialized;
    }

    /**
     * Double-checked under the class lock so concurrent callers initialize MMKV only once. Stores
     * go under the app files directory in an mmkv subfolder.
     */
    private static void initMmkv(final Context context) {
        if (!initialized) {
            synchronized (MmkvFactory.class) {
                if (!initialized) {
                    try {
                        MMKV.initialize(
                                context.getFilesDir().getAbsolutePath() + "/mmkv",
                                new MMKV.LibLoader() {
                                    @Override
                                    public void loadLibrary(String libName) {
                                        // Reads the loader field when the library is loaded, not
                                        // when initMmkv was called; it always requests "mmkv", and
                                        // does nothing when no loader is set.
                                        MmkvLibLoader loader = MmkvFactory.libLoader;
                                        if (loader != null) {
                                            loader.loadLibrary("mmkv");
                                        }
                                    }
                                }
                        );
                        // Reached only when initialize returns normally; a throw is reported and
                        // leaves the flag false for the next attempt.
                        initialized = true;
                    } catch (Throwable e) {
                        if (errorListener != null) {
                            errorListener.onError(new MmkvModuleInfo("init", false), e, 100, null);
                        }
                    }
                }
            }
        }
    }

    private static void beforeAccess(MmkvModuleInfo moduleInfo) {
        if (accessListener != null) {
            accessListener.onBeforeOpen(moduleInfo);
        }
    }

    private static void afterAccess(MmkvModuleInfo moduleInfo) {
        if (accessListener != null) {
            accessListener.onAfterOpen(moduleInfo);
        }
    }

    /**
     * Joins with an underscore, so biz and cart give biz_cart; a null part appears as the text
     * null through string concatenation.
     */
    public static String combineKey(String groupName, String userName) {
        return groupName + "_" + userName;
    }

    public static MmkvErrorListener defaultErrorListener() {
        return null;
    }

    public static MmkvAccessListener defaultAccessListener() {
        return null;
    }
}
