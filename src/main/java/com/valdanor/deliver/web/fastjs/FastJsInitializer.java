/*
 * Performs the one-time Meco web SDK setup and tracks whether it finished, running either as a
 * startup thread pool task or synchronously on the caller's thread. Both entry points lead into a
 * synchronized doInit guarded by an AtomicBoolean, so the setup runs at most once. initMecoSdk
 * sets the ready flag only after MecoWebInitializer.init returns, then reports completion.
 * refreshHook later checks that flag, along with its own switches, before asking NovaAdaptor to
 * refresh for the active web core.
 */
package com.valdanor.deliver.web.fastjs;

import android.app.Activity;
import android.app.PddActivityThread;
import android.content.Context;
import android.os.SystemClock;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.android.meco.base.WebViewType;
import com.valdanor.basiccomponent.nova_adaptor.NovaAdaptor;
import com.valdanor.core.log.Logger;
import com.valdanor.deliver.web.tracking.WebCoreReporter;
import com.valdanor.foundation.basekit.utils.AbUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import meco.web.MecoConfig;
import meco.web.MecoWebInitializer;
import garnolix.webviewbridge.MecoCoreUtil;

public class FastJsInitializer {
    public static PatchInvoker efixTag;

    /**
     * Set before any init work, so a doInit that throws part way is never retried.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * True only after doInitMecoSdk has returned; read by isMecoReady and by the reporters.
     */
    private static final AtomicBoolean mecoReady = new AtomicBoolean(false);
    private static volatile boolean hookRefreshed = false;

    /**
     * Public switch that refreshHook requires to be true; nothing in this class sets it.
     */
    public static volatile boolean hookEnabled = false;

    public static boolean isMecoReady() {
        PatchResult patchResult = PatchProxy.proxyNoArgs(null, efixTag, true, 2526);
        if (patchResult.isSupported) {
            return (Boolean) patchResult.result;
        }
        return mecoReady.get();
    }

    public static void onAppStart(final Context context) {
        if (PatchProxy.proxy(new Object[]{context}, null, efixTag, true, 2528).isSupported) {
            return;
        }

        Logger.i("Uno.FastJs", "onAppStart");
        // Runs doInit asynchronously; a concurrent ensureInit blocks on the class lock until this
        // finishes, then sees initialized and returns.
        ThreadPool.getInstance().computeTask(ThreadBiz.Startup, "FastJs#onAppStart", new Runnable() {
            public PatchInvoker efixTag;

            @Override
            public void run() {
                if (PatchProxy.proxyNoArgs(this, efixTag, false, 2518).isSupported) {
                    return;
                }
                FastJsInitializer.doInit(context);
            }
        });
    }

    public static void ensureInit(final Context context) {
        if (PatchProxy.proxy(new Object[]{context}, null, efixTag, true, 2529).isSupported) {
            return;
        }

        Logger.i("Uno.FastJs", "ensureInit");
        // Runs the whole setup on the calling thread if the pool task has not already done it.
        doInit(context);
    }

    /**
     * Synchronized on the class, so the check-then-set on initialized cannot race between the pool
     * task and ensureInit.
     */
    private synchronized static void doInit(Context context) {
        if (PatchProxy.proxy(new Object[]{context}, null, efixTag, true, 2532).isSupported) {
            return;
        }

        if (initialized.get()) {
            return;
        }
        initialized.set(true);

        Logger.i("Uno.FastJs", "doInit: begin");

        if (context == null || context instanceof Activity) {
            PddActivityThread.getApplication();
        }

        initMecoSdk();
    }

    private static void initMecoSdk() {
        if (PatchProxy.proxyNoArgs(null, efixTag, true, 2543).isSupported) {
            return;
        }
        Logger.i("Uno.FastJs", "initMecoSDK, begin");
        long startTs = SystemClock.elapsedRealtime();
        doInitMecoSdk();
        // Must stay after doInitMecoSdk and before reportInitFinished, which only reports when
        // isMecoReady is true.
        mecoReady.set(true);
        WebCoreReporter.reportInitFinished();
        Logger.i("Uno.FastJs", "initMecoSDK, cost: " + (SystemClock.elapsedRealtime() - startTs));
    }

    private static void doInitMecoSdk() {
        if (PatchProxy.proxyNoArgs(null, efixTag, true, 2544).isSupported) {
            return;
        }
        Logger.i("Uno.FastJs", "doInitMecoSDK, begin MecoSDK init");
        HashMap<String, String> mecoExtras = new HashMap<>();
        MecoConfig mecoConfig = new MecoConfig.Builder()
                .setExtras(mecoExtras)
                .setFlatConfig(new MecoConfig.IndexResolver() {
                    @Override
                    public int resolveIndex(int native_index) {
                        // Returns the same value for every native index it is given.
                        return 92039;
                    }
                })
                .build();
        // Initializes with the application obtained from PddActivityThread, not with the context
        // passed to doInit.
        MecoWebInitializer.init(PddActivityThread.getApplication(), mecoConfig);
    }

    public static void refreshHook() {
        if (PatchProxy.proxyNoArgs(null, efixTag, true, 2545).isSupported) {
            return;
        }
        // The checks run in sequence, and any one that fails returns without setting
        // hookRefreshed, so a later call can still succeed once the switches and the SDK are
        // ready.
        if (hookRefreshed) {
            return;
        }

        if (!hookEnabled) {
            return;
        }

        if (!AbUtils.isNovaAdapterInitEnabled()) {
            return;
        }

        if (!isMecoReady()) {
            return;
        }
        // Set before the refresh attempt, so an exception caught below still prevents any retry.
        hookRefreshed = true;

        try {
            Logger.i("Uno.FastJs", "refreshHook");
            // The adaptor type string and the so name both follow the active core: Meco when
            // MecoCoreUtil says so, otherwise the system WebView.
            if (MecoCoreUtil.isMecoCore()) {
                String mecoSoName = MecoWebInitializer.getSoName(WebViewType.MECO);
                Logger.i("Uno.FastJs", "mecoSoName: " + mecoSoName);
                NovaAdaptor.refreshHook("type_meco_nova", mecoSoName);
            } else {
                String sysSoName = MecoWebInitializer.getSoName(WebViewType.SYSTEM);
                Logger.i("Uno.FastJs", "sysSoName: " + sysSoName);
                NovaAdaptor.refreshHook("type_system_nova", sysSoName);
            }
        } catch (Exception e) {
            Logger.e("Uno.FastJs", "refreshNovaAdapter: " + SafeCollections.getMessage(e));
        }
    }
}
