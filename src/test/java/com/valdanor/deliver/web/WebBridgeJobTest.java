package com.valdanor.deliver.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.entity.StationPositionInfo;
import com.valdanor.testing.ShownViews;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Collections;
import java.util.Map;

import apiserver.ApiServer;
import garnolix.webkit.WebView;

/**
 * The web screen as the router opens any web address: the page calls native APIs through the
 * "deliver" bridge, for the device, for navigation between pages and apps, and to sign out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class WebBridgeJobTest {
    private static final String HOME = "https://take-api.deliver.example/station/home?title=Home";

    private Activity from;

    @Before
    public void setUp() {
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void pageCallsNativeApisThroughTheBridge() throws Exception {
        WebPage page = WebPage.open(from, HOME);
        assertEquals(HOME, page.web.getLastLoadedUrl());

        JSONObject info = page.call("getSystemInfo", 7, "{}");
        assertTrue(info.getBoolean("success"));
        assertEquals("Android", info.getJSONObject("data").getString("platform"));

        // An API the bridge does not know is refused with 60001.
        JSONObject unknown = page.call("noSuchApi", 8, "{}");
        assertFalse(unknown.getBoolean("success"));
        assertEquals(60001, unknown.getInt("code"));

        // logError only logs: the page gets no answer, not even a refusal.
        page.invoke("logError", 9, "{\"message\":\"x is undefined\"}");
        assertNull(page.evaluated("onXJsApiResponse", "identifier", 9));

        page.invoke("closePage", 10, "{}");
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void navigateToStacksAPageThatReturnsToAnEarlierOneWithBackToPage() throws Exception {
        WebPage first = WebPage.open(from, HOME);
        first.invoke("navigateTo", 1, "{\"url\":\"https://take-api.deliver.example/station/rank\",\"tab\":2}");
        Intent opened = shadowOf(first.activity).peekNextStartedActivity();
        assertEquals("{\"url\":\"https://take-api.deliver.example/station/rank\",\"tab\":2}", opened.getStringExtra("params"));
        WebPage second = WebPage.opened(first.activity);
        assertEquals("https://take-api.deliver.example/station/rank", second.web.getLastLoadedUrl());

        // The stack the second page sees: the first page below it, itself on top.
        JSONArray stack = second.call("pageSourceStack", 2, "{}").getJSONObject("data").getJSONArray("data");
        JSONObject top = stack.getJSONObject(stack.length() - 1);
        JSONObject below = stack.getJSONObject(stack.length() - 2);
        assertEquals("https://take-api.deliver.example/station/rank", top.getString("page_url"));
        assertEquals(HOME, below.getString("page_url"));

        second.invoke("backToPage", 3, "{\"page_id\":\"" + below.getString("page_id") + "\"}");
        assertTrue(second.activity.isFinishing());
        assertFalse(first.activity.isFinishing());
    }

    @Test
    public void redirectToOpensTheRouteInPlaceOfThePage() {
        WebPage page = WebPage.open(from, HOME);
        page.invoke("redirectTo", 1, "{\"url\":\"schedule_order?show_all_order=true\"}");

        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("com.valdanor.deliver.schedule.ScheduleOrderActivity", intent.getComponent().getClassName());
        assertEquals("true", intent.getStringExtra("show_all_order"));
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void openUrlHandsTheAddressToAnotherApp() throws Exception {
        WebPage page = WebPage.open(from, HOME);
        JSONObject reply = page.call("openURL", 1, "{\"url\":\"https://mstatic.vendor.example/guide\",\"scene\":\"help\"}");

        assertTrue(reply.getBoolean("success"));
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://mstatic.vendor.example/guide", intent.getDataString());
    }

    @Test
    public void makePhoneCallOpensTheDialerWithTheNumber() {
        WebPage page = WebPage.open(from, HOME);
        page.invoke("makePhoneCall", 1, "{\"phoneNumber\":\"13800138000\"}");

        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:13800138000", intent.getDataString());
    }

    @Test
    public void openPddDetailInStoreOpensTheVendorAppStore() {
        // On a Xiaomi phone the app's page opens in Xiaomi's own store.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14");
        WebPage page = WebPage.open(from, HOME);
        page.invoke("openPddDetailInStore", 1, "{}");

        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("market", intent.getData().getScheme());
        assertEquals("com.xiaomi.market", intent.getPackage());
    }

    @Test
    public void postAddressDataToNativeReturnsThePickedPosition() {
        WebPage page = WebPage.open(from, HOME);
        page.invoke("postAddressDataToNative", 1, "{\"data\":\"{\\\"latitude\\\":31.23,\\\"longitude\\\":121.47,"
                + "\\\"city_name\\\":\\\"上海市\\\",\\\"address\\\":\\\"城东路8号\\\"}\"}");

        assertTrue(page.activity.isFinishing());
        assertEquals(1111, shadowOf(page.activity).getResultCode());
        StationPositionInfo position = (StationPositionInfo) shadowOf(page.activity).getResultIntent()
                .getSerializableExtra("position_info");
        assertEquals("城东路8号", position.address);
        assertEquals(31.23, position.latitude, 1e-9);
    }

    /** A navigation of the page's own frame to that address, as a link or a script starts it. */
    private static WebResourceRequest navigation(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void onceTheLoadCheckIsOnThePageOnlyGoesToTheHostsItAllows() throws Exception {
        String check = "ab_open_url_legal_verify_15300";
        ApiServer api = ApiServer.start();
        try {
            api.state().setExperiment(check, "true");
            ReturningApp.open();
            ShownViews.waitFor(() -> AbTestManager.getBoolean(check, false));
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
                // what the launch opened
            }
            WebPage page = WebPage.open(from, "https://mstatic.vendor.example/help");
            WebView webView = page.activity.findViewById(R.id.station_base_web_view);
            android.webkit.WebView kernel = webView.getWebViewWrapperProvider().getWebView();
            WebViewClient client = page.web.getWebViewClient();

            // A link to a host of the list opens in the page; a link to any other host does not.
            assertFalse(client.shouldOverrideUrlLoading(kernel, navigation("https://mstatic.vendor.example/guide")));
            assertTrue(client.shouldOverrideUrlLoading(kernel, navigation("https://pages.other.example/help")));
            // Older kernels ask with the bare address.
            client.shouldOverrideUrlLoading(kernel, "https://pages.other.example/help");
            assertEquals("https://mstatic.vendor.example/help", page.web.getLastLoadedUrl());
        } finally {
            // The check goes off again for the other pages of this JVM.
            api.state().setExperiment(check, null);
            ReturningApp.open();
            ShownViews.waitFor(() -> !AbTestManager.getBoolean(check, false));
            ApiServer.stop();
        }
    }

    @Test
    public void loginSignsTheCourierOutToTheLoginPage() throws Exception {
        Courier.signIn();
        try {
            // The launch (the splash) starts the service that signs out on the page's request.
            ReturningApp.open();
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
                // what the launch opened
            }
            WebPage page = WebPage.open(from, HOME);
            page.invoke("login", 1, "{\"username\":\"\",\"redirectUrl\":\"\"}");

            ShownViews.waitFor(() -> !AppContext.getInstance().getAccountManager().isLogin());
            Intent next;
            do {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            } while (next != null && !next.getComponent().getClassName().endsWith(".LoginActivity"));
            assertTrue(next != null);
        } finally {
            ApiServer.stop();
        }
    }
}
