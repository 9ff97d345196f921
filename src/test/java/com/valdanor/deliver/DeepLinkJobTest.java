package com.valdanor.deliver;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.valdanor.deliver.login.activity.LoginActivity;
import com.valdanor.deliver.personal.activity.FeedbackActivity;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A pdddeliver:// link, as the system hands it to JumpProcessPageActivity (the manifest's filter):
 * logged in, home opens and then the link's route; logged out, the login page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class DeepLinkJobTest {

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    /** The link as the system hands it to the activity its manifest filter names. */
    private static JumpProcessPageActivity openLink(String link) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(JumpProcessPageActivity.class.getName(), target.activityInfo.name);
        return Robolectric.buildActivity(JumpProcessPageActivity.class, intent).setup().get();
    }

    @Test
    public void linkOpensHomeThenItsRouteWhenLoggedIn() throws Exception {
        Courier.signIn();
        JumpProcessPageActivity jump = openLink("pdddeliver://open?type=jump&url=feedback");
        // Latest first: the link's route above home.
        assertEquals(FeedbackActivity.class.getName(), shadowOf(jump).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(jump).getNextStartedActivity().getComponent().getClassName());
        assertTrue(jump.isFinishing());
    }

    @Test
    public void linkOpensLoginWhenLoggedOut() {
        AppContext.getInstance().getAccountManager().logout();
        JumpProcessPageActivity jump = openLink("pdddeliver://open?type=jump&url=feedback");
        assertEquals(LoginActivity.class.getName(), shadowOf(jump).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(jump).getNextStartedActivity());
        assertTrue(jump.isFinishing());
    }
}
