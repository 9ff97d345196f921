package com.valdanor.deliver.home.miandan;

import static com.valdanor.testing.ShownViews.tap;
import static com.valdanor.testing.ShownViews.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.foundation.uikit.dialog.CommonAlertDialog;
import com.valdanor.testing.ShownViews;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import apiserver.ApiServer;

/**
 * The courier's electronic waybill account, from the home tab of the main screen against the API
 * stand-in: an open account's card leads (route electronic_face_sheet) to MianDanActivity, whose
 * ±100 buttons save the low-balance threshold; an account not yet open is applied for from the
 * home card, and the branch (one that opens accounts at once) opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class WaybillAccountJobTest {
    private ApiServer api;
    private JsonObject waybill;

    @Before
    public void setUp() throws Exception {
        api = Courier.signIn();
        synchronized (api.state()) {
            JsonObject courier = api.state().accountByMobile(Courier.MOBILE);
            // The courier has seen the branch notice already.
            courier.getAsJsonArray("read_alerts").add(101);
            waybill = courier.getAsJsonObject("waybill_account");
        }
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void accountPageShowsBalanceAndButtonsSetTheThreshold() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView balance = main.findViewById(R.id.balance_detail_text);
        waitFor(() -> "剩余面单 120".equals(balance.getText().toString()));
        tap(main.findViewById(R.id.notice_layout));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MianDanActivity.class.getName(), next.getComponent().getClassName());

        MianDanActivity page = Robolectric.buildActivity(MianDanActivity.class, next).setup().get();
        TextView threshold = page.findViewById(R.id.threshold_edit);
        waitFor(() -> "50".equals(threshold.getText().toString()));
        assertEquals("120", text(page, R.id.balance_text));
        assertEquals("示例快递/城东站", text(page, R.id.site_text));
        assertEquals("已开启", text(page, R.id.alarm_state_text));

        // Each tap saves at once; the page then reloads what the server holds.
        tap(page.findViewById(R.id.increase_button));
        assertEquals("150", threshold.getText().toString());
        waitFor(() -> threshold(150));
        ShownViews.settle();
        tap(page.findViewById(R.id.increase_button));
        waitFor(() -> threshold(250));
        ShownViews.settle();
        tap(page.findViewById(R.id.decrease_button));
        waitFor(() -> threshold(150));
        ShownViews.settle();
        assertEquals("150", threshold.getText().toString());
        synchronized (api.state()) {
            assertEquals(1, waybill.get("balance_alarm").getAsInt());
        }
    }

    @Test
    public void accountNotYetOpenIsAppliedForFromTheHomeCard() {
        synchronized (api.state()) {
            waybill.addProperty("waybill_status_code", 0);
            waybill.addProperty("waybill_balance", 0);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = main.findViewById(R.id.unopened_title);
        waitFor(() -> "未开通电子面单".equals(title.getText().toString()));
        TextView apply = main.findViewById(R.id.action_btn);
        assertEquals("申请开通", apply.getText().toString());

        tap(apply);
        CommonAlertDialog dialog = ShownViews.dialog(main, CommonAlertDialog.class);
        assertEquals("开通电子面单服务", text(dialog.getView(), R.id.title));
        tap(dialog.getView().findViewById(R.id.right_button));

        // The branch opens accounts at once; the home card then shows the open account.
        waitFor(() -> main.findViewById(R.id.waybill_info_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.waybill_status_layout).getVisibility());
        assertEquals("面单余额不足，剩余 0", ((TextView) main.findViewById(R.id.balance_detail_text)).getText().toString());
        synchronized (api.state()) {
            assertEquals(20, waybill.get("waybill_status_code").getAsInt());
        }
    }

    private boolean threshold(int value) {
        synchronized (api.state()) {
            return waybill.get("balance_threshold").getAsInt() == value;
        }
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
