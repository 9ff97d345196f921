package garnolix.webviewbridge;

import android.app.ActivityManager;
import android.content.Context;

import com.android.meco.base.WebViewType;
import com.android.meco.base.config.ConfigDelegate;
import com.android.meco.base.provider.ApiProvider;
import com.android.meco.base.provider.MecoFactory;
import com.android.meco.base.report.Reporter;
import com.android.meco.sdk.init.InitCallback;
import com.android.meco.sdk.init.MecoOptions;

import garnolix.impl.DummyMecoImpl;
import garnolix.impl.MecoBrowserImpl;
import garnolix.impl.MecoInterface;
import garnolix.impl.MecoRenderImpl;
import meco.core.MecoCoreManager;
import meco.logger.ILogger;
import meco.logger.MLog;
import meco.statistic.ReportMgr;
import meco.util.HiddenApiBypassUtil;

/**
 * Entry of the web-view layer: hands the host's logger, reporter and services to the kernel layer
 * and picks the browser-process or render-process implementation. prepare() settles the kernel
 * (Meco when it loads and is allowed, else the system WebView).
 */
public class WebViewBridge {
    private static final String TAG = "Meco.WebViewBridge";
    private static volatile MecoInterface impl = new DummyMecoImpl();
    private static volatile ApiProvider apiProvider;

    public static boolean shouldSkipMeco(Context context) {
        return !MecoCoreManager.isEnabled(context);
    }

    public static void init(Context context, MecoFactory factory, final ApiProvider provider, ILogger logger,
                            Reporter reporter, ConfigDelegate config) {
        MLog.setImpl(logger);
        ReportMgr.getInstance().init(reporter);
        apiProvider = provider;
        MecoCoreManager.getInstance().setHostServices(context, factory, provider, config);
        impl = MecoCoreManager.isRenderProcess(context) ? MecoRenderImpl.getInstance() : MecoBrowserImpl.getInstance();
        if (factory != null) {
            HiddenApiBypassUtil.doHiddenApiBypassIfNeeded(context, config);
        }
        final boolean hasKernel = factory != null;
        impl.init(context, new MecoOptions(null, null, null), new InitCallback() {
            @Override
            public boolean isBizEnabled() {
                return hasKernel && provider.getEnableMeco();
            }

            @Override
            public void onCoreInitStart(WebViewType type) {
                MLog.i(TAG, "onCoreInitStart: %s", type);
            }

            @Override
            public String getChannel() {
                return provider.getExtraInfo();
            }
        }, logger, reporter, config);
        if (!hasKernel) {
            // Meco skipped: no prepare follows, so the system kernel is chosen here.
            WebViewWrapperProvider.setWebViewType(WebViewType.SYSTEM);
            provider.onWebViewTypeSelected(WebViewType.SYSTEM);
        }
        MLog.i(TAG, "init: impl %s, kernel component %b", impl.getClass().getSimpleName(), hasKernel);
    }

    /**
     * Runs the kernel init now and tells the host which kernel was chosen.
     */
    public static void prepare() {
        impl.isCoreInitFinish();
        WebViewType type = WebViewWrapperProvider.getWebViewType();
        MLog.i(TAG, "prepare: webview type %s", type);
        if (apiProvider != null) {
            apiProvider.onWebViewTypeSelected(type);
            apiProvider.onInitialized();
        }
    }

    public static void warmUp() {
        Context context = MecoCoreManager.getInstance().getContext();
        ActivityManager am = context != null ? (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE) : null;
        impl.preload(am != null && am.isLowRamDevice());
    }

    static MecoInterface getImpl() {
        return impl;
    }
}
