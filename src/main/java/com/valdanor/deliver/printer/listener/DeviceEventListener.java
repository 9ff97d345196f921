/*
 * Delivers events either as a raw Bluetooth device or as a PrinterDevice, so printers can be
 * handled apart from other devices.
 */
package com.valdanor.deliver.printer.listener;

import android.bluetooth.BluetoothDevice;

import com.valdanor.deliver.printer.printer.PrinterDevice;

/**
 * 通用事件回调，打印机和其他蓝牙设备的变化回调
 */
public interface DeviceEventListener {
    void onDeviceEvent(BluetoothDevice device);

    void onPrinterEvent(PrinterDevice printerDevice);
}
