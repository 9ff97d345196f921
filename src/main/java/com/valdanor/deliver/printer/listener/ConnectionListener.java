/*
 * Callbacks for a device's connection lifecycle: a connection that succeeds, one that later drops,
 * and an attempt that fails, each identified by its device.
 */
package com.valdanor.deliver.printer.listener;

import android.bluetooth.BluetoothDevice;

public interface ConnectionListener {
    /**
     * 已连接
     *
     * @param bluetoothDevice 链接设备
     */
    void onConnected(BluetoothDevice bluetoothDevice);

    /**
     * 已断开
     */
    void onDisconnected(BluetoothDevice bluetoothDevice);

    /**
     * 连接失败
     */
    void onConnectFailed(BluetoothDevice bluetoothDevice);
}
