package com.valdanor.deliver.schedule;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.foundation.uikit.KvStore;
import com.valdanor.pinduoduo.upgrade.UpgradeTestServer;
import com.valdanor.startup.initTask.QuickCallInitTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The schedule order list (route "schedule_order", opened from the home page with show_all_order):
 * it queries the branch's dispatch orders from the app's server and shows them as cards; the tab
 * row switches the query's tab_type.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleOrderJobTest {
    private static final String QUERY = "/api/logistics_roubaix/schedule/order/query";
    private UpgradeTestServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new QuickCallInitTask().init(app);
        KvStore.markNotFirstLaunch(app);
        server = new UpgradeTestServer("/net/server.p12");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void ordersAreQueriedAndShownAsCards() throws Exception {
        server.reply(QUERY, "{\"success\":true,\"error_code\":0,\"data\":{\"total\":1,\"has_next_page\":false,"
                + "\"list\":[{\"mail_order_sn\":\"M100\",\"org_id\":7,\"allow_report\":true,\"sender_name\":\"Li Lei\","
                + "\"sender_address\":\"3 Lake Road\",\"postman_name\":\"Wang\",\"schedule_type\":2}]}}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleOrderActivity.class)
                .putExtra("show_all_order", true);
        ScheduleOrderActivity activity = Robolectric.buildActivity(ScheduleOrderActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_content);
        UpgradeTestServer.waitFor(() -> list.getChildCount() > 0);

        JSONObject sent = new JSONObject(server.find(QUERY).body);
        assertEquals("1", sent.getString("tab_type"));
        assertEquals("10", sent.getString("page_size"));
        View card = list.getChildAt(0);
        assertEquals("Li Lei", text(card, R.id.content_text_sender_name));
        assertEquals("寄件单号：M100", text(card, R.id.content_text_mailorder_sn));
        assertEquals("上报单", text(card, R.id.tv_schedule_type));
        assertEquals(View.VISIBLE, card.findViewById(R.id.sub_btn_report_order).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.sub_btn_appoint_order).getVisibility());

        server.requests.clear();
        activity.findViewById(R.id.tv_tab_first).performClick();
        UpgradeTestServer.waitFor(() -> server.find(QUERY) != null);
        assertEquals("2", new JSONObject(server.find(QUERY).body).getString("tab_type"));
    }
}
