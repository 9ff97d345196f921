package com.valdanor.deliver.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valdanor.deliver.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import garnolix.webkit.WebView;

/**
 * The web screen as the route "web_activity" opens it: a page calls native APIs through the
 * "deliver" bridge the screen installs, and the replies come back as onXJsApiResponse(...).
 */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeJobTest {

    private static JSONObject call(JsBridge bridge, ShadowWebView shadow, String api, int id) throws Exception {
        bridge.invoke(api, "{\"identifier\":" + id + ",\"request\":{}}");
        ShadowLooper.idleMainLooper();
        String js = shadow.getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("onXJsApiResponse(") && js.endsWith(")"));
        JSONObject reply = new JSONObject(js.substring("onXJsApiResponse(".length(), js.length() - 1));
        assertEquals(id, reply.getInt("identifier"));
        assertEquals(api, reply.getString("name"));
        return reply.getJSONObject("response");
    }

    @Test
    public void pageCallsNativeApisThroughTheBridge() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", "https://take-api.deliver.example/station/home?title=Home");
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.station_base_web_view);
        android.webkit.WebView kernel = webView.getWebViewWrapperProvider().getWebView();
        ShadowWebView shadow = shadowOf(kernel);
        assertEquals("https://take-api.deliver.example/station/home?title=Home", shadow.getLastLoadedUrl());
        JsBridge bridge = (JsBridge) shadow.getJavascriptInterface("deliver");

        JSONObject info = call(bridge, shadow, "getSystemInfo", 7);
        assertTrue(info.getBoolean("success"));
        assertEquals("Android", info.getJSONObject("data").getString("platform"));

        // An API the bridge does not know is refused with 60001.
        JSONObject unknown = call(bridge, shadow, "noSuchApi", 8);
        assertFalse(unknown.getBoolean("success"));
        assertEquals(60001, unknown.getInt("code"));

        bridge.invoke("closePage", "{\"identifier\":9,\"request\":{}}");
        assertTrue(activity.isFinishing());
    }
}
