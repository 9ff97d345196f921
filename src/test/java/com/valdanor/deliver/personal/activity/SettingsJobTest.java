package com.valdanor.deliver.personal.activity;

import static com.valdanor.testing.ShownViews.tap;
import static com.valdanor.testing.ShownViews.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.utils.PushOsUtil;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import apiserver.ApiServer;

/**
 * The settings screen (route setting) against the API stand-in: what the server's settings query
 * holds is shown, the recommend-goods switch is saved at the server, and logging out unbinds the
 * phone's push channel at the server and opens the login page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class SettingsJobTest {
    private ApiServer api;
    private JsonObject courier;

    @Before
    public void setUp() throws Exception {
        api = Courier.signIn();
        synchronized (api.state()) {
            courier = api.state().accountByMobile(Courier.MOBILE);
        }
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    private SettingsActivity open() {
        SettingsActivity settings = (SettingsActivity) ShownViews.openRoute("setting");
        TextView record = settings.findViewById(R.id.text_record);
        waitFor(() -> "ICP备案号：沪ICP备00000000号-1".equals(record.getText().toString()));
        return settings;
    }

    @Test
    public void queryIsShownAndTheRecommendSwitchIsSaved() {
        SettingsActivity settings = open();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.divider14).getVisibility());
        View recommend = settings.findViewById(R.id.recommend_toggle);
        assertTrue(recommend.isSelected());

        tap(recommend);
        assertFalse(recommend.isSelected());
        waitFor(() -> {
            synchronized (api.state()) {
                JsonObject saved = courier.getAsJsonObject("settings");
                return saved != null && saved.has("is_recommend_goods") && !saved.get("is_recommend_goods").getAsBoolean();
            }
        });
        // A second visit shows the switch as saved.
        SettingsActivity again = open();
        assertFalse(again.findViewById(R.id.recommend_toggle).isSelected());
    }

    @Test
    public void logoutUnbindsThePhoneAndOpensLogin() {
        String channel = PushOsUtil.getRomName();
        synchronized (api.state()) {
            JsonObject devices = new JsonObject();
            devices.add(channel, new JsonObject());
            courier.add("devices", devices);
        }
        SettingsActivity settings = open();

        tap(settings.findViewById(R.id.tv_log_out));
        assertFalse(AppContext.getInstance().getAccountManager().isLogin());
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals("com.valdanor.deliver.login.activity.LoginActivity", login.getComponent().getClassName());
        waitFor(() -> {
            synchronized (api.state()) {
                return !courier.getAsJsonObject("devices").has(channel);
            }
        });
    }
}
