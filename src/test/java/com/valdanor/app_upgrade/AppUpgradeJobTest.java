package com.valdanor.app_upgrade;

import static com.valdanor.testing.ShownViews.tap;
import static com.valdanor.testing.ShownViews.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.deliver.personal.activity.SettingsActivity;
import com.valdanor.deliver.personal.activity.SettingsJobTest;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apiserver.ApiServer;

/**
 * Checking for a new version (我的 → 设置 → 检查新版本) against the upgrade server of the API
 * stand-in: its newer build is offered in the upgrade dialog, whose install button downloads the
 * package through the download service, checks its MD5 and versionCode and hands it to the
 * installer (also when no install handler is set); once the latest build is not newer, the check
 * says the app is up to date.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class AppUpgradeJobTest {
    private ApiServer api;
    private JsonObject latest;

    @Before
    public void setUp() throws Exception {
        api = Courier.signIn();
        synchronized (api.state()) {
            // The courier has seen the branch notice already.
            api.state().accountByMobile(Courier.MOBILE).getAsJsonArray("read_alerts").add(101);
            latest = api.state().data.getAsJsonObject("app_upgrade").getAsJsonObject("latest_build");
        }
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void newerBuildIsOfferedDownloadedAndInstalledThenNoneIsNewer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.checked_person));
        tap(SettingsJobTest.entry(main, "设置"));
        SettingsActivity settings = (SettingsActivity) ShownViews.startNext(main);

        tap(settings.findViewById(R.id.layout_new_version));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(latest.get("title").getAsString(), ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(latest.get("tips").getAsString(), ((TextView) dialog.findViewById(R.id.tv_hint)).getText().toString());

        tap(dialog.findViewById(R.id.tv_install));
        Intent install = installer(app);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer reads the package through the upgrade provider's URI: the build's package.
        // (A plain stream on its descriptor: closing Robolectric's own stream needs java.io opened.)
        ParcelFileDescriptor pfd = app.getContentResolver().openFileDescriptor(install.getData(), "r");
        assertNotNull(pfd);
        try (InputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            assertArrayEquals(Files.readAllBytes(Paths.get(latest.get("package").getAsString())), readAll(in));
        }
        // The download was shown as a notification on the upgrade's own channel.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "IrisNotification".equals(n.getChannelId())));
        assertNotNull(notifications.getNotificationChannel("IrisNotification"));
        // The server heard of the dialog, the tap, the download and the install (ReportEvent codes).
        waitFor(() -> reportedCodes().containsAll(Arrays.asList("1", "2", "4", "7")));

        // With no install handler set, the offer's package already downloaded: the installer gets
        // the package file itself.
        AppUpgradeImpl.getInstance(app).setInstallHandler(null);
        tap(settings.findViewById(R.id.layout_new_version));
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_install));
        install = installer(app);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(Files.readAllBytes(Paths.get(latest.get("package").getAsString())),
                Files.readAllBytes(Paths.get(install.getData().getPath())));

        // The operator's latest build is now the app's own: the check finds nothing newer.
        synchronized (api.state()) {
            latest.addProperty("build_no", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        }
        tap(settings.findViewById(R.id.layout_new_version));
        String upToDate = app.getString(R.string.strToastYourAreTheLatestVersion);
        waitFor(() -> upToDate.equals(ShownViews.systemToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Waits for the install intent the app starts (ACTION_VIEW), skipping other starts. */
    private static Intent installer(Application app) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null && started[0] == null;
                    next = shadowOf(app).getNextStartedActivity()) {
                if (Intent.ACTION_VIEW.equals(next.getAction())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        return started[0];
    }

    private List<String> reportedCodes() {
        synchronized (api.state()) {
            List<String> codes = new ArrayList<>();
            JsonArray reports = api.state().data.getAsJsonObject("app_upgrade").getAsJsonArray("reports");
            for (JsonElement report : reports) {
                codes.add(report.getAsJsonObject().get("code").getAsString());
            }
            return codes;
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
