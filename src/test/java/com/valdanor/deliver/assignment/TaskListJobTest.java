package com.valdanor.deliver.assignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.upgrade.UpgradeTestServer;
import com.valdanor.testing.ReturningApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The courier task list tab of the main screen: a tap on it shows AssignmentFragment, which loads the status pages, then the first page of tasks of the selected
 * status, from the app's server and binds them as task cards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class TaskListJobTest {
    private static final String PAGES = "/api/logistics_roubaix/task/list/page";
    private static final String QUERY = "/api/logistics_roubaix/task/list/query";
    private UpgradeTestServer server;

    @Before
    public void setUp() throws Exception {
        server = new UpgradeTestServer("/net/server.p12");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tabLoadsStatusPagesThenTasks() throws Exception {
        server.reply(PAGES, "{\"success\":true,\"error_code\":0,\"data\":{\"is_poi_group\":false,\"trans_task_count\":0,"
                + "\"page_info_list\":[{\"task_status_code\":\"wait_pick\",\"task_status_desc\":\"待揽收\",\"task_count\":1,"
                + "\"query_field_list\":[{\"code\":\"all\",\"type\":1,\"desc\":\"全部\"}]}]}}");
        server.reply(QUERY, "{\"success\":true,\"error_code\":0,\"data\":{\"task_total\":1,\"has_next_page\":false,"
                + "\"stats_list\":[{\"task_status_code\":\"wait_pick\",\"task_count\":1}],"
                + "\"task_list\":[{\"task_id\":11,\"sender_name\":\"Han Mei\",\"sender_addr_detail\":\"8 Hill St\","
                + "\"task_status\":1,\"task_status_desc\":\"待揽收\",\"pick_code\":\"A1\"}]}}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.checked_assignment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.task_list);
        UpgradeTestServer.waitFor(() -> findCard(list) != null);

        JSONObject sent = new JSONObject(server.find(QUERY).body);
        assertEquals("wait_pick", sent.getString("task_status_code"));
        assertEquals("all", sent.getJSONArray("query_field_list").getJSONObject(0).getString("code"));
        View card = findCard(list);
        assertEquals("Han Mei", ((TextView) card.findViewById(R.id.tv_sender_name)).getText().toString());
        assertTrue(((TextView) card.findViewById(R.id.tv_address)).getText().toString().contains("8 Hill St"));
    }

    private static View findCard(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.tv_sender_name) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
