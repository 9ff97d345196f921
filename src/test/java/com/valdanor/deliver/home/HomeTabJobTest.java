package com.valdanor.deliver.home;

import static com.valdanor.testing.ShownViews.tap;
import static com.valdanor.testing.ShownViews.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.deliver.printer.PrinterSettingActivity;
import com.valdanor.deliver.printer.enitiy.PrinterInfoResponse;
import com.valdanor.foundation.uikit.dialog.CommonAlertDialog;
import com.valdanor.foundation.uikit.dialog.HomeCommonShowDialog;
import com.valdanor.foundation.uikit.dialog.HomeSignDialog;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import apiserver.ApiServer;

/**
 * The home tab of the main screen for the signed-in courier (the API stand-in's): its pop-ups
 * (HomeDialogHelper asks /home/alert each time the tab shows and marks what it showed read), and
 * its printer panel (HomePrintView lists the paired Bluetooth printers, Robolectric's shadows).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class HomeTabJobTest {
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
    public void alertsOfEachKindShowOnceAndAreMarkedRead() {
        synchronized (api.state()) {
            JsonArray alerts = api.state().array("home_alerts");
            alerts.add(new JsonParser().parse("{\"alert_use\":102,\"alert_type\":1,\"action\":1,\"jump_url\":\"feedback\","
                    + "\"image_url\":\"https://img.mediahub.example/banner/feedback.png\"}"));
            alerts.add(new JsonParser().parse("{\"alert_use\":103,\"alert_type\":3,\"title\":\"服务协议更新\","
                    + "\"content_list\":[{\"text\":\"请阅读新版服务协议\",\"content_type\":1,\"alignment\":1}],"
                    + "\"button_list\":[{\"action\":1,\"button_text\":\"同意\",\"button_api\":\"\"}]}"));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The cold start shows the branch notice (type 2) as a plain alert.
        CommonAlertDialog notice = ShownViews.dialog(main, CommonAlertDialog.class);
        assertEquals("本周六城东站盘点，请于18点前回站交件。",
                ((TextView) notice.getView().findViewById(R.id.title)).getText().toString());
        waitFor(() -> readAlerts().contains(101));
        tap(notice.getView().findViewById(R.id.right_button));

        // Each later visit of the tab shows the next unread one: the image pop-up (type 1) ...
        reopenHomeTab(main);
        HomeCommonShowDialog image = ShownViews.dialog(main, HomeCommonShowDialog.class);
        waitFor(() -> readAlerts().contains(102));
        tap(image.getView().findViewById(R.id.tv_home_alert_close));

        // ... then the sign dialog (type 3) with its title, content and button.
        reopenHomeTab(main);
        HomeSignDialog sign = ShownViews.dialog(main, HomeSignDialog.class);
        View signView = sign.getView();
        assertEquals("服务协议更新", ((TextView) signView.findViewById(R.id.tv_home_sign_dialog_title)).getText().toString());
        assertEquals("请阅读新版服务协议", ((TextView) signView.findViewById(R.id.tv_home_sign_dialog_content)).getText().toString());
        TextView agree = signView.findViewById(R.id.tv_home_alert_close);
        assertEquals("同意", agree.getText().toString());
        waitFor(() -> readAlerts().contains(103));
        tap(agree);

        // All read: the next visit shows nothing.
        reopenHomeTab(main);
        ShownViews.settle();
        assertNull(ShownViews.shownDialog(main, DialogFragment.class));
        assertEquals(Arrays.asList(101, 102, 103), readAlerts());
    }

    @Test
    public void printerPanelListsPairedPrintersSetsDefaultAndOpensTemplate() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // An imaging device with the printer bit (0x0680) and a phone (0x020C).
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                bonded("00:11:22:33:44:55", "QR-386A", 0x0680), bonded("00:11:22:33:44:66", "Phone", 0x020C))));
        synchronized (api.state()) {
            // The courier has seen the branch notice already.
            api.state().accountByMobile(Courier.MOBILE).getAsJsonArray("read_alerts").add(101);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView printers = main.findViewById(R.id.rv_recycle_view);
        waitFor(() -> printers.getAdapter().getItemCount() == 1);
        ShownViews.layout(printers);
        View row = printers.getChildAt(0);
        assertEquals("QR-386A", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());

        // The row's action: "设为默认打印机" saves it at the server.
        tap(row.findViewById(R.id.btn_action));
        DialogFragment options = ShownViews.dialog(main, DialogFragment.class);
        TextView setDefault = options.getView().findViewById(R.id.tv_print_second_line);
        assertEquals("设为默认打印机", setDefault.getText().toString());
        tap(setDefault);
        waitFor(() -> "设置成功".equals(ShownViews.activityToast(main)));
        synchronized (api.state()) {
            assertEquals("QR-386A", api.state().accountByMobile(Courier.MOBILE)
                    .getAsJsonObject("print_settings").get("printer_name").getAsString());
        }

        // "打印模板" opens the printer settings with the template the server holds.
        tap(main.findViewById(R.id.tv_print_template));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PrinterSettingActivity.class.getName(), next.getComponent().getClassName());
        PrinterInfoResponse.PrinterInfoData info = (PrinterInfoResponse.PrinterInfoData) next.getSerializableExtra("printerInfo");
        assertEquals(1, info.getPrint_template());
    }

    /**
     * The home tab's shortcut with this title, once the home page's shortcuts are shown; null when
     * the server offers none such. The window is scrolled to it, as the courier scrolls.
     */
    public static View shortcut(MainActivity main, String title) {
        RecyclerView shortcuts = main.findViewById(R.id.bottom_list);
        waitFor(() -> shortcuts.getAdapter().getItemCount() > 0);
        ShownViews.layout(shortcuts);
        for (int i = 0; i < shortcuts.getChildCount(); i++) {
            View item = shortcuts.getChildAt(i);
            if (title.contentEquals(((TextView) item.findViewById(R.id.shortcut_title)).getText())) {
                item.requestRectangleOnScreen(new Rect(0, 0, item.getWidth(), item.getHeight()), true);
                return item;
            }
        }
        return null;
    }

    private static BluetoothDevice bonded(String address, String name, int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, deviceClass)));
        return device;
    }


    private void reopenHomeTab(MainActivity main) {
        tap(main.findViewById(R.id.checked_msg));
        tap(main.findViewById(R.id.checked_home));
    }

    private List<Integer> readAlerts() {
        synchronized (api.state()) {
            List<Integer> read = new ArrayList<>();
            for (JsonElement use : api.state().accountByMobile(Courier.MOBILE).getAsJsonArray("read_alerts")) {
                read.add(use.getAsInt());
            }
            return read;
        }
    }
}
