package com.valdanor.deliver.schedule;

import static com.valdanor.deliver.schedule.ScheduleOrderJobTest.first;
import static com.valdanor.deliver.schedule.ScheduleOrderJobTest.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valdanor.deliver.R;
import com.valdanor.deliver.schedule.dialog.AppointAlertDialog;
import com.valdanor.deliver.schedule.dialog.SelectItemDialog;
import com.valdanor.deliver.schedule.dialog.SelectePostMainDialog;
import com.valdanor.deliver.schedule.dialog.SelecteReportOrgDialog;
import com.valdanor.foundation.uikit.dialog.CommonAlertDialog;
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
 * Dispatching a schedule order: the search (route schedule_order_search, from the list's search
 * icon) finds orders by the tail of the sender's number; a waiting order is appointed to a postman
 * of the branch, or reported to the org above, through AppointAlertDialog and its pickers
 * (reason, postman, receiving org). Reporting for another reason than the postman's own asks for a
 * confirmation first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class, qualifiers = ShownViews.PHONE)
public class ScheduleDispatchJobTest {
    private ApiServer api;
    private ScheduleOrderActivity orders;

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    private RecyclerView waiting() throws Exception {
        api = Courier.signIn();
        orders = ScheduleOrderJobTest.open();
        Thread.sleep(600);
        ShownViews.tap(orders.findViewById(R.id.tv_tab_first));
        RecyclerView list = orders.findViewById(R.id.rv_content);
        first(list, "SO7002");
        return list;
    }

    @Test
    public void searchThenAppointToAPostman() throws Exception {
        RecyclerView list = waiting();
        Thread.sleep(600);
        ShownViews.tap(orders.findViewById(R.id.iv_search));
        Intent opened = ShownViews.started(orders, ScheduleSearchActivity.class);
        ScheduleSearchActivity search = Robolectric.buildActivity(ScheduleSearchActivity.class, opened).setup().get();
        assertEquals("手机号", ((TextView) search.findViewById(R.id.tv_search_type)).getText().toString());
        ((EditText) search.findViewById(R.id.et_search_input)).setText("7102");
        Thread.sleep(600);
        ShownViews.tap(search.findViewById(R.id.tv_search));
        RecyclerView results = search.findViewById(R.id.rv_result_list);
        assertEquals("蒋女士", text(first(results, "SO7002"), R.id.content_text_sender_name));

        // Appoint SO7002 from the list: a reason, then 王师傅 of the branch.
        ShownViews.tap(first(list, "SO7002").findViewById(R.id.sub_btn_appoint_order));
        View appoint = dialog(AppointAlertDialog.class);
        assertEquals("订单指派", text(appoint, R.id.title_text));
        ShownViews.waitFor(() -> "城东站".equals(text(appoint, R.id.current_org_text)));
        pick(appoint, R.id.select_reason_container, SelectItemDialog.class, "快递员休息");
        pick(appoint, R.id.select_target_container, SelectePostMainDialog.class, "王师傅");
        assertEquals("王师傅", text(appoint, R.id.target_name_text));
        ShownViews.tap(appoint.findViewById(R.id.submit_btn));
        ShownViews.waitFor(() -> dialog(AppointAlertDialog.class) == null);
        synchronized (api.state()) {
            JsonObject order = order("SO7002");
            assertEquals("20002", order.get("postman_id").getAsString());
            assertEquals(1, order.get("tab_type").getAsInt());
            assertEquals(1, order.getAsJsonObject("dispatch").get("reason").getAsInt());
        }
        // The list reloads a second later without it.
        first(list, "SO7001");
    }

    @Test
    public void reportForAnotherReasonAfterConfirming() throws Exception {
        RecyclerView list = waiting();
        View so7001 = card(list, "SO7001");
        ShownViews.tap(so7001.findViewById(R.id.sub_btn_report_order));
        View report = dialog(AppointAlertDialog.class);
        assertEquals("订单上报", text(report, R.id.title_text));
        pick(report, R.id.select_reason_container, SelectItemDialog.class, "地址错误");
        pick(report, R.id.select_target_container, SelecteReportOrgDialog.class, "示例快递城区分公司");
        ((EditText) report.findViewById(R.id.remark_input)).setText("地址不详");
        ShownViews.tap(report.findViewById(R.id.submit_btn));
        // The postman reported a parcel too big to pick up: another reason needs a confirmation.
        View confirm = dialog(CommonAlertDialog.class);
        assertEquals("确定继续上报吗", text(confirm, R.id.title));
        Thread.sleep(600);
        ShownViews.tap(confirm.findViewById(R.id.right_button));
        ShownViews.waitFor(() -> dialog(AppointAlertDialog.class) == null);
        synchronized (api.state()) {
            JsonObject order = order("SO7001");
            assertEquals(500, order.get("org_id").getAsInt());
            assertEquals(12, order.getAsJsonObject("dispatch").get("reason").getAsInt());
            assertEquals("地址不详", order.getAsJsonObject("dispatch").get("remark").getAsString());
        }
    }

    private static View card(RecyclerView list, String sn) {
        ShownViews.layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (("寄件单号：" + sn).equals(text(list.getChildAt(i), R.id.content_text_mailorder_sn))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no card of " + sn);
    }

    private JsonObject order(String sn) {
        for (JsonElement order : api.state().array("schedule_orders")) {
            if (order.getAsJsonObject().get("mail_order_sn").getAsString().equals(sn)) {
                return order.getAsJsonObject();
            }
        }
        throw new AssertionError("no order " + sn);
    }

    /** Opens a picker from the row of the dialog, picks the entry with this text and confirms. */
    private void pick(View dialog, int row, Class<? extends DialogFragment> picker, String entry) throws Exception {
        ShownViews.tap(dialog.findViewById(row));
        ShownViews.waitFor(() -> dialog(picker) != null
                && ((RecyclerView) dialog(picker).findViewById(R.id.rv_items)).getAdapter().getItemCount() > 0);
        RecyclerView entries = dialog(picker).findViewById(R.id.rv_items);
        ShownViews.layout(entries);
        for (int i = 0; i < entries.getChildCount(); i++) {
            // The row names a reason or a postman in tv_company_name, an org in tv_title.
            View choice = entries.getChildAt(i);
            if (entry.equals(text(choice, R.id.tv_company_name)) || entry.equals(text(choice, R.id.tv_title))) {
                Thread.sleep(600);
                ShownViews.tap(entries.getChildAt(i));
            }
        }
        ShownViews.tap(dialog(picker).findViewById(R.id.btn_confirm));
    }

    /** The window of the showing dialog of this type; null when none shows. */
    private View dialog(Class<? extends DialogFragment> type) {
        for (Fragment fragment : orders.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
            }
        }
        return null;
    }
}
