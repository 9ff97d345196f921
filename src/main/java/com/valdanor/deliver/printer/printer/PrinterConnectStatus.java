package com.valdanor.deliver.printer.printer;

/**
 * PrinterDevice.refreshState compares against the raw values 1 and 3.
 */
public @interface PrinterConnectStatus {
    int CONNECTED = 1;
    int CONNECTING = 2;
    int NOT_CONNECT = 3;
}
