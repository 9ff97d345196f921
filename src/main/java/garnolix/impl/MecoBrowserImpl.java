/*
 * Runs the SDK in the browser process as a lazily initialized singleton: init only records the
 * host's arguments and installs a MecoShellProvider, while the real setup runs on the first public
 * query through ensureInternalInit. That setup wires reporting, the allow and block lists and the
 * component holder into MecoCoreManager. It then loads the Meco core only when the host callback,
 * the allowlist and the hidden-API check all agree, and otherwise records the system WebView type.
 * Queries answer through MecoCoreManager and WebViewWrapperProvider once setup has run, and the
 * shell provider routes version and crash data back into these same methods.
 */
package garnolix.impl;

import android.content.Context;

import com.android.meco.base.WebViewType;
import com.android.meco.base.config.ConfigDelegate;
import com.android.meco.sdk.init.InitCallback;
import com.android.meco.sdk.init.MecoOptions;
import com.android.meco.base.report.Reporter;
import com.android.meco.base.util.ReflectUtil;
import com.android.base.common.util.Stopwatch;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import meco.core.ComponentProvider;
import meco.core.MecoCoreManager;
import meco.core.crash.CrashInfo;
import meco.core.crash.VersionComparator;
import meco.core.fs.ComponentPaths;
import meco.logger.ILogger;
import meco.logger.MLog;
import meco.logger.MecoShell;
import meco.logger.MecoShellProvider;
import meco.statistic.ReportMgr;
import meco.statistic.idkey.impl.MecoInitReport;
import meco.statistic.kv.info.MecoCoverInfo;
import meco.statistic.kv.info.time.MecoInitTimecostInfo;
import meco.util.HiddenApiBypassUtil;
import meco.webkit.WebView;
import meco.webkit.WebViewFactory;

import garnolix.config.WebViewAllowlist;
import garnolix.config.WebViewBlocklist;
import garnolix.stats.MecoCrashStats;
import garnolix.stats.MecoTracker;
import garnolix.webkit.WebSettings;
import garnolix.webviewbridge.MecoComponentHolder;
import garnolix.webviewbridge.WebViewWrapperProvider;

public class MecoBrowserImpl implements MecoInterface {

    /**
     * Set to true at the end of internalInit whichever core was chosen; ensureInternalInit reads
     * it to skip repeated setup.
     */
    private volatile boolean initialized;
    private volatile Context context;
    /**
     * Non-null once init has accepted its arguments; it both guards against a second init and is
     * the precondition internalInit checks.
     */
    private volatile InitParams initParams;
    /**
     * Non-null only while init is running; internalInit waits on it when present before reading
     * initParams.
     */
    private volatile CountDownLatch initLatch;

    /**
     * The holder class creates the single instance on this first call, relying on Java class
     * initialization so concurrent first calls still get one instance.
     */
    public static MecoBrowserImpl getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private MecoBrowserImpl() {
    }

    /**
     * Stores the arguments and installs the shell provider but loads no core; that work waits for
     * the first call that reaches ensureInternalInit, which shares this instance lock.
     */
    @Override
    public synchronized void init(Context context, MecoOptions options, InitCallback callback, ILogger logger,
                                   Reporter reporter, ConfigDelegate config) {
        // Returning here leaves initParams null, so in a render process every later query in this
        // class reports failed setup.
        if(MecoCoreManager.isRenderProcess(context)){
            MLog.i("Meco.MecoBrowserProcess",
                    "init: call this method on Meco Render-Process will do nothing, you can use Meco.isRenderProcess(Context) to check Render-Process");
            return;
        }
        // A second call is ignored entirely, including its new callback and options; the first
        // arguments stay in force.
        if (initParams != null) {
            MLog.w("Meco.MecoBrowserProcess", "init: exception, don't call Meco.init() more than once");
            return;
        }
        // The latch is created before any state is set and released in the finally block even if
        // setup throws, so a waiter in internalInit cannot block forever.
        initLatch = new CountDownLatch(1);
        try {
            this.context = context;
            initParams = new InitParams(context, options, callback, logger, reporter, config);
            // Each provider method forwards to this instance, so asking the shell for version,
            // extra data or crash data can trigger the lazy setup in ensureInternalInit.
            MecoShell.getInstance().setMecoShellProvider(new MecoShellProvider() {
                @Override
                public String getMecoUserAgent() {
                    return WebSettings.getDefaultUserAgent(context);
                }

                @Override
                public Map<String, String> getCompExtraData() {
                    return MecoBrowserImpl.this.getCompExtraData();

                }

                @Override
                public String getCrashInfo() {
                    return MecoBrowserImpl.this.getCrashInfo(context);

                }

                @Override
                public String getMecoCoreVersion() {
                    return MecoBrowserImpl.this.getMecoCoreVersion();
                }

                @Override
                public int getMecoSDKVersion() {
                    return MecoBrowserImpl.this.getMecoSdkVersion();
                }

                @Override
                public String getChromiumVersion() {
                    // Without a loaded provider the Chromium version is reported as all zeros
                    // instead of null.
                    if (WebViewFactory.getProvider() == null) {
                        return "0.0.0.0";
                    } else {
                        return WebViewFactory.getProvider().getChromiumVersion();
                    }
                }

                @SuppressWarnings("unchecked")
                @Override
                public Map<String, Long> getPageCpuTimeMap() {
                    // The delegate class lives in the core's own class loader, so it is looked up
                    // by name and its static method is invoked reflectively with a null target and
                    // no arguments; any exception, or a result that is not a Map, yields null.
                    try {
                        // Meco core ClassLoader
                        ClassLoader mecoClassLoader = WebViewFactory.getProviderClassLoader();

                        // Use reflection to access MecoCoreDelegate in Meco core
                        Class<?> delegateClass = Class.forName("com.android.meco.chromium.delegate.MecoCoreDelegate", true, mecoClassLoader);
                        Object result = ReflectUtil.invokeMethod(null, delegateClass, "getPageCpuTimeMap", new Class<?>[0], new Object[0]);
                        if (result instanceof Map) {
                            return (Map<String, Long>) result;
                        }
                    } catch (Exception e) {
                        MLog.w("Meco.MecoBrowserProcess", "getPageCpuTimeMap: ", e);
                    }
                    return null;
                }
            });
        } finally {
            initLatch.countDown();
            // Clearing the field after countDown lets later internalInit calls skip the wait.
            initLatch = null;
        }
    }

    /**
     * Every public query passes through here; once initialized is true it returns at once,
     * otherwise it runs internalInit under the lock and reports whether setup reached its end.
     */
    private synchronized boolean ensureInternalInit() {
        if (initialized) {
            return true;
        } else {
            internalInit();
            // after init, the initialized would be true if everything run smoothly
            return initialized;
        }
    }

    private void internalInit() {
        // wait init in other thread
        CountDownLatch latch = initLatch;
        if (latch != null) {
            MLog.i("Meco.MecoBrowserProcess", "internalInit: wait for init countdown");
            try {
                // An interrupt is only logged; the method then goes on to check initParams as if
                // the wait had finished.
                latch.await();
            } catch (InterruptedException e) {
                MLog.e("Meco.MecoBrowserProcess", "ensureInternalInit: ", e);
            }
        }
        // Without a prior init there is nothing to set up; initialized stays false, so the next
        // query tries again.
        if (initParams == null) {
            MLog.w("Meco.MecoBrowserProcess", "ensureInternalInit: Call Meco.init() first, ", new Exception());
            initialized = false;
            return;
        }
        MLog.i("Meco.MecoBrowserProcess", "internalInit: begin sdk init");
        Stopwatch stopwatch = Stopwatch.start();
        InitCallback callback = initParams.callback;
        ConfigDelegate config = initParams.config;
        Reporter reporter = initParams.reporter;
        // This local shadows the field of the same name, which is why the field is reached through
        // this.initParams here; the local holder is what MecoCoreManager and initMecoCore receive
        // below.
        MecoComponentHolder initParams = new MecoComponentHolder(this.initParams.options.getConnectionFactory(),
                this.initParams.options.getDeviceInfo(), reporter, this.initParams.options.getKeyValueStorage());
        MecoCoreManager.getInstance().setCoreInitParams(initParams);
        // Reporting and both lists are set up before the core decision, because the allowlist
        // check below and isMecoCoreReady read them.
        ReportMgr.getInstance().init(reporter);
        WebViewAllowlist.getInstance().init(config);
        WebViewBlocklist.getInstance().init(config);
        MLog.i("Meco.MecoBrowserProcess", "internalInit, sdk init finish, begin kernel init");
        boolean initMecoSuccess = false;
        boolean bizEnableMeco = callback.isBizEnabled();
        MLog.i("Meco.MecoBrowserProcess", "internalInit, bizEnableMeco: %b", bizEnableMeco);
        // The Meco core is attempted only if the host callback allows it, the allowlist enables it
        // and the hidden-API check succeeds; any refusal leaves initMecoSuccess false.
        if (bizEnableMeco) {
            boolean configMecoEnable = WebViewAllowlist.getInstance().isMecoEnabled();
            MLog.i("Meco.MecoBrowserProcess", "internalInit, configMecoEnable: %b", configMecoEnable);
            if (configMecoEnable && HiddenApiBypassUtil.isHiddenApiBypassSucceed(context, config, true)) {
                initMecoSuccess = initMecoCore(initParams);
                // The delayed cleanup is scheduled whenever a core load was attempted, whether or
                // not it succeeded.
                runAfterInit();
                MLog.i("Meco.MecoBrowserProcess", "internalInit, initMecoSuccess: %b", initMecoSuccess);
            }
        }

        // Every path that did not end with a ready Meco core records the system WebView type.
        if (!initMecoSuccess) {
            checkCoreType(WebViewType.SYSTEM);
        }

        // Set even when Meco was rejected, so a fallback to the system WebView still counts as
        // finished setup and is not retried.
        initialized = true;
        long timecost = stopwatch.elapsedMillis();
        reportInitCost(timecost);
        MLog.i("Meco.MecoBrowserProcess", "internalInit: time cost %d", timecost);
    }

    /**
     * The loaded core version must be on the allowlist and absent from the blocklist.
     */
    private boolean isMecoCoreReady() {
        return WebViewAllowlist.getInstance().isAllowed(MecoCoreManager.getInstance().getCoreVersion()) && !WebViewBlocklist.getInstance().isBlocked(MecoCoreManager.getInstance().getCoreVersion());
    }

    /**
     * Notifies the host and trackers, asks MecoCoreManager to load the core, and counts success
     * only if the core loaded and its version passes isMecoCoreReady; on failure the type is left
     * for internalInit to set to SYSTEM.
     */
    private boolean initMecoCore(ComponentProvider initParams) {
        notifyCoreInitStart(WebViewType.MECO);
        MecoInitReport.trackMecoInitBegin(true, null);
        MecoCoreManager.getInstance().initCore(context, initParams);
        MecoTracker.onCoreInitEnd();
        if (MecoCoreManager.getInstance().isCoreLoaded() && isMecoCoreReady()) {
            MLog.i("Meco.MecoBrowserProcess", "init meco core real success");
            checkCoreType(WebViewType.MECO);
            MecoTracker.onCoreInitSuccess();
            return true;
        } else {
            return false;
        }
    }

    private void notifyCoreInitStart(WebViewType coreType) {
        // Skipped quietly when the host supplied no callback.
        if (this.initParams != null && this.initParams.callback != null) {
            MLog.i("Meco.MecoBrowserProcess", "onCoreInitStart, execute onCoreInitStart");
            this.initParams.callback.onCoreInitStart(coreType);
        }
    }

    @Override
    public void preload(boolean isLowEnd) {
        // If setup fails the preload request is dropped after a warning.
        if(!ensureInternalInit()){
            MLog.w("Meco.MecoBrowserProcess", "preload: ensureInternalInit fail");
            return;
        }
        MecoCoreManager.getInstance().preload(isLowEnd);
    }

    @Override
    public boolean isReady() {
        if (!ensureInternalInit()) {
            MLog.w("Meco.MecoBrowserProcess", "isReady: ensureInternalInit fail");
            return false;
        }
        // Readiness here means the Meco core was selected, not merely that setup finished.
        return isMecoWebView();
    }

    @Override
    public boolean isCoreInitFinish() {
        // True once internalInit has run to its end, whichever core it picked.
        return ensureInternalInit();
    }

    /**
     * Reports the setup duration, then a second record with the fixed type value "0" and the
     * host's channel, which stays empty when there is no callback.
     */
    private void reportInitCost(long timecost) {
        MecoInitTimecostInfo.MecoInitTimecostInfoBuilder.aMecoInitTimecostInfo()
                .withTimecost(timecost).build().asyncReport();
        String channel = "";
        if (initParams != null && initParams.callback != null) {
            channel = initParams.callback.getChannel();
        }
        MecoCoverInfo.MecoCoverInfoBuilder.aMecoCoverInfo().withType("0").withChannel(channel).build().asyncReport();
    }

    /**
     * Returns what WebViewWrapperProvider.setWebViewType reports; internalInit and initMecoCore do
     * not use that result.
     */
    public boolean checkCoreType(WebViewType type) {
        return WebViewWrapperProvider.setWebViewType(type);
    }

    @Override
    public boolean isMecoWebView() {
        if (!ensureInternalInit()) {
            return false;
        }
        // Decided by the type recorded through checkCoreType during setup.
        return WebViewWrapperProvider.getWebViewType() == WebViewType.MECO;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * notify meco component update
     */
    @Override
    public void notifyMecoComponentUpdate() {
        if (!ensureInternalInit()) {
            MLog.w("Meco.MecoBrowserProcess", "notifyMecoComponentUpdate: ensureInternalInit fail");
            return;
        }
        MecoCoreManager.getInstance().notifyMecoComponentUpdate();
    }

    /**
     * query meco core version
     */
    @Override
    public String getMecoCoreVersion() {
        if (!ensureInternalInit()) {
            MLog.w("Meco.MecoBrowserProcess", "getMecoCoreVersion: ensureInternalInit fail");
            return "";
        }
        return MecoCoreManager.getInstance().getCoreVersion();
    }

    /**
     * Answers -1 when setup fails.
     */
    public int getMecoSdkVersion() {
        if (!ensureInternalInit()) {
            MLog.w("Meco.MecoBrowserProcess", "getMecoSDKVersion: ensureInternalInit fail");
            return -1;
        }
        return MecoCoreManager.getInstance().getMecoSdkVersion();
    }

    /**
     * Null when setup fails, so the shell provider also hands on null extra data.
     */
    public Map<String, String> getCompExtraData() {
        if (!ensureInternalInit()) {
            MLog.w("Meco.MecoBrowserProcess", "getCompExtraData: ensureInternalInit fail");
            return null;
        }
        return MecoCoreManager.getInstance().getCompExtraData();
    }

    /**
     * Builds a five-field text block in which fields that do not apply stay empty; any Throwable
     * while gathering is logged and the partial block is still returned. With the system WebView,
     * for example, exception_info, userAgent, urlInfo and gpuInfo are all empty and only
     * processType is set.
     */
    public String getCrashInfo(Context context) {
        String exception_info = "";
        String userAgent = "";
        String gpuInfo = "";
        // Fixed to the browser-process value, since init sets nothing up in a render process.
        String processType = VersionComparator.ProcessType.BROWSER_PROCESS.value;
        String urlInfo = "";
        try {
            // Only this branch puts a message into exception_info; the Meco branch fills all four
            // details from the core.
            if (!ensureInternalInit()) {
                exception_info = "init not completed";
                MLog.w("Meco.MecoBrowserProcess", "getCrashInfo: init not completed");
            } else if (!isMecoWebView()) {
                // not necessary to report system ua when using system webview in meco crash info
                userAgent = "";
                MLog.i("Meco.MecoBrowserProcess", "getCrashInfo, there is no need return system ua in meco crash info");
            } else {
                exception_info = VersionComparator.getExceptionInfo(WebView.getWebViewClassLoader());
                userAgent = WebSettings.getDefaultUserAgent(context);
                urlInfo = MecoCrashStats.getUrlInfo();
                gpuInfo = CrashInfo.getGpuInfo();
            }
        } catch (Throwable throwable) {
            MLog.e("Meco.MecoBrowserProcess", "getCrashInfo: ", throwable);
        }
        String crashInfo = formatCrashInfo(userAgent, exception_info, processType, urlInfo, gpuInfo);
        MLog.i("Meco.MecoBrowserProcess", "getCrashInfo: return %s", crashInfo);
        return crashInfo;
    }

    /**
     * Fields become key=value lines in a fixed order, exception_info first, with no escaping, so a
     * value that holds a newline spans several lines.
     */
    public static String formatCrashInfo(String userAgent, String exception_info, String processType, String urlInfo, String gpuInfo) {
        return String.format("exception_info=%s\nuserAgent=%s\nprocessType=%s\nurlInfo=%s\ngpuInfo=%s", exception_info, userAgent, processType, urlInfo, gpuInfo);
    }

    private void runAfterInit() {
        MLog.i("Meco.MecoBrowserProcess", "runAfterInit: begin");
        // Component path cleanup runs on the core's task scheduler 60,000 ms (one minute) after
        // the attempt, off the setup path.
        MecoCoreManager.getInstance().getTaskManager().getScheduler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ComponentPaths.cleanupAfterInit(MecoBrowserImpl.this.getContext());
            }
        }, 60_000L);
        MLog.i("Meco.MecoBrowserProcess", "runAfterInit: end");
    }

    private static class SingletonHolder {
        static final MecoBrowserImpl INSTANCE = new MecoBrowserImpl();
    }

    /**
     * Holds the init arguments, set once in the constructor; of its fields, only options,
     * callback, reporter and config are read in this class.
     */
    static class InitParams {
        Context context;
        MecoOptions options;
        InitCallback callback;
        ILogger logger;
        Reporter reporter;
        ConfigDelegate config;

        InitParams(Context context, MecoOptions options, InitCallback callback, ILogger logger, Reporter reporter, ConfigDelegate config) {
            this.context = context;
            this.options = options;
            this.callback = callback;
            this.logger = logger;
            this.reporter = reporter;
            this.config = config;
        }
    }
}
