package com.valdanor.deliver.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.RadioButton;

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

/**
 * The printer setting screen (route "printer_setting") as the printer list opens it with the
 * printer's template settings: an edit is saved to the app's server (127.0.0.1 through the test
 * hosts file) and the screen closes on success.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterSettingJobTest {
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
}
