package com.valdanor.deliver.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.testing.ShownViews;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import garnolix.webkit.WebView;

/**
 * A web page in the app's web screen, opened through the router as the app opens any web address.
 * The page calls native APIs the way its script does, deliver.invoke(module, {identifier, request})
 * on the "deliver" object the screen installs, and reads what the screen evaluates in it: replies
 * as onXJsApiResponse({identifier, name, response}), events as onXNativeEvent({name, response}).
 */
final class WebPage {
    final WebActivity activity;
    final ShadowWebView web;
    final JsBridge deliver;

    private WebPage(WebActivity activity) {
        this.activity = activity;
        WebView webView = activity.findViewById(R.id.station_base_web_view);
        android.webkit.WebView kernel = webView.getWebViewWrapperProvider().getWebView();
        web = shadowOf(kernel);
        deliver = (JsBridge) web.getJavascriptInterface("deliver");
    }

    static WebPage open(Activity from, String url) {
        UrlRouter.getInstance().open(from, url);
        return opened(from);
    }

    /** The page that a start from another screen opened. */
    static WebPage opened(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        return new WebPage(Robolectric.buildActivity(WebActivity.class, intent).setup().get());
    }

    /** The call runs on a thread of its own, as the web view's bridge thread calls the object. */
    void invoke(String module, int id, String request) {
        Thread bridge = new Thread(() -> deliver.invoke(module, "{\"identifier\":" + id + ",\"request\":" + request + "}"),
                "JavaBridge");
        bridge.start();
        try {
            bridge.join(10000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The response of call id, once the screen has handed it to the page. */
    JSONObject reply(String module, int id) throws JSONException {
        ShownViews.waitFor(() -> evaluated("onXJsApiResponse", "identifier", id) != null);
        JSONObject reply = evaluated("onXJsApiResponse", "identifier", id);
        assertEquals(module, reply.getString("name"));
        return reply.getJSONObject("response");
    }

    /** invoke, then its response. */
    JSONObject call(String module, int id, String request) throws JSONException {
        invoke(module, id, request);
        return reply(module, id);
    }

    /** The page's last evaluated script when it is a call of function with key == value, else null. */
    JSONObject evaluated(String function, String key, Object value) {
        String js = web.getLastEvaluatedJavascript();
        if (js == null || !js.startsWith(function + "(")) {
            return null;
        }
        assertTrue(js, js.endsWith(")"));
        try {
            JSONObject call = new JSONObject(js.substring(function.length() + 1, js.length() - 1));
            return String.valueOf(value).equals(String.valueOf(call.opt(key))) ? call : null;
        } catch (JSONException e) {
            throw new AssertionError(js, e);
        }
    }
}
