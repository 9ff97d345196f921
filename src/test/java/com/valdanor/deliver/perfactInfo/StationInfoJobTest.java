package com.valdanor.deliver.perfactInfo;

import static com.valdanor.testing.ShownViews.tap;
import static com.valdanor.testing.ShownViews.type;
import static com.valdanor.testing.ShownViews.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.deliver.home.HomeTabJobTest;
import com.valdanor.foundation.basekit.pickerview.CostomPickerDialog;
import com.valdanor.foundation.uikit.dialog.ChoosePhotoDialog;
import com.valdanor.testing.CameraApp;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import apiserver.ApiServer;

/**
 * Station information against the API stand-in: the home tab asks a courier without it to fill it
 * in; PerfactInfoActivity finds the service point by its code, takes the opening hours and a
 * photo (CameraApp, uploaded through the upload flow) and submits them (/post/info/perfect);
 * CheckStationInfoActivity then shows what the server holds, the home tab stops asking and offers
 * its 站点信息 shortcut, which it offers only once there is a station.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class StationInfoJobTest {
    private static final String ASK = "完善基础信息，享平台退货流量";
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = Courier.signIn();
        CameraApp.install();
        synchronized (api.state()) {
            // The courier has seen the branch notice already.
            api.state().accountByMobile(Courier.MOBILE).getAsJsonArray("read_alerts").add(101);
        }
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void filledInInformationIsShownAndHomeStopsAsking() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The mine tab loads the courier's user info (the waybill account is open), then home asks.
        tap(main.findViewById(R.id.checked_person));
        tap(main.findViewById(R.id.checked_home));
        TextView tip = main.findViewById(R.id.tip_text);
        waitFor(() -> ASK.equals(tip.getText().toString()));
        // No station yet: no 站点信息 shortcut (its page would have nothing to show).
        assertNull(HomeTabJobTest.shortcut(main, "站点信息"));
        tap(main.findViewById(R.id.tip_action_text));
        PerfactInfoActivity fill = (PerfactInfoActivity) ShownViews.startNext(main);

        type(fill.findViewById(R.id.search_input), "YZ31001");
        RecyclerView points = fill.findViewById(R.id.result_list);
        waitFor(() -> points.getVisibility() == View.VISIBLE && points.getAdapter().getItemCount() == 2);
        ShownViews.layout(points);
        assertEquals("阳光花园驿站", ((TextView) points.getChildAt(0).findViewById(R.id.tv_value)).getText().toString());

        tap(fill.findViewById(R.id.time_select_layout));
        CostomPickerDialog hours = ShownViews.dialog(fill, CostomPickerDialog.class);
        tap(hours.getDialog().findViewById(R.id.btn_confirm));
        assertEquals("09:00-21:00", ((TextView) fill.findViewById(R.id.interval_text)).getText().toString());

        tap(fill.findViewById(R.id.add_layout));
        ChoosePhotoDialog choose = ShownViews.dialog(fill, ChoosePhotoDialog.class);
        tap(choose.getView().findViewById(R.id.album_view));
        CameraApp.shoot(fill);
        waitFor(() -> fill.findViewById(R.id.photo_layout).getVisibility() == View.VISIBLE);

        tap(fill.findViewById(R.id.submit_btn));
        waitFor(fill::isFinishing);
        CheckStationInfoActivity summary = (CheckStationInfoActivity) ShownViews.startNext(fill);
        TextView code = summary.findViewById(R.id.station_number);
        waitFor(() -> "服务点编码：YZ31001".equals(code.getText().toString()));
        assertEquals("阳光花园驿站", ((TextView) summary.findViewById(R.id.post_name)).getText().toString());
        assertEquals("营业时间：09:00-21:00", ((TextView) summary.findViewById(R.id.time)).getText().toString());
        assertEquals("阳光花园3栋底商101", ((TextView) summary.findViewById(R.id.address)).getText().toString());
        synchronized (api.state()) {
            JsonObject station = api.state().accountByMobile(Courier.MOBILE).getAsJsonObject("station");
            assertEquals("YZ31001", station.get("post_code").getAsString());
            assertTrue(station.getAsJsonArray("post_image_urls").get(0).getAsString()
                    .startsWith("https://img.mediahub.example/upload/deliver-post-photo/"));
        }

        // Back on the home tab, it no longer asks, and the 站点信息 shortcut opens the summary.
        tap(main.findViewById(R.id.checked_msg));
        tap(main.findViewById(R.id.checked_home));
        waitFor(() -> main.findViewById(R.id.perfect_info_layout).getVisibility() == View.GONE);
        tap(HomeTabJobTest.shortcut(main, "站点信息"));
        ShownViews.started(main, CheckStationInfoActivity.class);
    }

    @Test
    public void hoursCanBePickedAgainAfterTheScreenTurns() throws Exception {
        ActivityController<PerfactInfoActivity> screen = Robolectric.buildActivity(PerfactInfoActivity.class).setup();
        tap(screen.get().findViewById(R.id.time_select_layout));
        ShownViews.dialog(screen.get(), CostomPickerDialog.class);
        // Turning the phone rebuilds the screen; the picker it restores closes.
        PerfactInfoActivity turned = screen.recreate().get();
        ShownViews.idle();
        assertNull(ShownViews.shownDialog(turned, CostomPickerDialog.class));
        tap(turned.findViewById(R.id.time_select_layout));
        tap(ShownViews.dialog(turned, CostomPickerDialog.class).getDialog().findViewById(R.id.btn_confirm));
        assertEquals("09:00-21:00", ((TextView) turned.findViewById(R.id.interval_text)).getText().toString());
    }
}
