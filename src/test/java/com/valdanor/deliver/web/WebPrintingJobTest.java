package com.valdanor.deliver.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;

import com.valdanor.deliver.R;
import com.valdanor.deliver.printer.PrinterManagerActivity;
import com.valdanor.deliver.printer.Printers;
import com.valdanor.deliver.printer.printer.PrinterSocketManager;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.json.JSONObject;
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
 * A web page prints a waybill: it has the courier pick a printer (the printer manager, opened for
 * the page, connects the chosen one and returns it), reads the connected printer and sends the
 * print; the API server stand-in (courier signed in) gives the label of the mail order with a
 * waybill number from the branch's balance, and the app writes it to the printer's socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class, qualifiers = "w360dp-h640dp-xxhdpi")
public class WebPrintingJobTest {
    private static final Charset GB = Charset.forName("GB18030");

    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = Courier.signIn();
        // A model that needs no handshake.
        Printers.paired(Printers.device("00:11:22:33:44:77", "HM-300", Printers.PRINTER));
    }

    @After
    public void tearDown() {
        PrinterSocketManager.getInstance().closeConnection();
        ApiServer.stop();
    }

    @Test
    public void pagePicksAPrinterAndPrintsAWaybillOnIt() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        WebPage page = WebPage.open(from, "https://take-api.deliver.example/station/schedule");
        String print = "{\"name\":\"HM-300\",\"mailOrderSn\":\"SO7002\",\"templateUrl\":\"t76x130\",\"taskId\":\"\"}";
        // No printer connected yet.
        JSONObject refused = page.call("startPrinting", 1, print);
        assertFalse(refused.getBoolean("success"));
        assertEquals("未连接打印机", refused.getString("msg"));

        page.invoke("showPrintersSelect", 2, "{}");
        PrinterManagerActivity picker = Printers.opened(page.activity, PrinterManagerActivity.class);
        RecyclerView list = picker.findViewById(R.id.printer_device_list);
        ShownViews.waitFor(() -> list.getChildCount() > 1);
        ShownViews.tap(list.getChildAt(1).findViewById(R.id.btn_action));
        DialogFragment menu = (DialogFragment) picker.getSupportFragmentManager().findFragmentByTag("PrinterSettingDialog");
        ShownViews.tap(menu.getDialog().findViewById(R.id.tv_print_first_line));
        ShownViews.waitFor(picker::isFinishing);
        shadowOf(page.activity).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        JSONObject picked = page.reply("showPrintersSelect", 2).getJSONObject("data").getJSONArray("list").getJSONObject(0);
        assertEquals("HM-300", picked.getString("name"));
        // The same uuid as the connected printer's below.
        assertEquals("00001101-0000-1000-8000-00805F9B34FB", picked.getString("uuid"));

        JSONObject connected = page.call("getConnectedPrinters", 3, "{}").getJSONObject("data").getJSONArray("list").getJSONObject(0);
        assertEquals("HM-300", connected.getString("name"));
        assertEquals("00001101-0000-1000-8000-00805F9B34FB", connected.getString("uuid"));

        BluetoothSocket socket = Printers.connectedSocket();
        page.invoke("startPrinting", 4, print);
        String label = new String(Printers.received(socket, bytes -> new String(bytes, GB).endsWith("PRINT 1,1\r\n")), GB);
        assertTrue(label.contains("\"寄件单号：SO7002\""));
        assertTrue(page.reply("startPrinting", 4).getBoolean("success"));
        synchronized (api.state()) {
            String number = api.state().data.getAsJsonObject("printed_waybills").get("SO7002").getAsString();
            assertTrue(label, label.contains(",\"" + number + "\"\r\n"));
        }
    }
}
