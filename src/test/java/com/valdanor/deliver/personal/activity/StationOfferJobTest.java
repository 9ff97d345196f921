package com.valdanor.deliver.personal.activity;

import static com.valdanor.testing.ShownViews.tap;
import static com.valdanor.testing.ShownViews.type;
import static com.valdanor.testing.ShownViews.waitFor;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valdanor.deliver.R;
import com.valdanor.deliver.personal.dialog.EditPriceAlertDialog;
import com.valdanor.foundation.uikit.dialog.CommonAlertDialog;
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
 * The station's freight quotes (route station_offer_activity) against the API stand-in: the list
 * of destinations, a price edited in EditPriceAlertDialog is saved and the list reloads with it,
 * and "恢复默认" puts the server's default quotes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class StationOfferJobTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = Courier.signIn();
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void editedPriceIsSavedAndListedThenRestored() {
        StationOfferActivity offers = (StationOfferActivity) ShownViews.openRoute("station_offer_activity");
        RecyclerView list = offers.findViewById(R.id.lv_template_list);
        waitFor(() -> row(list, "江苏") != null);
        assertEquals("寄出地：上海", ((TextView) offers.findViewById(R.id.tv_address)).getText().toString());
        assertEquals("8.00", text(row(list, "江苏"), R.id.tv_first_weight));

        tap(row(list, "江苏").findViewById(R.id.rl_offer));
        EditPriceAlertDialog edit = ShownViews.dialog(offers, EditPriceAlertDialog.class);
        type(edit.getView().findViewById(R.id.first_weight_price), "9.5");
        type(edit.getView().findViewById(R.id.second_price), "2.5");
        tap(edit.getView().findViewById(R.id.confirm));

        waitFor(() -> row(list, "江苏") != null && "9.50".equals(text(row(list, "江苏"), R.id.tv_first_weight)));
        assertEquals("2.50", text(row(list, "江苏"), R.id.tv_other_weight));
        assertEquals("9.50", savedFirstPrice("320000"));

        tap(offers.findViewById(R.id.tv_restore_default));
        CommonAlertDialog confirm = ShownViews.dialog(offers, CommonAlertDialog.class);
        TextView restore = confirm.getView().findViewById(R.id.right_button);
        assertEquals("恢复", restore.getText().toString());
        tap(restore);
        waitFor(() -> row(list, "江苏") != null && "8.00".equals(text(row(list, "江苏"), R.id.tv_first_weight)));
        assertEquals("8.00", savedFirstPrice("320000"));
    }

    private String savedFirstPrice(String receiveId) {
        synchronized (api.state()) {
            JsonObject freight = api.state().accountByMobile(Courier.MOBILE).getAsJsonObject("freight_template");
            for (JsonElement row : freight.getAsJsonArray("template")) {
                if (row.getAsJsonObject().get("receive_id").getAsString().equals(receiveId)) {
                    return row.getAsJsonObject().get("first_price").getAsString();
                }
            }
            return null;
        }
    }

    /** The laid-out row of the destination, or null. */
    private static View row(RecyclerView list, String destination) {
        return ShownViews.row(list, R.id.tv_name, destination);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
