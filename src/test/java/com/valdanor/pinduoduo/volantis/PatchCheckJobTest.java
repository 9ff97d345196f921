package com.valdanor.pinduoduo.volantis;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdanor.pinduoduo.patch2.PatchCommitIdProvider;
import com.valdanor.testing.ShownViews;
import com.valdanor.startup.initTask.FoundationSetupInitTask;
import com.valdanor.startup.initTask.MmkvInitTask;
import com.valdanor.startup.initTask.UpgradeInitTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import apiserver.ApiServer;

/**
 * Job 3: the patch check UpgradeInitTask ends with, against the patch server of the API stand-in:
 * a Kenit patch published for this build's commit id and running version is downloaded, applied,
 * and its install reported in one batch.
 */
@RunWith(RobolectricTestRunner.class)
public class PatchCheckJobTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.start();
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void publishedPatchIsDownloadedAppliedAndReported() {
        Application app = RuntimeEnvironment.getApplication();
        JsonArray reports;
        synchronized (api.state()) {
            // The operator publishes patch 12 for this build.
            JsonObject patches = api.state().data.getAsJsonObject("patch_upgrade");
            patches.getAsJsonArray("patches").add(new JsonParser().parse("{\"type\":0,\"patch_version\":12,\"commit_id\":\""
                    + PatchCommitIdProvider.getInstance(app).getCommitId() + "\",\"files\":{\"classes.dex\":\"dex\\n\"}}"));
            reports = patches.getAsJsonArray("reports");
        }
        // The app's start: Foundation, the stores, then UpgradeInitTask on its IO thread.
        new FoundationSetupInitTask().init(app);
        new MmkvInitTask().init(app);
        new UpgradeInitTask().init(app);

        // The Kenit apply ran: the patch is installed for the next start.
        ShownViews.waitFor(() -> new File(app.getFilesDir(), "kenit/patch.info").isFile());
        ShownViews.waitFor(() -> {
            synchronized (api.state()) {
                return reports.size() > 0;
            }
        });
        synchronized (api.state()) {
            JsonObject report = reports.get(0).getAsJsonObject();
            assertEquals("[1,2,4,5]", report.get("code_list").toString());
            assertEquals("12", report.get("to_patch_ver").getAsString());
        }
    }
}
