package com.valdanor.pinduoduo.safemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.valdanor.pinduoduo.patch2.PatchCommitIdProvider;
import com.valdanor.testing.ShownViews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import apiserver.ApiServer;

/**
 * The safe-mode screen against the API server stand-in: its patch server answers the fix's check,
 * its report host keeps the screen's events.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeModeJobTest {
    private ApiServer api;

    @Before
    public void startStandIn() throws Exception {
        api = ApiServer.start();
    }

    @After
    public void stopStandIn() {
        ApiServer.stop();
    }

    private SafeModeActivity start(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SafeModeActivity.class)
                .putExtra("pdd_safe_mode_", mode);
        ActivityController<SafeModeActivity> controller = Robolectric.buildActivity(SafeModeActivity.class, intent);
        return controller.setup().get();
    }

    private static String text(SafeModeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void fixFindsThePublishedPatchWithProgress() throws Exception {
        // The operator publishes patch 7 for this build.
        synchronized (api.state()) {
            api.state().data.getAsJsonObject("patch_upgrade").getAsJsonArray("patches").add(new JsonParser().parse(
                    "{\"type\":0,\"patch_version\":7,\"commit_id\":\"" + PatchCommitIdProvider.getInstance(
                            RuntimeEnvironment.getApplication()).getCommitId() + "\",\"files\":{\"classes.dex\":\"dex\\n\"}}"));
        }
        SafeModeActivity activity = start(1);
        assertEquals(activity.getString(R.string.lib_safe_mode_fix_start_top), text(activity, R.id.tv_hint_top));

        activity.findViewById(R.id.btn_fix).performClick();
        // The zoom-out animation ends, the fix runs on the pool and its ticker drives the progress.
        String done = activity.getString(R.string.lib_safe_mode_btn_finish);
        ShownViews.waitFor(() -> done.equals(text(activity, R.id.btn_fix)));
        assertEquals(activity.getString(R.string.lib_safe_mode_fix_finished_top), text(activity, R.id.tv_hint_top));
        boolean offered = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("App.SafeModeUpgrade")) {
            offered |= item.msg.startsWith("fix offered") && item.msg.contains("\"patch_version\":7");
        }
        assertTrue(offered);
        assertEquals(1, SafeModeManager.getInstance().getData().optInt("mode"));
    }

    @Test
    public void ignoreLeavesAndEventsAreReported() {
        SafeModeActivity activity = start(2);
        activity.findViewById(R.id.btn_ignore).performClick();
        assertTrue(activity.isFinishing());
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ShownViews.waitFor(() -> reported("enter safe mode") != null && reported("cancel safe mode") != null);
        JsonObject enter = reported("enter safe mode");
        assertEquals("100", enter.get("error_code").getAsString());
        assertEquals("2", enter.get("enter_mode").getAsString());
        assertEquals("103", reported("cancel safe mode").get("error_code").getAsString());
    }

    @Test
    public void finishTappedBeforeTheUpgradeIsKeptStaysUsable() {
        // Mode 3: the download shows the finish button before the package's checksum is checked.
        SafeModeActivity activity = start(3);
        ((FixImageView) activity.findViewById(R.id.iv_fix)).setFixMode(2);
        activity.findViewById(R.id.btn_fix).performClick();

        assertTrue(activity.findViewById(R.id.btn_fix).isEnabled());
        assertFalse(activity.isFinishing());
    }

    /** The tags of the safe-mode event with this desc that the stand-in received, or null. */
    private JsonObject reported(String desc) {
        synchronized (api.state()) {
            for (JsonElement kept : api.state().array("pmm_reports")) {
                JsonObject report = kept.getAsJsonObject().getAsJsonObject("report");
                if (new JsonPrimitive("safe_mode").equals(report.get("type"))
                        && desc.equals(report.getAsJsonObject("tags").get("desc").getAsString())) {
                    return report.getAsJsonObject("tags");
                }
            }
            return null;
        }
    }
}
