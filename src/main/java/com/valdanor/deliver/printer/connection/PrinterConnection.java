/*
 * Defines how a printer is connected: callers pass a Bluetooth device and get a boolean result
 * through the callback, true meaning usable, and the nested stub reports true at once.
 */
package com.valdanor.deliver.printer.connection;

import android.bluetooth.BluetoothDevice;

import com.valdanor.foundation.basekit.functional.Consumer2;

public interface PrinterConnection {
    void connect(BluetoothDevice bluetoothDevice, Consumer2<Boolean> callback);

    class StubPrinterConnection implements PrinterConnection {
        @Override
        public void connect(BluetoothDevice bluetoothDevice, Consumer2<Boolean> callback) {
            callback.accept(true);
        }
    }
}
