package com.valdanor.deliver.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.deliver.R;
import com.valdanor.deliver.printer.dialog.PrinterDialogAdapter;
import com.valdanor.deliver.printer.dialog.PrinterListDialog;
import com.valdanor.deliver.printer.enitiy.PrinterInfoResponse;
import com.valdanor.deliver.printer.printer.PrinterSocketManager;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.Charset;

import apiserver.ApiServer;

/**
 * The printer screens as the home page opens them (routes "printer_manager" and "printer_setting"),
 * with the courier signed in to the API server stand-in. The manager lists the paired printers;
 * connecting one opens an RFCOMM socket and, for a model that needs it, passes the handshake: the
 * server's challenge goes to the printer, the printer's echo to the server, the server's auth code
 * back to the printer, which answers "success". The setting screen saves the template settings and
 * test-prints the server's label on the connected printer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class, qualifiers = "w360dp-h640dp-xxhdpi")
public class PrinterJobTest {
    private static final Charset GB = Charset.forName("GB18030");

    private ApiServer api;
    private JsonObject courier;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        api = Courier.signIn();
        synchronized (api.state()) {
            courier = api.state().accountByMobile(Courier.MOBILE);
        }
        Printers.paired(Printers.device("00:11:22:33:44:55", "QR-386A", Printers.PRINTER),
                Printers.device("00:11:22:33:44:66", "Phone", Printers.PHONE));
        home = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        PrinterSocketManager.getInstance().closeConnection();
        ApiServer.stop();
    }

    private PrinterSettingActivity openSettings(PrinterInfoResponse.PrinterInfoData info) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("printerInfo", info);
        UrlRouter.getInstance().buildRouter("printer_setting").with(bundle).go(home);
        return Printers.opened(home, PrinterSettingActivity.class);
    }

    @Test
    public void editedSettingsAreSavedAndScreenCloses() {
        PrinterInfoResponse.PrinterInfoData info = new PrinterInfoResponse.PrinterInfoData();
        info.setPrint_template(2);
        info.setCustom_offset(1);
        info.setHorizontal_offset(5);
        PrinterSettingActivity activity = openSettings(info);
        // Any template other than 1 shows the second option.
        assertTrue(((RadioButton) activity.findViewById(R.id.print_template_two)).isChecked());

        ShownViews.tap(activity.findViewById(R.id.iv_reverse));
        ShownViews.tap(activity.findViewById(R.id.tv_save));
        ShownViews.waitFor(activity::isFinishing);

        synchronized (api.state()) {
            JsonObject saved = courier.getAsJsonObject("print_settings");
            assertEquals(3, saved.get("print_template").getAsInt());
            assertEquals(1, saved.get("print_reverse").getAsInt());
            assertEquals(1, saved.get("custom_offset").getAsInt());
            assertEquals(5, saved.get("horizontal_offset").getAsInt());
        }
    }

    /** The row of the printer of that name in the list. */
    private static View row(RecyclerView list, String name) {
        return ShownViews.row(list, R.id.tv_name, name);
    }

    @Test
    public void pickingAnotherPrinterInTheTestPrintListDropsTheEarlierOne() {
        BluetoothDevice first = Printers.device("00:11:22:33:44:77", "HM-300", Printers.PRINTER);
        BluetoothDevice second = Printers.device("00:11:22:33:44:88", "HM-310", Printers.PRINTER);
        Printers.paired(first, second);
        // With no printer connected, the test print asks for one in the list dialog.
        PrinterSettingActivity settings = openSettings(new PrinterInfoResponse.PrinterInfoData());
        ShownViews.tap(settings.findViewById(R.id.tv_print_label));
        PrinterListDialog dialog = ShownViews.dialog(settings, PrinterListDialog.class);
        RecyclerView list = dialog.getDialog().findViewById(R.id.rv_printer_list);
        ShownViews.waitFor(() -> row(list, "HM-300") != null && row(list, "HM-310") != null);

        ShownViews.tap(row(list, "HM-300"));
        ShownViews.waitFor(() -> "已连接".contentEquals(((TextView) row(list, "HM-300").findViewById(R.id.tv_status)).getText()));
        ShownViews.waitFor(() -> ((PrinterDialogAdapter) list.getAdapter()).getConnectingDevice() != null);
        ShownViews.tap(row(list, "HM-310"));

        // The earlier printer's link is closed; the picked one is reached over its socket alone.
        assertEquals(1, shadowOf(first).getBluetoothGatts().size());
        assertTrue(shadowOf(second).getBluetoothGatts().isEmpty());
        ShownViews.waitFor(() -> PrinterSocketManager.getInstance().isConnectedTo(second));
    }

    @Test
    public void pairedPrinterConnectsThroughTheHandshakeAndPrintsTheTestLabel() throws Exception {
        UrlRouter.getInstance().open(home, "printer_manager");
        PrinterManagerActivity manager = Printers.opened(home, PrinterManagerActivity.class);
        RecyclerView list = manager.findViewById(R.id.printer_device_list);
        ShownViews.waitFor(() -> list.getChildCount() > 1);
        assertEquals(View.GONE, manager.findViewById(R.id.printer_hint_layout).getVisibility());
        // Only the printer is listed (the phone is not), under the paired header.
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_name);
            names.append(name == null ? "" : name.getText() + ";");
        }
        assertEquals("QR-386A;", names.toString());
        View row = list.getChildAt(1);
        TextView status = row.findViewById(R.id.tv_status);

        ShownViews.tap(row.findViewById(R.id.btn_action));
        DialogFragment menu = (DialogFragment) manager.getSupportFragmentManager().findFragmentByTag("PrinterSettingDialog");
        ShownViews.tap(menu.getDialog().findViewById(R.id.tv_print_first_line));

        // The printer gets the server's challenge, echoes it; the server's auth code comes back.
        BluetoothSocket socket = Printers.connectedSocket();
        byte[] challenge = Printers.received(socket, bytes -> bytes.length >= 8);
        JsonObject device;
        synchronized (api.state()) {
            device = api.state().data.getAsJsonObject("printer_devices").getAsJsonObject("001122334455");
            assertEquals(device.get("random_command").getAsString(), Printers.hex(challenge));
        }
        Printers.answer(socket, challenge);
        byte[] auth = Printers.received(socket, bytes -> bytes.length >= 16);
        synchronized (api.state()) {
            assertEquals(device.get("auth_code").getAsString(), Printers.hex(auth));
        }
        // A collection while the printer answers loses nothing: the screen still hears of the connection.
        System.gc();
        Printers.answer(socket, "success".getBytes(GB));
        ShownViews.waitFor(() -> "已连接".contentEquals(status.getText()));
        assertEquals("QR-386A", UserPrefs.getConnectPrinterName());

        // Test print from the setting screen: the server's label, as the app decodes it, goes to the printer.
        PrinterInfoResponse.PrinterInfoData oneLabel = new PrinterInfoResponse.PrinterInfoData();
        oneLabel.setPrint_template(1);
        PrinterSettingActivity settings = openSettings(oneLabel);
        ShownViews.tap(settings.findViewById(R.id.tv_print_label));
        String label = new String(Printers.received(socket, bytes -> new String(bytes, GB).endsWith("PRINT 1,1\r\n")), GB);
        assertTrue(label, label.startsWith("SIZE 76 mm,130 mm\r\n"));
        assertTrue(label, label.contains("\"打印机：QR-386A\"") && label.contains("\"面单：一联单\""));
    }
}
