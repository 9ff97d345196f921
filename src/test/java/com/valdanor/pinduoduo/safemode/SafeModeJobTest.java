package com.valdanor.pinduoduo.safemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.valdanor.pinduoduo.upgrade.UpgradeTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SafeModeJobTest {
    private UpgradeTestServer server;

    @Before
    public void setUp() throws Exception {
        server = new UpgradeTestServer();
    }

    @After
    public void tearDown() {
        server.stop();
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
    public void fixRunsPatchPathWithProgressAndIgnoreLeaves() throws Exception {
        server.reply("/api/app/v1/patch/upgrade", "[{\"type\":0,\"patch_version\":7,\"url\":\"https://meta.example/p.apk\"}]");
        SafeModeActivity activity = start(1);
        assertEquals(activity.getString(R.string.lib_safe_mode_fix_start_top), text(activity, R.id.tv_hint_top));

        activity.findViewById(R.id.btn_fix).performClick();
        // The zoom-out animation ends, the fix runs on the pool and its ticker drives the progress.
        String done = activity.getString(R.string.lib_safe_mode_btn_finish);
        UpgradeTestServer.waitFor(() -> done.equals(text(activity, R.id.btn_fix)));
        assertEquals(done, text(activity, R.id.btn_fix));
        assertEquals(activity.getString(R.string.lib_safe_mode_fix_finished_top), text(activity, R.id.tv_hint_top));
        UpgradeTestServer.Request request = server.find("/api/app/v1/patch/upgrade");
        assertNotNull(request);
        assertTrue(request.body, request.body.contains("inner_pacth_list"));
        assertEquals(1, SafeModeManager.getInstance().getData().optInt("mode"));

        SafeModeActivity other = start(2);
        other.findViewById(R.id.btn_ignore).performClick();
        assertTrue(other.isFinishing());
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(restart);
    }
}
