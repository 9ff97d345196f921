package com.valdanor.app_upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.upgrade.UpgradeTestServer;
import com.valdanor.pinduoduo.upgrade.util.FileMd5Util;
import com.valdanor.pinduoduo.volantis.UpgradeManager;
import com.valdanor.pinduoduo.volantis.VolantisConfig;
import com.valdanor.startup.initTask.FoundationSetupInitTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * "Check for a new version" as SettingsActivity calls it, the dialog, and its install button.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeJobTest {
    private static final String CHECK = "/api/app/v1/upgrade";
    private UpgradeTestServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new UpgradeTestServer();
        app = RuntimeEnvironment.getApplication();
        new FoundationSetupInitTask().init(app);
        // The app-upgrade part of UpgradeInitTask's configuration.
        UpgradeManager.getInstance(app).initWithConfig(new VolantisConfig().setUpgradeManager(AppUpgradeImpl.getInstance(app),
                (event, info, params) -> false, new DialogStyle().setWidth(R.drawable.deliver_logo).setHeight(R.drawable.bg_red_btn),
                (context, intent, type, file, isUpgrade) -> intent.setDataAndType(Uri.fromFile(file), type)));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private Activity checkForNewVersion() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpgradeManager.getInstance(app).showUpgrade(activity);
        return activity;
    }

    @Test
    public void checkShowsLatestVersionToastOrDialog() throws Exception {
        server.reply(CHECK, "{}");
        checkForNewVersion();
        waitFor(() -> app.getString(R.string.strToastYourAreTheLatestVersion).equals(ShadowToast.getTextOfLatestToast()));
        UpgradeTestServer.Request request = server.find(CHECK);
        assertEquals("POST", request.method);
        assertTrue(request.body, request.body.contains("\"manual\":\"1\""));

        server.reply(CHECK, "{\"build_no\":99999,\"version\":\"9.9.9\",\"title\":\"New version\",\"tips\":\"Faster start\","
                + "\"url\":\"https://upgrade.example/app.apk\",\"md5\":\"00\",\"upgrade_type\":\"Normal\"}");
        checkForNewVersion();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("New version", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Faster start", ((TextView) dialog.findViewById(R.id.tv_hint)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_install).getVisibility());
    }

    /**
     * Job 5: the install button downloads the package through the download service, checks its
     * MD5 and versionCode and starts the installer.
     */
    @Test
    public void installButtonDownloadsChecksAndInstalls() throws Exception {
        Properties config = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        // The build's resource APK carries the app's manifest, so its versionCode is the installed one.
        byte[] apk = Files.readAllBytes(new File(config.getProperty("android_resource_apk")).toPath());
        File copy = File.createTempFile("app", ".apk");
        Files.write(copy.toPath(), apk);
        server.reply("/app.apk", apk);
        server.reply(CHECK, "{\"build_no\":99999,\"version\":\"9.9.9\",\"title\":\"New version\",\"tips\":\"t\","
                + "\"url\":\"https://upgrade.example/app.apk\",\"md5\":\"" + FileMd5Util.md5(copy) + "\",\"upgrade_type\":\"Normal\"}");
        checkForNewVersion();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_install).performClick();

        waitFor(() -> server.find("/app.apk") != null);
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            while (next != null && !Intent.ACTION_VIEW.equals(next.getAction())) {
                next = shadowOf(app).getNextStartedActivity();
            }
            started[0] = next;
            return next != null;
        });
        assertEquals("application/vnd.android.package-archive", started[0].getType());
        assertNotNull(started[0].getData());
    }
}
