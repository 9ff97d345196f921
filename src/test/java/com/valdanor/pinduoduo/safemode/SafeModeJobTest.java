package com.valdanor.pinduoduo.safemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.upgrade.UpgradeTestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SafeModeJobTest {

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
    public void fixRunsPatchPathWithProgress() throws Exception {
        UpgradeTestServer server = new UpgradeTestServer();
        try {
            server.reply("/api/app/v1/patch/upgrade", "[{\"type\":0,\"patch_version\":7,\"url\":\"https://meta.example/p.apk\"}]");
            SafeModeActivity activity = start(1);
            assertEquals(activity.getString(R.string.lib_safe_mode_fix_start_top), text(activity, R.id.tv_hint_top));

            activity.findViewById(R.id.btn_fix).performClick();
            // The zoom-out animation ends, the fix runs on the pool and its ticker drives the progress.
            String done = activity.getString(R.string.lib_safe_mode_btn_finish);
            UpgradeTestServer.waitFor(() -> done.equals(text(activity, R.id.btn_fix)));
            assertEquals(activity.getString(R.string.lib_safe_mode_fix_finished_top), text(activity, R.id.tv_hint_top));
            UpgradeTestServer.Request request = server.find("/api/app/v1/patch/upgrade");
            assertNotNull(request);
            assertTrue(request.body, request.body.contains("inner_pacth_list"));
            assertEquals(1, SafeModeManager.getInstance().getData().optInt("mode"));
        } finally {
            server.stop();
        }
    }

    /** Ignoring leaves safe mode for a restart; the report host (the stand-in) has the screen's events. */
    @Test
    public void ignoreLeavesAndEventsAreReported() throws Exception {
        ApiServer api = ApiServer.start();
        try {
            SafeModeActivity activity = start(2);
            activity.findViewById(R.id.btn_ignore).performClick();
            assertTrue(activity.isFinishing());
            assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

            UpgradeTestServer.waitFor(() -> reported(api, "enter safe mode") != null && reported(api, "cancel safe mode") != null);
            JsonObject enter = reported(api, "enter safe mode");
            assertEquals("100", enter.get("error_code").getAsString());
            assertEquals("2", enter.get("enter_mode").getAsString());
            assertEquals("103", reported(api, "cancel safe mode").get("error_code").getAsString());
        } finally {
            ApiServer.stop();
        }
    }

    /** The tags of the safe-mode event with this desc that the stand-in received, or null. */
    private static JsonObject reported(ApiServer api, String desc) {
        synchronized (api.state()) {
            if (api.state().data.has("pmm_reports")) {
                for (JsonElement kept : api.state().array("pmm_reports")) {
                    JsonObject report = kept.getAsJsonObject().getAsJsonObject("report");
                    if ("safe_mode".equals(report.get("type").getAsString())
                            && desc.equals(report.getAsJsonObject("tags").get("desc").getAsString())) {
                        return report.getAsJsonObject("tags");
                    }
                }
            }
            return null;
        }
    }
}
