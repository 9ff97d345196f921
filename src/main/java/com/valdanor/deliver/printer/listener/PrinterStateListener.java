/*
 * Notified with the PrinterDevice concerned whenever a printer is added or removed.
 */
package com.valdanor.deliver.printer.listener;

import com.valdanor.deliver.printer.printer.PrinterDevice;

public interface PrinterStateListener {
    void onPrinterAdded(PrinterDevice device);

    void onPrinterRemoved(PrinterDevice device);
}
