package meco.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.android.meco.base.WebViewType;
import com.valdanor.core.log.LoggerFactory;
import com.valdanor.core.log.logger.ILogger;
import com.valdanor.core.log.provider.ILoggerProvider;
import com.valdanor.core.report.ReportRegistry;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.testing.RecordingReports;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import garnolix.webkit.CookieManager;
import garnolix.webkit.JsResult;
import garnolix.webkit.WebChromeClient;
import garnolix.webkit.WebView;
import garnolix.webkit.WebViewClient;
import garnolix.webviewbridge.MecoCoreUtil;
import garnolix.webviewbridge.WebViewWrapperProvider;
import meco.statistic.kv.info.MecoCoverInfo;

/**
 * The web-view layer as the app starts it (FastJsInitializer's MecoWebInitializer.init) on a host
 * where the downloaded kernel component is not installed. Logs and reports are caught where the
 * app's xlog logger and report provider would take them.
 */
@RunWith(RobolectricTestRunner.class)
public class MecoWebLayerTest {
    static final List<String> LOGS = new CopyOnWriteArrayList<>();

    public static class RecordingLogs implements ILoggerProvider {
        @Override
        public ILogger getLogger() {
            return (ILogger) Proxy.newProxyInstance(ILogger.class.getClassLoader(), new Class[]{ILogger.class},
                    (proxy, method, args) -> {
                        LOGS.add(args[0] + " " + args[1]);
                        return null;
                    });
        }
    }

    @Before
    public void startLayer() {
        LoggerFactory.register(RecordingLogs.class);
        ReportRegistry.register(RecordingReports.class);
        Application app = RuntimeEnvironment.getApplication();
        MecoWebInitializer.init(app, new MecoConfig.Builder()
                .setExtras(new HashMap<>())
                .setFlatConfig(index -> 92039)
                .build());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bootstrapSettlesOnSystemKernel() {
        assertEquals(WebViewType.SYSTEM, WebViewWrapperProvider.getWebViewType());
        assertFalse(MecoCoreUtil.isMecoCore());
        assertEquals("", MecoCoreUtil.getCoreVersion());
    }

    @Test
    public void webViewFacadeLoadsAndDeliversCallbacks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        List<String> seen = new CopyOnWriteArrayList<>();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                seen.add("finished " + url + " " + (view == webView));
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                seen.add("title " + title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                seen.add("alert " + message);
                result.confirm();
                return true;
            }
        });
        Object bridge = new Object();
        webView.addJavascriptInterface(bridge, "deliver");
        webView.loadUrl("https://station.example/home");

        android.webkit.WebView kernelView = webView.getWebViewWrapperProvider().getWebView();
        ShadowWebView shadow = shadowOf(kernelView);
        assertEquals("https://station.example/home", shadow.getLastLoadedUrl());
        assertSame(bridge, shadow.getJavascriptInterface("deliver"));

        // The system kernel calls the adapters the wrapper installed.
        shadow.getWebViewClient().onPageFinished(kernelView, "https://station.example/home");
        shadow.getWebChromeClient().onReceivedTitle(kernelView, "Station");
        boolean[] confirmed = new boolean[1];
        android.webkit.JsResult platformResult = new android.webkit.JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(shadow.getWebChromeClient().onJsAlert(kernelView, "https://station.example/home", "hi", platformResult));

        assertEquals("finished https://station.example/home true", seen.get(0));
        assertEquals("title Station", seen.get(1));
        assertEquals("alert hi", seen.get(2));
        assertTrue(confirmed[0]);
    }

    @Test
    public void scrollListenerKeepsPlatformScrollHandling() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        List<String> seen = new CopyOnWriteArrayList<>();
        webView.getWebViewWrapperProvider().getWebViewProvider()
                .setOnScrollChangeListener((v, l, t, oldl, oldt) -> seen.add("listener " + t));
        android.webkit.WebView kernelView = webView.getWebViewWrapperProvider().getWebView();
        kernelView.setOnScrollChangeListener((View.OnScrollChangeListener) (v, l, t, oldl, oldt) -> seen.add("platform " + t));

        kernelView.scrollTo(0, 120);

        assertEquals(Arrays.asList("listener 120", "platform 120"), seen);
    }

    @Test
    public void cookiesSetReadAndCleared() {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://station.example", "courier=10001");
        assertTrue(cookies.getCookie("https://station.example").contains("courier=10001"));
        cookies.removeAllCookie();
        String left = cookies.getCookie("https://station.example");
        assertTrue(left == null || !left.contains("courier"));
    }

    @Test
    public void logsAndKvStatisticsReachTheApp() {
        assertTrue(LOGS.stream().anyMatch(l -> l.startsWith("Meco.MecoBrowserProcess internalInit")));

        MecoCoverInfo.MecoCoverInfoBuilder.aMecoCoverInfo().withType("0").withChannel("").build().report();
        CustomReportParams kv = RecordingReports.CUSTOM.stream()
                .filter(r -> "92039".equals(r.getId()) && "0".equals(r.getTags().get("type"))
                        && r.getTags().containsKey("channel"))
                .findFirst().orElse(null);
        assertTrue(kv != null);
        assertNull(kv.getTags().get("foreground"));
    }
}
