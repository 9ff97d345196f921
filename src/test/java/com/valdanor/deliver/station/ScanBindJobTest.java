package com.valdanor.deliver.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.deliver.home.HomeTabJobTest;
import com.valdanor.deliver.web.WebActivity;
import com.valdanor.foundation.uikit.dialog.CheckDialog;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

import apiserver.ApiServer;

/**
 * The QR scan screen in mode 1 (accept a mail order), opened from the home tab's shortcut 扫码收件,
 * whose link "qrcode_scanning?scan_in=1" the server gives (its query parameters arrive as string
 * extras). The server's tutorial shows until the courier's first accept. The decoder's native
 * library is fetched on demand and is not on this host, so the screen offers the retry dialog;
 * what the screen does with a decoded code (acceptMailOrder, called from the decode timer) is then
 * driven directly: an order of another branch is refused with the server's message, one of the
 * courier's branch becomes the courier's task and its detail page opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class, qualifiers = ShownViews.PHONE)
public class ScanBindJobTest {

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void scannedMailOrderIsAccepted() throws Exception {
        ApiServer api = Courier.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShownViews.tap(HomeTabJobTest.shortcut(main, "扫码收件"));
        Intent opened = ShownViews.started(main, ScanBindActivity.class);
        ScanBindActivity scan = Robolectric.buildActivity(ScanBindActivity.class, opened).setup().get();
        assertEquals("扫码收件", ((TextView) scan.findViewById(R.id.status_text)).getText().toString());
        assertFalse(scan.findViewById(R.id.manual_search_layout).isShown());

        // The tutorial until the first accept; a tap on it closes it.
        ShownViews.waitFor(() -> dialog(scan, CheckDialog.class) != null);
        ShownViews.tap(dialog(scan, CheckDialog.class).findViewById(R.id.check_dialog_photo));
        assertTrue(dialog(scan, CheckDialog.class) == null);

        // No decoder library here: the retry dialog.
        ShownViews.waitFor(() -> scan.getSupportFragmentManager().findFragmentByTag("checkPxingSo") != null);
        View retry = ((DialogFragment) scan.getSupportFragmentManager().findFragmentByTag("checkPxingSo")).getDialog()
                .getWindow().getDecorView();
        assertEquals("马上重试", ((TextView) retry.findViewById(R.id.normal_confirm_tv)).getText().toString());
        assertEquals("暂不扫码", ((TextView) retry.findViewById(R.id.normal_cancel_tv)).getText().toString());

        Method decoded = ScanBindActivity.class.getDeclaredMethod("acceptMailOrder", String.class);
        decoded.setAccessible(true);
        decoded.invoke(scan, "MO6002");
        ShownViews.waitFor(() -> "该寄件单不属于您的网点".equals(ShownViews.toast(scan)));
        assertFalse(scan.isFinishing());

        decoded.invoke(scan, "MO6001");
        Intent detail = ShownViews.started(scan, WebActivity.class);
        assertTrue(scan.isFinishing());
        synchronized (api.state()) {
            JsonObject order = api.state().array("mail_orders").get(0).getAsJsonObject();
            JsonObject task = task(api, order.get("task_id").getAsLong());
            assertEquals(20001, task.get("emp_id").getAsInt());
            assertEquals("刘女士", task.get("sender_name").getAsString());
            assertEquals(task.get("detail_url").getAsString(), detail.getStringExtra("url"));
        }
    }

    private static JsonObject task(ApiServer api, long id) {
        for (JsonElement task : api.state().array("tasks")) {
            if (task.getAsJsonObject().get("task_id").getAsLong() == id) {
                return task.getAsJsonObject();
            }
        }
        throw new AssertionError("no task " + id);
    }

    private static View dialog(ScanBindActivity scan, Class<? extends DialogFragment> type) {
        for (Fragment fragment : scan.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
            }
        }
        return null;
    }
}
