package com.valdanor.deliver.printer.printer;

/**
 * PrinterDevice.refreshState compares against CONNECTED and NOT_CONNECT.
 */
public @interface PrinterConnectStatus {
    int CONNECTED = 1;
    int CONNECTING = 2;
    int NOT_CONNECT = 3;
}
