package com.valdanor.deliver.printer.listener;

import android.content.Context;
import android.content.Intent;

/**
 * 多款打印机支持，打印机连接状态以及设备变化回调
 */
public interface BluetoothReceiverListener {
    /**
     * 设备的连接状态
     */
    void onDeviceStateChanged(Context context, Intent intent);

    /**
     * 服务是否连接上
     */
    void onConnectionStateChanged(Context context, Intent intent);
}
