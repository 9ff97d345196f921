package com.valdanor.deliver.assignment.mall;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.deliver.assignment.mall.ui.MallAssignmentActivity;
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
 * The mall task screen (route "mall_task", opened from the task list's mall entry): its first page
 * loads the status tabs, then the tasks of the selected status, and shows them as cards.
 */
@RunWith(RobolectricTestRunner.class)
public class MallTaskJobTest {
    private static final String TABS = "/api/logistics_roubaix/kiana/mall/delivery/task/tab";
    private static final String LIST = "/api/logistics_roubaix/kiana/mall/delivery/task/list";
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

    @Test
    public void tabsThenTasksAreLoadedAndShown() throws Exception {
        server.reply(TABS, "{\"success\":true,\"error_code\":0,\"result\":{\"tab_list\":"
                + "[{\"code\":0,\"desc\":\"待揽收\"},{\"code\":1,\"desc\":\"待核重\"}]}}");
        server.reply(LIST, "{\"success\":true,\"error_code\":0,\"result\":{\"has_next_page\":false,\"page_no\":1,"
                + "\"page_size\":10,\"total_count\":1,\"result_list\":[{\"branch_id\":5,\"receipt_sn\":\"R9\","
                + "\"show_status\":0,\"show_status_desc\":\"待揽收\",\"sender_address\":\"12 Shore Rd\","
                + "\"sender_contact\":\"Zhao\",\"tag_list\":[]}]}}");
        MallAssignmentActivity activity = Robolectric.buildActivity(MallAssignmentActivity.class).setup().get();
        UpgradeTestServer.waitFor(() -> card(activity) != null);

        // The first page asks for the selected tab's status; the finished page beside it asks for
        // the terminal status.
        JSONObject sent = null;
        for (UpgradeTestServer.Request request : server.requests) {
            if (request.path.equals(LIST) && new JSONObject(request.body).getInt("show_status") == 0) {
                sent = new JSONObject(request.body);
            }
        }
        assertEquals(1, sent.getInt("page"));
        View card = card(activity);
        assertEquals("待揽收", ((TextView) card.findViewById(R.id.tv_head_title)).getText().toString());
        assertEquals("12 Shore Rd", ((TextView) card.findViewById(R.id.tv_status)).getText().toString());
    }

    private static View card(MallAssignmentActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recy_order);
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.tv_head_title) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
