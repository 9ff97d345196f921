/*
 * Sets up the native hook layer once. init checks its parameters, initializes ByteHook, loads the
 * native libraries through the given delegate, configures native logging and the so path, applies
 * the default configs, turns every switch on and starts the hook. Parameter updates are ignored
 * until init has succeeded. Hook refreshes for the three accepted types run on an IO thread. A
 * static initializer installs a default delegate that loads libraries with SoLoaderUtil and
 * discards reports.
 */
package com.valdanor.basiccomponent.nova_adaptor;

import android.content.Context;
import android.util.Log;

import com.bytedance.android.bytehook.ByteHook;
import com.valdanor.basiccomponent.nova_adaptor.base.NovaAdaptorConfigManager;
import com.valdanor.basiccomponent.nova_adaptor.base.NovaAdaptorConfigStruct;
import com.valdanor.basiccomponent.nova_adaptor.jni.NovaNativeBridge;
import com.valdanor.core.log.Logger;
import com.valdanor.foundation.basekit.utils.SoLoaderUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;

public class NovaAdaptor {

    /**
     * Captured when the class is initialized and logged by init as the start timestamp.
     */
    private static final long startTimeMs = System.currentTimeMillis();

    /**
     * Gates the two update methods and blocks a second init.
     */
    private static boolean initialized;

    /**
     * Set by the static initializer to the default delegate; init replaces loaderDelegate but
     * never this field.
     */
    public static NovaAdaptorDelegate delegate;

    private static NovaAdaptorDelegate loaderDelegate;

    /**
     * Returns 0 on success, -2 if already initialized, -3 for missing parameters, -5 for a
     * non-zero ByteHook result and -6 when library loading fails. Every failure returns before
     * initialized is set, so init can be called again.
     */
    public static synchronized int init(Context context, NovaAdaptorDelegate loaderDelegate, String titanSoPath) {
        if (initialized) {
            Logger.w("NovaAdaptor", "has init");
            return -2;
        }

        if (context == null || loaderDelegate == null || titanSoPath == null || titanSoPath.isEmpty()) {
            Logger.e("NovaAdaptor", "params error");
            return -3;
        }

        // Any non-zero result aborts with -5 before a library is loaded.
        int ret = ByteHook.a();
        if (ret != 0) {
            Logger.e("NovaAdaptor", "ByteHook init ret:%d, maybe so not ready", ret);
            return -5;
        }
        boolean loadedNow = NovaSoManager.loadLibraries(context, loaderDelegate);

        if (!loadedNow) {
            Logger.e("NovaAdaptor", "loadLibrary fail");
            return -6;
        }

        // Stored only after a successful load, so getLoaderDelegate returns the default until
        // then.
        NovaAdaptor.loaderDelegate = loaderDelegate;

        Logger.i("NovaAdaptor", "Init..., novaStartTs:%d, titanSoPath:%s", startTimeMs, titanSoPath);

        // The native log level depends on whether BuildConfig.DEBUG is true.
        NovaNativeBridge.registerNativeXlog(DebugChecker.isDebug(context) ? 0 : 2);
        NovaNativeBridge.setTitanSoPath(titanSoPath);

        // Set before the default configs and hook start, so if a later step throws, init still
        // refuses to run again.
        initialized = true;

        NovaAdaptorConfigManager.getInstance().initDefaultConfigs();

        enableAllHooks();

        NovaNativeBridge.startHook();

        return 0;
    }

    /**
     * Null or empty configs and any other type are dropped. This method does not check
     * initialized, and the native refresh runs later on an IO thread rather than in the caller.
     */
    public static synchronized void refreshHook(final String type, final String config) {
        if (config == null || config.isEmpty()) {
            return;
        }
        if ("type_meco_nova".equals(type)
                || "type_x5_nova".equals(type)
                || "type_system_nova".equals(type)) {
            ThreadPool.getInstance().ioTask(ThreadBiz.Network, "NovaAdaptor#RefreshHook", () -> applyHookConfig(type, config));
        }
    }

    private static void applyHookConfig(String type, String config) {
        NovaNativeBridge.refreshHook(type, config);
    }

    /**
     * Turns all five native switches on; init calls this before startHook.
     */
    private static void enableAllHooks() {
        NovaNativeBridge.updateNovaSwitch(true);
        NovaNativeBridge.updateNovaHttpdnsSwitch(true);
        NovaNativeBridge.updateNovaIPv6Switch(true);
        NovaNativeBridge.updateRefreshHookSwitch(true);
        NovaNativeBridge.updateHookSysWebviewSwitch(true);
    }

    /**
     * Before init or with a null config, this only logs a warning and returns.
     */
    public static void updateParamConfig(NovaAdaptorConfigStruct.NovaParamConfig paramConfig) {
        if (!initialized) {
            Logger.w("NovaAdaptor", "UpdateNovaParamConfig not init");
            return;
        }
        if (paramConfig == null) {
            Logger.e("NovaAdaptor", "UpdateNovaParamConfig config is null");
            return;
        }
        NovaNativeBridge.updateNovaParamConfig(paramConfig);
    }

    /**
     * Same guards as updateParamConfig, but a null config is logged as a warning.
     */
    public static void updateBaseConfig(NovaAdaptorConfigStruct.NovaAdaptorBaseConfig baseConfig) {
        if (!initialized) {
            Logger.w("NovaAdaptor", "UpdateNovaAdaptorBaseConfig not init");
            return;
        }
        if (baseConfig == null) {
            Logger.w("NovaAdaptor", "UpdateNovaAdaptorBaseConfig config is null");
            return;
        }
        NovaNativeBridge.updateNovaAdaptorBaseConfig(baseConfig);
    }

    public static NovaAdaptorDelegate getLoaderDelegate() {
        return loaderDelegate;
    }

    static {
        // Default delegate: it loads libraries through SoLoaderUtil, returns false on any
        // throwable, and both report methods do nothing.
        delegate = loaderDelegate = new NovaAdaptorDelegate() {
            @Override
            public boolean loadLibrary(Context context, String libName) {
                Logger.i("NovaAdaptor", "load %s use default", libName);
                try {
                    SoLoaderUtil.loadSo(libName);
                    return true;
                } catch (Throwable e) {
                    Logger.e("NovaAdaptor", "load e:%s", Log.getStackTraceString(e));
                    return false;
                }
            }

            @Override
            public void reportWithTag(int type, String messageTag, HashMap<String, String> info, HashMap<String, String> stringInfo, HashMap<String, Long> numInfo) {

            }

            @Override
            public void reportStats(int destType, HashMap<String, String> info, HashMap<String, String> stringInfo, HashMap<String, Long> numInfo) {

            }
        };
    }
}
