package com.valdanor.deliver.schedule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.deliver.home.HomeTabJobTest;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import apiserver.ApiServer;

/**
 * The schedule order list, opened from the home tab's shortcut 调度订单 (its link carries
 * show_all_order and schedule_count, the waiting orders' count): it queries the branch's dispatch
 * orders from the API server stand-in and shows them as cards. It opens on tab_type 1 (the
 * dispatched order SO7003); the 待调度 tab asks tab_type 2, the orders waiting (SO7002, past its
 * deadline, first), and its total replaces the count shown beside the tabs; the 已调度 tab shows
 * the dispatched ones again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class, qualifiers = ShownViews.PHONE)
public class ScheduleOrderJobTest {

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /** Opens the schedule orders from the home tab's shortcut. */
    static ScheduleOrderActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShownViews.tap(HomeTabJobTest.shortcut(main, "调度订单"));
        Intent opened = ShownViews.started(main, ScheduleOrderActivity.class);
        return Robolectric.buildActivity(ScheduleOrderActivity.class, opened).setup().get();
    }

    /** Waits until the list's first card is the order's, and returns it. */
    static View first(RecyclerView list, String sn) {
        View[] card = new View[1];
        ShownViews.waitFor(() -> {
            ShownViews.layout(list);
            card[0] = null;
            for (int i = list.getChildCount() - 1; i >= 0; i--) {
                card[0] = list.getChildAt(i).findViewById(R.id.content_text_mailorder_sn) != null ? list.getChildAt(i) : card[0];
            }
            return card[0] != null && ("寄件单号：" + sn).equals(text(card[0], R.id.content_text_mailorder_sn));
        });
        return card[0];
    }

    @Test
    public void ordersAreQueriedAndShownAsCards() throws Exception {
        Courier.signIn();
        ScheduleOrderActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.rv_content);
        TextView count = activity.findViewById(R.id.tv_list_count);
        assertEquals("沈先生", text(first(list, "SO7003"), R.id.content_text_sender_name));
        // The count the link brought, until the waiting tab's own total replaces it.
        assertEquals("2", count.getText().toString());

        Thread.sleep(600);
        ShownViews.tap(activity.findViewById(R.id.tv_tab_first));
        View card = first(list, "SO7002");
        assertEquals("待调度", ((TextView) activity.findViewById(R.id.tv_tab_first)).getText().toString());
        assertEquals("蒋女士", text(card, R.id.content_text_sender_name));
        assertEquals("上报单", text(card, R.id.tv_schedule_type));
        assertEquals(View.GONE, card.findViewById(R.id.sub_btn_report_order).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.sub_btn_appoint_order).getVisibility());
        assertEquals("2", count.getText().toString());

        // Back to the dispatched orders.
        ShownViews.tap(activity.findViewById(R.id.tv_tab_second));
        assertEquals("已调度", ((TextView) activity.findViewById(R.id.tv_tab_second)).getText().toString());
        assertEquals("沈先生", text(first(list, "SO7003"), R.id.content_text_sender_name));
    }

    /** The order cards the list shows after the replies in flight have come back. */
    static int cards(RecyclerView list) {
        ShownViews.settle();
        ShownViews.layout(list);
        int cards = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            cards += list.getChildAt(i).findViewById(R.id.content_text_mailorder_sn) != null ? 1 : 0;
        }
        return cards;
    }

    /** Opens the order type filter, checks the choice (0: none) and confirms. */
    static void filter(ScheduleOrderActivity activity, int choice) {
        ShownViews.tap(activity.findViewById(R.id.rl_order_type_filter));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (choice != 0) {
            popup.getContentView().findViewById(choice).performClick();
        }
        popup.getContentView().findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void aConfirmedFilterStaysWhenThePopupIsConfirmedAgain() throws Exception {
        Courier.signIn();
        ScheduleOrderActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.rv_content);
        first(list, "SO7003");
        ShownViews.tap(activity.findViewById(R.id.tv_tab_first));
        first(list, "SO7002");
        assertEquals(2, cards(list));

        // Only the waiting order past its deadline.
        filter(activity, R.id.rb_over);
        assertEquals(1, cards(list));
        assertEquals("寄件单号：SO7002", text(list.getChildAt(0), R.id.content_text_mailorder_sn));
        // The filter's label names the choice made.
        assertEquals("已超时", text(activity.findViewById(R.id.rl_order_type_filter), R.id.tv_title));
        // Opened again and confirmed as it shows: the same filter and list.
        filter(activity, 0);
        assertEquals(1, cards(list));
        assertEquals("寄件单号：SO7002", text(list.getChildAt(0), R.id.content_text_mailorder_sn));
    }
}
