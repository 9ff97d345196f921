/*
 * Answers the getConnectedPrinters JS call with a list of at most one printer, built from the
 * device held by the PrinterSocketManager singleton. The incoming data is only logged. The reply
 * is always success with code 0, and the list is empty when no socket is connected.
 */
package com.valdanor.deliver.web.module;

import android.bluetooth.BluetoothDevice;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.deliver.printer.printer.PrinterDevice;
import com.valdanor.deliver.printer.printer.PrinterSocketManager;
import com.valdanor.deliver.web.annotation.JsInterface;
import com.valdanor.deliver.web.bean.JsApiReponse;
import com.valdanor.deliver.web.callback.JsApiResponseCallback;
import com.valdanor.deliver.web.callback.JsContextAware;

import java.util.ArrayList;
import java.util.List;

/**
 * JSBridge getConnectedPrinters：返回当前已连接的打印机
 */
public class JsBridgegetConnectedPrintersModule implements JsContextAware {

    public static final String TAG = "Module_getConnectedPrinters";

    @JsInterface
    public void getConnectedPrinters(String data, JsApiResponseCallback responseCallback) {
        PLog.i(TAG, "" + data);

        final List<JsPrinter> jsPrinterList = new ArrayList<>();
        if (PrinterSocketManager.getInstance().isConnected()) {
            Logger.info(TAG, "PrinterSocketManager isSocketConnected");
            // The name and the isCurrent flag are read through a PrinterDevice wrapper and copied
            // into the JsPrinter that the page receives.
            BluetoothDevice printer = PrinterSocketManager.getInstance().getDevice();
            PrinterDevice printerDevice = new PrinterDevice(printer);
            JsPrinter printer2 = new JsPrinter();
            printer2.isDefault = printerDevice.isCurrent();
            printer2.name = printerDevice.getName();
            // A fixed UUID string that is not read from the device.
            printer2.uuid = "00001101-0000-1000-8000-00805F9B34FB";
            jsPrinterList.add(printer2);
        }


        PrintersData printersData = new PrintersData();
        printersData.list = jsPrinterList;
        JsApiReponse<PrintersData> resp = new JsApiReponse<>(true, 0, "success", printersData);
        responseCallback.onResponse(resp);
    }

    /**
     * Serialized as the payload of JsApiReponse, so the page gets an object with a single list
     * field.
     */
    public static class PrintersData {
        public List<JsPrinter> list;
    }

    public static class JsPrinter {
        //string	是	是	当前的打印机名
        public String name;

        //string	是	是	当前的打印机Uuid
        public String uuid;

        //boolean	是	是	是否是当前打印机
        public boolean isDefault;
    }
}
