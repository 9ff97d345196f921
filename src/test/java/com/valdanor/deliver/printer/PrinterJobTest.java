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

import com.google.gson.JsonObject;
import com.valdanor.deliver.R;
import com.valdanor.deliver.printer.enitiy.PrinterInfoResponse;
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
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;

import apiserver.ApiServer;
import com.valdanor.testing.Courier;

/**
 * The printer screens. The printer manager (route "printer_manager") lists the paired Bluetooth
 * printers; the printer setting screen (route "printer_setting") as the printer list opens it with the
 * printer's template settings: an edit is saved to the app's server (the API server stand-in,
 * logged in as its courier) and the screen closes on success.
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

    private ApiServer api;
    private JsonObject courier;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new MmkvInitTask().init(app);
        new QuickCallInitTask().init(app);
        KvStore.markNotFirstLaunch(app);
        api = Courier.signIn();
        synchronized (api.state()) {
            courier = api.state().accountByMobile(Courier.MOBILE);
        }
    }

    @After
    public void tearDown() {
        ApiServer.stop();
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
        activity.findViewById(R.id.tv_save).performClick();
        UpgradeTestServer.waitFor(activity::isFinishing);

        synchronized (api.state()) {
            JsonObject saved = courier.getAsJsonObject("print_settings");
            assertEquals(3, saved.get("print_template").getAsInt());
            assertEquals(1, saved.get("print_reverse").getAsInt());
            assertEquals(1, saved.get("custom_offset").getAsInt());
            assertEquals(5, saved.get("horizontal_offset").getAsInt());
        }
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
