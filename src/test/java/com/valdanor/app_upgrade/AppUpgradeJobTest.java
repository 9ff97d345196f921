package com.valdanor.app_upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.upgrade.UpgradeSdk;
import com.valdanor.pinduoduo.upgrade.UpgradeTestServer;
import com.valdanor.pinduoduo.volantis.UpgradeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 4: "check for a new version" as SettingsActivity calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeJobTest {
    static final String CHECK = "/api/app/v1/upgrade";
    private UpgradeTestServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new UpgradeTestServer();
        app = RuntimeEnvironment.getApplication();
        UpgradeSdk.start(app, server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static Activity checkForNewVersion(Application app) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpgradeManager.getInstance(app).showUpgrade(activity);
        return activity;
    }

    @Test
    public void checkShowsLatestVersionToastOrDialog() throws Exception {
        server.reply(CHECK, "{}");
        checkForNewVersion(app);
        UpgradeTestServer.waitFor(() -> app.getString(R.string.strToastYourAreTheLatestVersion).equals(ShadowToast.getTextOfLatestToast()));
        UpgradeTestServer.Request request = server.find(CHECK);
        assertEquals("POST", request.method);
        assertTrue(request.body, request.body.contains("\"manual\":\"1\""));

        server.reply(CHECK, "{\"build_no\":99999,\"version\":\"9.9.9\",\"title\":\"New version\",\"tips\":\"Faster start\","
                + "\"url\":\"https://upgrade.example/app.apk\",\"md5\":\"00\",\"upgrade_type\":\"Normal\"}");
        checkForNewVersion(app);
        UpgradeTestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("New version", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Faster start", ((TextView) dialog.findViewById(R.id.tv_hint)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_install).getVisibility());
    }
}
