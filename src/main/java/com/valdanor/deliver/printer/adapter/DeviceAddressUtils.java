/*
 * Static helpers for Bluetooth printers. One turns a device's MAC address into a lowercase key
 * with no colons, and the other renders each byte as a two-digit lowercase hex string.
 */
package com.valdanor.deliver.printer.adapter;

import android.bluetooth.BluetoothDevice;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class DeviceAddressUtils {
    public static String getDeviceAddressKey(BluetoothDevice device) {
        // For example, "AA:BB:CC:11:22:33" becomes "aabbcc112233".
        return device.getAddress().replaceAll(":", "").toLowerCase();
    }

    public static String[] toHexStrings(byte[] bytes) {
        String[] hexStrings = new String[bytes.length];
        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 0xFF turns negative bytes into 0..255, so -1 gives "ff". A value like
            // 10 gives "a", which the check below pads to "0a".
            hexStrings[i] = Integer.toHexString(bytes[i] & 0xFF);
            if (SafeCollections.length(hexStrings[i]) < 2) {
                hexStrings[i] = 0 + hexStrings[i];
            }
        }
        return hexStrings;
    }

}
