/*
 * Sends command bytes over Bluetooth; create wraps a BluetoothSocket in a SocketPrinter
 * implementation.
 */
package com.valdanor.deliver.printer.printer;

import android.bluetooth.BluetoothSocket;

/**
 * 蓝牙写数据接口
 */
public interface BluetoothWriter {
    boolean write(byte[] cmd);
    static BluetoothWriter create(BluetoothSocket socket) {
        return new SocketPrinter(socket);
    }
}
