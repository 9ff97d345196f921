/*
 * Callback through which the printer list dialog hands back the printer device the user chose.
 */
package com.valdanor.deliver.printer.dialog;

import com.valdanor.deliver.printer.printer.PrinterDevice;

public interface PrinterSelectListener {
    /**
     * 已选择打印机
     *
     * @param printerDevice 打印机设备
     */
    void onPrinterSelected(PrinterDevice printerDevice);
}
