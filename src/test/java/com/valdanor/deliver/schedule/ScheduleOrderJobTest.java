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
import com.valdanor.startup.initTask.MmkvInitTask;
import com.valdanor.startup.initTask.QuickCallInitTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;
import com.valdanor.testing.Courier;

/**
 * The schedule order list (route "schedule_order", opened from the home page with show_all_order):
 * it queries the branch's dispatch orders from the API server stand-in (stubs/apiserver, logged in
 * as its courier) and shows them as cards; the tab row switches between the waiting orders
 * (tab_type 1, SO7002 past its deadline first) and the dispatched ones (SO7003).
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleOrderJobTest {
    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new MmkvInitTask().init(app);
        new QuickCallInitTask().init(app);
        KvStore.markNotFirstLaunch(app);
        Courier.signIn();
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void ordersAreQueriedAndShownAsCards() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleOrderActivity.class)
                .putExtra("show_all_order", true);
        ScheduleOrderActivity activity = Robolectric.buildActivity(ScheduleOrderActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_content);
        UpgradeTestServer.waitFor(() -> list.getChildCount() > 0);

        View card = list.getChildAt(0);
        assertEquals("蒋女士", text(card, R.id.content_text_sender_name));
        assertEquals("寄件单号：SO7002", text(card, R.id.content_text_mailorder_sn));
        assertEquals("上报单", text(card, R.id.tv_schedule_type));
        assertEquals(View.GONE, card.findViewById(R.id.sub_btn_report_order).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.sub_btn_appoint_order).getVisibility());

        activity.findViewById(R.id.tv_tab_first).performClick();
        UpgradeTestServer.waitFor(() -> list.getChildCount() > 0
                && "寄件单号：SO7003".equals(text(list.getChildAt(0), R.id.content_text_mailorder_sn)));
    }
}
