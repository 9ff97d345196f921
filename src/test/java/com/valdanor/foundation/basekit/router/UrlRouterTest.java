package com.valdanor.foundation.basekit.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/**
 * Navigation as the screens do it, with the interceptors RouterInitTask adds in the start: a route
 * name with query parameters, the bare task route that HomeTabRouterInterceptor turns into the
 * main screen's task tab, web addresses that SafeRouteInterceptor checks (WebPageLoadVerify) once
 * the stand-in's experiment server turns the check on, and a route nobody registered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class UrlRouterTest {

    @Test
    public void routeNameOpensRegisteredActivityWithQueryAsExtras() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UrlRouter.getInstance().open(activity, "task_search?keyword=A12");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.valdanor.deliver.assignment.ui.TaskSearchActivity", intent.getComponent().getClassName());
        assertEquals("A12", intent.getStringExtra("keyword"));
    }

    @Test
    public void taskRouteOpensTheMainScreenOnItsTaskTab() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UrlRouter.getInstance().open(activity, "task");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.valdanor.deliver.MainActivity", intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("msg_go_package_tab", false));
    }

    @Test
    public void webAddressesOpenTheWebPageUnlessTheCheckRefusesTheirHost() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The check is off by default: any web address opens.
        UrlRouter.getInstance().open(activity, "https://take-api.deliver.example/help?id=3");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.valdanor.deliver.web.WebActivity", intent.getComponent().getClassName());
        assertEquals("https://take-api.deliver.example/help?id=3", intent.getStringExtra("url"));

        ApiServer api = ApiServer.start();
        try {
            api.state().setExperiment("ab_open_url_legal_verify_15300", "true");
            Activity splash = ReturningApp.open();
            ShownViews.waitFor(() -> AbTestManager.getBoolean("ab_open_url_legal_verify_15300", false));
            // The splash opened the login page; that start is not the router's.
            shadowOf(splash).getNextStartedActivity();
        } finally {
            ApiServer.stop();
        }

        // A host of the built-in list opens; any other is refused with a toast.
        UrlRouter.getInstance().open(activity, "https://mstatic.vendor.example/help?id=3");
        assertEquals("https://mstatic.vendor.example/help?id=3", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        UrlRouter.getInstance().open(activity, "https://pages.other.example/help");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("页面打开失败", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void unknownRouteStartsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UrlRouter.getInstance().open(activity, "no_such_page");

        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
