package meco.core;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.android.a.a.a.a_2;
import com.android.meco.base.config.ConfigDelegate;
import com.android.meco.base.provider.ApiProvider;
import com.android.meco.base.provider.MecoFactory;
import com.android.meco.base.utils.ProcessUtils;

import java.io.File;
import java.util.Map;

import garnolix.config.WebViewAllowlist;
import garnolix.config.WebViewBlocklist;
import meco.core.component.DirMecoComponent;
import meco.core.component.MecoComponent;
import meco.logger.MLog;
import meco.statistic.idkey.impl.DowngradeReport;

/**
 * The kernel's state in this process: the host services WebViewBridge hands over, the installed
 * kernel component and whether its native library loaded. The kernel is a downloaded native
 * component; where none is installed or it can't load, isCoreLoaded() stays false and the layer
 * runs on the system WebView.
 */
public class MecoCoreManager {
    private static final String TAG = "Meco.MecoCoreManager";
    private static final String CORE_SO_NAME = "libwebviewchromiummeco.so";
    private static final MecoCoreManager INSTANCE = new MecoCoreManager();

    private volatile Context context;
    private volatile MecoFactory factory;
    private volatile ConfigDelegate config;
    private volatile MecoDependencies dependencies;
    private volatile ComponentProvider coreInitParams;
    private volatile boolean coreLoaded;
    private volatile String coreVersion = "";
    private volatile MecoComponent component;
    private TaskManager taskManager;
    private MecoCoreHelper helper;

    public static MecoCoreManager getInstance() {
        return INSTANCE;
    }

    /**
     * The kernel layer supports Lollipop and later.
     */
    public static boolean isEnabled(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Kernel render processes are the app's sandboxed or privileged child processes.
     */
    public static boolean isRenderProcess(Context context) {
        String processName = ProcessUtils.getCurrentProcessName(context);
        return processName != null
                && (processName.contains(":sandboxed_process") || processName.contains(":privileged_process"));
    }

    /**
     * Host services for the kernel, handed over by WebViewBridge.init.
     */
    public void setHostServices(Context context, MecoFactory factory, ApiProvider apiProvider, ConfigDelegate config) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.factory = factory;
        this.dependencies = new MecoDependencies(apiProvider);
        this.config = config;
    }

    public void setCoreInitParams(ComponentProvider params) {
        this.coreInitParams = params;
    }

    /**
     * Loads the installed kernel component: its directory comes from the factory; it must pass
     * the component checks (config, versions, checksums, signature), and the kernel counts as
     * loaded once its native library loads. Otherwise the core stays unloaded.
     */
    public synchronized void initCore(Context context, ComponentProvider params) {
        if (this.context == null) {
            this.context = context;
        }
        if (params != null) {
            coreInitParams = params;
        }
        if (coreLoaded) {
            return;
        }
        File dir = null;
        try {
            dir = getComponentDir();
        } catch (Throwable t) {
            MLog.e(TAG, "initCore: component lookup failed", t);
        }
        if (dir == null || !dir.isDirectory()) {
            MLog.w(TAG, "initCore: no kernel component installed, dir %s", dir);
            DowngradeReport.compNotExist();
            return;
        }
        MecoComponent candidate = new DirMecoComponent(dir.getAbsolutePath());
        if (!candidate.isAvailableQuick()) {
            MLog.w(TAG, "initCore: kernel component %s not available", dir);
            DowngradeReport.compInvalid();
            return;
        }
        try {
            System.load(new File(candidate.getJniLibsPath(), CORE_SO_NAME).getAbsolutePath());
            component = candidate;
            coreVersion = candidate.getVersion();
            coreLoaded = true;
            MLog.i(TAG, "initCore: kernel loaded, version %s", coreVersion);
        } catch (Throwable t) {
            MLog.e(TAG, "initCore: kernel library failed to load", t);
            DowngradeReport.compInvalid();
            ComponentProvider provider = params != null ? params : coreInitParams;
            if (provider != null) {
                provider.onKernelException(t);
            }
        }
    }

    /**
     * The loaded kernel component, or null while none is loaded.
     */
    public MecoComponent getComponent() {
        return component;
    }

    /**
     * Kernel versions the allow list admits and the block list doesn't name.
     */
    public VersionFilter getVersionFilter() {
        return new VersionFilter();
    }

    public static class VersionFilter {

        public boolean isVersionAccepted(String version) {
            return WebViewAllowlist.getInstance().isAllowed(version) && !WebViewBlocklist.getInstance().isBlocked(version);
        }
    }

    /**
     * Directory of the installed kernel component, or null when none is installed.
     */
    public File getComponentDir() {
        return factory != null ? factory.getComponentDir() : null;
    }

    public boolean isCoreLoaded() {
        return coreLoaded;
    }

    /**
     * Version of the loaded kernel; empty while none is loaded.
     */
    public String getCoreVersion() {
        return coreVersion;
    }

    /**
     * SDK version of the layer the loaded kernel runs with; -1 while none is loaded.
     */
    public int getMecoSdkVersion() {
        return coreLoaded ? MecoSdkInfo.getMecoSdkVersion() : -1;
    }

    /**
     * Extra data of the loaded component; null while none is loaded.
     */
    public Map<String, String> getCompExtraData() {
        MecoComponent c = component;
        return c != null ? c.getCompExtraData() : null;
    }

    /**
     * Warms up a loaded kernel; a no-op while none is loaded.
     */
    public void preload(boolean isLowEnd) {
        MLog.i(TAG, "preload: isLowEnd %b, coreLoaded %b", isLowEnd, coreLoaded);
    }

    /**
     * A new component was installed: it is picked up by the next process start.
     */
    public void notifyMecoComponentUpdate() {
        MLog.i(TAG, "notifyMecoComponentUpdate: takes effect on next start, current %s", coreVersion);
    }

    public Context getContext() {
        return context;
    }

    public MecoDependencies getDependencies() {
        return dependencies;
    }

    public ConfigDelegate getConfig() {
        return config;
    }

    /**
     * AB switches (a(key, bool)), config strings (a(key, def)), experiment values (b(key, def)) and
     * handled exceptions (a(t)) of the host config.
     */
    public a_2 getAbConfig() {
        final ConfigDelegate delegate = config;
        return new a_2() {
            @Override
            public boolean a(String key, boolean defValue) {
                return delegate != null ? delegate.isMonikaFlowControl(key, defValue) : defValue;
            }

            @Override
            public String a(String key, String defValue) {
                return delegate != null ? delegate.getConfiguration(key, defValue) : defValue;
            }

            @Override
            public String b(String key, String defValue) {
                return delegate != null ? delegate.getMonikaExpValue(key, defValue) : defValue;
            }

            @Override
            public void a(Throwable throwable) {
                if (delegate != null) {
                    delegate.onError(throwable);
                }
            }
        };
    }

    /**
     * Null until WebViewBridge has handed over the context.
     */
    public synchronized MecoCoreHelper getHelper() {
        if (helper == null && context != null) {
            helper = new MecoCoreHelper(context, getTaskManager());
        }
        return helper;
    }

    public synchronized TaskManager getTaskManager() {
        if (taskManager == null) {
            taskManager = new TaskManager();
        }
        return taskManager;
    }

    /**
     * The kernel layer's background thread.
     */
    public static class TaskManager {
        private final Handler scheduler;

        TaskManager() {
            HandlerThread thread = new HandlerThread("Meco-Worker");
            thread.start();
            scheduler = new Handler(thread.getLooper());
        }

        public Handler getScheduler() {
            return scheduler;
        }
    }
}
