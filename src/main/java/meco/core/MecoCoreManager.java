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
import java.util.HashMap;
import java.util.Map;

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
    private static final String SDK_VERSION_KEY = "sdk_version";
    private static final MecoCoreManager INSTANCE = new MecoCoreManager();

    private volatile Context context;
    private volatile MecoFactory factory;
    private volatile ConfigDelegate config;
    private volatile MecoDependencies dependencies;
    private volatile ComponentProvider coreInitParams;
    private volatile boolean coreLoaded;
    private volatile String coreVersion = "";
    private final Map<String, String> compExtraData = new HashMap<>();
    private TaskManager taskManager;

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
     * Loads the installed kernel component: its directory comes from the factory, and the kernel
     * counts as loaded once its native library loads. A missing component or library leaves the
     * core unloaded.
     */
    public synchronized void initCore(Context context, ComponentProvider params) {
        if (this.context == null) {
            this.context = context;
        }
        coreInitParams = params;
        if (coreLoaded) {
            return;
        }
        File dir = null;
        try {
            dir = getComponentDir();
        } catch (Throwable t) {
            MLog.e(TAG, "initCore: component lookup failed", t);
        }
        File so = dir != null && !new File(dir, "poison").exists() ? findCoreLibrary(dir) : null;
        if (so == null) {
            MLog.w(TAG, "initCore: no kernel component installed, dir %s", dir);
            DowngradeReport.compNotExist();
            return;
        }
        try {
            System.load(so.getAbsolutePath());
            coreVersion = dir.getName();
            compExtraData.put("comp_dir", dir.getAbsolutePath());
            coreLoaded = true;
            MLog.i(TAG, "initCore: kernel loaded, version %s", coreVersion);
        } catch (Throwable t) {
            MLog.e(TAG, "initCore: kernel library failed to load", t);
            DowngradeReport.compInvalid();
            if (params != null) {
                params.onKernelException(t);
            }
        }
    }

    private static File findCoreLibrary(File dir) {
        File[] candidates = {new File(dir, CORE_SO_NAME), new File(new File(dir, "lib"), CORE_SO_NAME)};
        for (File f : candidates) {
            if (f.isFile()) {
                return f;
            }
        }
        return null;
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
     * SDK version of the loaded kernel, read from the component's extra data; -1 while none is
     * loaded.
     */
    public int getMecoSdkVersion() {
        if (!coreLoaded) {
            return -1;
        }
        try {
            return Integer.parseInt(compExtraData.get(SDK_VERSION_KEY));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public Map<String, String> getCompExtraData() {
        return new HashMap<>(compExtraData);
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
     * AB switches (a(key, bool)), config strings (b(key, def)) and handled exceptions (a(t)) of
     * the host config.
     */
    public a_2 getAbConfig() {
        final ConfigDelegate delegate = config;
        return new a_2() {
            @Override
            public boolean a(String key, boolean defValue) {
                return delegate != null ? delegate.isMonikaFlowControl(key, defValue) : defValue;
            }

            @Override
            public String b(String key, String defValue) {
                return delegate != null ? delegate.getConfiguration(key, defValue) : defValue;
            }

            @Override
            public void a(Throwable throwable) {
                if (delegate != null) {
                    delegate.onError(throwable);
                }
            }
        };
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
