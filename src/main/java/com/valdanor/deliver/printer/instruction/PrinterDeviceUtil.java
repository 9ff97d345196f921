package com.valdanor.deliver.printer.instruction;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public class PrinterDeviceUtil {

    /**
     * A device counts as a printer when its Bluetooth class is in the imaging major class, which
     * holds the printer bit. A null device or one with no class is not a printer.
     */
    public static boolean isPrinter(BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        return bluetoothClass != null && bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING;
    }

    /**
     * Registers the receiver for discovery, adapter state, disconnect, pairing, found and bond
     * events.
     */
    public static void registerReceiver(BroadcastReceiver receiver, Context context) {
        if (receiver == null || context == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
    }
}
