package com.valdanor.deliver.personal.activity;

import static com.valdanor.testing.ShownViews.tap;
import static com.valdanor.testing.ShownViews.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.utils.PushOsUtil;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import apiserver.ApiServer;

/**
 * The settings screen (route setting) against the API stand-in: what the server's settings query
 * holds is shown, the recommend-goods switch is saved at the server, and logging out unbinds the
 * phone's push channel at the server and opens the login page. Every account reaches it from the
 * 设置 entry of the mine tab, here one invited to a branch that it hasn't joined yet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class SettingsJobTest {
    private ApiServer api;
    private JsonObject courier;

    private void signIn(String mobile) throws Exception {
        api = Courier.signIn(mobile);
        synchronized (api.state()) {
            courier = api.state().accountByMobile(mobile);
        }
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    private SettingsActivity open() {
        return loaded((SettingsActivity) ShownViews.openRoute("setting"));
    }

    /** The settings screen once it shows what the server's query holds. */
    private static SettingsActivity loaded(SettingsActivity settings) {
        TextView record = settings.findViewById(R.id.text_record);
        waitFor(() -> "ICP备案号：沪ICP备00000000号-1".equals(record.getText().toString()));
        return settings;
    }

    /** The entry with this label in the courier's row of the mine tab, once the server's are shown. */
    public static View entry(MainActivity main, String label) {
        View[] entry = new View[1];
        waitFor(() -> {
            ShownViews.layout(main.findViewById(R.id.home_list));
            RecyclerView entries = main.findViewById(R.id.goods_list);
            for (int i = 0; entries != null && i < entries.getChildCount(); i++) {
                TextView text = entries.getChildAt(i).findViewById(R.id.tv_label);
                entry[0] = label.contentEquals(text.getText()) ? entries.getChildAt(i) : entry[0];
            }
            return entry[0] != null;
        });
        return entry[0];
    }

    @Test
    public void queryIsShownAndTheRecommendSwitchIsSaved() throws Exception {
        signIn(Courier.MOBILE);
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
    public void logoutUnbindsThePhoneAndOpensLogin() throws Exception {
        signIn("13900139001");
        String channel = PushOsUtil.getRomName();
        synchronized (api.state()) {
            JsonObject devices = new JsonObject();
            devices.add(channel, new JsonObject());
            courier.add("devices", devices);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.checked_person));
        tap(entry(main, "设置"));
        SettingsActivity settings = loaded(ShownViews.next(SettingsActivity.class));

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
