/*
 * Receives pairing changes for any Bluetooth device, with one call for a new bond and one for a
 * removed bond.
 */
package com.valdanor.deliver.printer.listener;

import android.bluetooth.BluetoothDevice;

/**
 * 设备的绑定及解绑监听,监听的对象并不单指打印机
 */
public interface BondListener {
    void onDevicePaired(BluetoothDevice device);

    void onDeviceUnpaired(BluetoothDevice device);

}
