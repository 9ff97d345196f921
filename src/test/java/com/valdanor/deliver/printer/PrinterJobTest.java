package com.valdanor.deliver.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.deliver.printer.enitiy.PrinterInfoResponse;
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
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The printer screens. The printer manager (route "printer_manager") lists the paired Bluetooth
 * printers; the printer setting screen (route "printer_setting") as the printer list opens it with the
 * printer's template settings: an edit is saved to the app's server (127.0.0.1 through the test
 * hosts file) and the screen closes on success.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterJobTest {

    private static BluetoothDevice bonded(String address, String name, int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadow = org.robolectric.Shadows.shadowOf(device);
        shadow.setName(name);
        shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, deviceClass)));
        return device;
    }

    private static final String SAVE = "/api/logistics_roubaix/waybill/print_template/set";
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
    public void editedSettingsAreSavedAndScreenCloses() throws Exception {
        PrinterInfoResponse.PrinterInfoData info = new PrinterInfoResponse.PrinterInfoData();
        info.setPrint_template(2);
        info.setCustom_offset(1);
        info.setHorizontal_offset(5);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrinterSettingActivity.class)
                .putExtra("printerInfo", info);
        PrinterSettingActivity activity = Robolectric.buildActivity(PrinterSettingActivity.class, intent).setup().get();
        // Any template other than 1 shows the second option.
        assertTrue(((RadioButton) activity.findViewById(R.id.print_template_two)).isChecked());

        activity.findViewById(R.id.iv_reverse).performClick();
        server.reply(SAVE, "{\"success\":true,\"error_code\":0}");
        activity.findViewById(R.id.tv_save).performClick();
        UpgradeTestServer.waitFor(activity::isFinishing);

        JSONObject sent = new JSONObject(server.find(SAVE).body);
        assertEquals(3, sent.getInt("print_template"));
        assertEquals(1, sent.getInt("print_reverse"));
        assertEquals(1, sent.getInt("custom_offset"));
        assertEquals(5, sent.getInt("horizontal_offset"));
    }

    @Test
    public void pairedPrintersAreListed() {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        org.robolectric.Shadows.shadowOf(adapter).setEnabled(true);
        // Major class imaging (0x0600) with the printer bit (0x80), and a phone (0x0200).
        org.robolectric.Shadows.shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                bonded("00:11:22:33:44:55", "QR-386A", 0x0680), bonded("00:11:22:33:44:66", "Phone", 0x020C))));

        PrinterManagerActivity activity = Robolectric.buildActivity(PrinterManagerActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.printer_device_list);
        UpgradeTestServer.waitFor(() -> list.getChildCount() > 1);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_name);
            if (name != null) {
                names.append(name.getText()).append(';');
            }
        }
        assertEquals("QR-386A;", names.toString());
        assertEquals(View.GONE, activity.findViewById(R.id.printer_hint_layout).getVisibility());
    }
}
