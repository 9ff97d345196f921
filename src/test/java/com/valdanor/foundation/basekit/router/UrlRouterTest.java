package com.valdanor.foundation.basekit.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Navigation as the screens do it: a route name with query parameters, a web address, and a route
 * nobody registered.
 */
@RunWith(RobolectricTestRunner.class)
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
    public void webAddressOpensWebRouteWithTheUrl() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UrlRouter.getInstance().open(activity, "https://take-api.deliver.example/help?id=3");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.valdanor.deliver.web.WebActivity", intent.getComponent().getClassName());
        assertEquals("https://take-api.deliver.example/help?id=3", intent.getStringExtra("url"));
    }

    @Test
    public void unknownRouteStartsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UrlRouter.getInstance().open(activity, "no_such_page");

        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
