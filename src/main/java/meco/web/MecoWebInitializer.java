/*
 * Starts the WebView bridge for the current process and resolves the native library name of a
 * given WebView type. init decides whether Meco should be set up, sets WebView compatibility for
 * that process, and then always initializes the bridge with the provider, logger, reporter and
 * config delegate from this package. Only when Meco is needed does it obtain a factory, prepare
 * the bridge and schedule a warm-up.
 */
package meco.web;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.android.meco.base.WebViewType;
import com.android.meco.base.provider.MecoFactory;
import com.android.meco.base.utils.ProcessUtils;
import com.android.meco.base.util.ReflectUtil;
import com.valdanor.core.log.Logger2;

import garnolix.compat.WebViewCompat;
import garnolix.webviewbridge.WebViewBridge;

public class MecoWebInitializer {
    /**
     * Holds the reporter built by the most recent init call.
     */
    static private MecoReportImpl reportImpl;

    public static void init(Context context, MecoConfig config) {
        boolean needInit = !WebViewBridge.shouldSkipMeco(context);

        WebViewCompat.setWebViewCompatibility(ProcessUtils.getCurrentProcessName(context), needInit, context);

        // Without Meco, the bridge is initialized with a null factory, and the component manager
        // singleton is not touched.
        final MecoFactory factory = needInit ? MecoComponentManager.getInstance().getFactory() : null;

        reportImpl = new MecoReportImpl(config.getExtras(), config.getFlatConfig());
        WebViewBridge.init(context, factory,
                MecoApiProvider.getInstance(),
                new MecoLoggerImpl(),
                reportImpl,
                MecoConfigDelegateWithDefault.getInstance());

        if (needInit) {
            WebViewBridge.prepare();
            // Warm-up runs later on the Uno worker thread, with no delay, after prepare has
            // returned.
            MecoApiProvider.getInstance().postOnWorkerThread(WebViewBridge::warmUp, 0);
        }
    }

    public static String getSoName(WebViewType type) {
        // Any type other than MECO or SYSTEM yields the empty string.
        String soName = "";
        if (type == WebViewType.MECO) {
            soName = "libwebviewchromiummeco.so";
        } else if (type == WebViewType.SYSTEM) {
            try {
                // Ask the WebView update service for the current provider and read its native library name
                Object updateService = ReflectUtil.invokeStaticMethod(WebView.class.getClassLoader(), "android.webkit.WebViewFactory", "getUpdateService");
                Object webView = ReflectUtil.invokeMethod(updateService, Class.forName("android.webkit.IWebViewUpdateService"), "waitForAndGetProvider", null, null);

                Class<?> WebViewProvideResponseClz = Class.forName("android.webkit.WebViewProviderResponse");
                PackageInfo packageInfo = (PackageInfo) ReflectUtil.getFieldValue(WebViewProvideResponseClz, "packageInfo", webView);
                if (packageInfo != null) {
                    soName = packageInfo.applicationInfo.metaData.getString("com.android.webview.WebViewLibrary");
                }
            } catch (Exception e) {
                // Any reflection failure, including a missing metaData bundle, is caught here and
                // leaves the name empty.
                Logger2.i("MecoWeb", "getWebViewSoName fail:", e);
            }
        }
        return soName;
    }
}
