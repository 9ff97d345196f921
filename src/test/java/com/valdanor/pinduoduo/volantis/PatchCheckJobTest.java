package com.valdanor.pinduoduo.volantis;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valdanor.pinduoduo.upgrade.UpgradeSdk;
import com.valdanor.pinduoduo.upgrade.UpgradeTestServer;
import com.valdanor.pinduoduo.upgrade.util.FileMd5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Job 3: the patch check UpgradeInitTask starts, and a Kenit patch downloaded and applied.
 */
@RunWith(RobolectricTestRunner.class)
public class PatchCheckJobTest {
    private static final String CHECK = "/api/app/v2/patch/upgrade";
    private UpgradeTestServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new UpgradeTestServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void patchCheckPostsVersionsAndKenitPatchIsDownloadedAndApplied() throws Exception {
        File patch = File.createTempFile("patch", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(patch))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[]{'d', 'e', 'x', '\n'});
            zip.closeEntry();
        }
        server.reply("/patch/p12.apk", Files.readAllBytes(patch.toPath()));
        server.reply(CHECK, "[{\"type\":0,\"patch_version\":12,\"url\":\"https://meta.shop.example/patch/p12.apk\",\"md5\":\""
                + FileMd5Util.md5(patch) + "\"}]");
        Application sdkApp = UpgradeSdk.start(app, server);
        UpgradeManager.getInstance(app).checkPatchUpgrade();

        UpgradeTestServer.waitFor(() -> server.find(CHECK) != null);
        String body = server.find(CHECK).body;
        assertTrue(body, body.contains("\"patch_type\":\"0\"") && body.contains("\"patch_type\":\"3\""));
        assertTrue(body, body.contains("\"patch_version\"") && body.contains("\"commit_id\""));

        UpgradeTestServer.waitFor(() -> server.find("/patch/p12.apk") != null);
        // The Kenit apply ran: the patch is installed for the next start.
        UpgradeTestServer.waitFor(() -> new File(sdkApp.getFilesDir(), "kenit/patch.info").isFile());
    }
}
