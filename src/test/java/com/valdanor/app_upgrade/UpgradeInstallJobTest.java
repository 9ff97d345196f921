package com.valdanor.app_upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.upgrade.UpgradeSdk;
import com.valdanor.pinduoduo.upgrade.UpgradeTestServer;
import com.valdanor.pinduoduo.upgrade.util.FileMd5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Job 5: the dialog's install button downloads the package through the download service, checks
 * its MD5 and versionCode and starts the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeInstallJobTest {
    private UpgradeTestServer server;
    private Application app;
    private Application sdkApp;

    @Before
    public void setUp() throws Exception {
        server = new UpgradeTestServer();
        app = RuntimeEnvironment.getApplication();
        sdkApp = UpgradeSdk.start(app, server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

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
        server.reply(AppUpgradeJobTest.CHECK, "{\"build_no\":99999,\"version\":\"9.9.9\",\"title\":\"New version\",\"tips\":\"t\","
                + "\"url\":\"https://upgrade.example/app.apk\",\"md5\":\"" + FileMd5Util.md5(copy) + "\",\"upgrade_type\":\"Normal\"}");
        AppUpgradeJobTest.checkForNewVersion(app);
        UpgradeTestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_install).performClick();

        UpgradeTestServer.waitFor(() -> server.find("/app.apk") != null);
        // The SDK's singletons keep the first test's application; its activity starts are recorded
        // by that application's own instrumentation.
        ActivityThread thread = ReflectionHelpers.getField(sdkApp.getBaseContext(), "mMainThread");
        ShadowInstrumentation instrumentation = Shadow.extract(thread.getInstrumentation());
        Intent[] started = new Intent[1];
        UpgradeTestServer.waitFor(() -> {
            Intent next = ReflectionHelpers.<Intent>callInstanceMethod(instrumentation, "getNextStartedActivity");
            while (next != null && !Intent.ACTION_VIEW.equals(next.getAction())) {
                next = ReflectionHelpers.<Intent>callInstanceMethod(instrumentation, "getNextStartedActivity");
            }
            started[0] = next;
            return next != null;
        });
        assertEquals("application/vnd.android.package-archive", started[0].getType());
        // The installer reads the package through the upgrade provider's URI.
        // (A plain stream on its descriptor: closing Robolectric's own stream needs java.io opened.)
        ParcelFileDescriptor pfd = sdkApp.getContentResolver().openFileDescriptor(started[0].getData(), "r");
        assertNotNull(pfd);
        try (InputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            assertArrayEquals(apk, readAll(in));
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
