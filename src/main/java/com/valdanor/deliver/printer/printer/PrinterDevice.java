/*
 * Wraps a BluetoothDevice as a printer entry, deriving its display name and alias and tracking a
 * connection state. getName falls back to the hardware address when the device reports no name,
 * getAlias prefers a value saved under that address in PrinterMmkvStore, and isCurrent compares
 * getName with the default printer kept in UserPrefs. connectState starts at NOT_CONNECT, can be
 * set directly, and refreshState reconciles it with PrinterSocketManager's open socket. Equality
 * and hashing use only the device address, so two wrappers of one device match in sets and maps.
 */
package com.valdanor.deliver.printer.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.TextUtils;

import com.android.efix.PatchInvoker;
import com.android.efix.h;
import com.android.efix.i;
import com.valdanor.deliver.printer.instruction.PrinterMmkvStore;
import com.valdanor.foundation.basekit.storage.UserPrefs;

import java.util.Objects;

/**
 * 蓝牙打印机实体
 */
public class PrinterDevice {
    public static PatchInvoker patchRedirect;

    private BluetoothDevice device;

    /**
     * Holds a PrinterConnectStatus value; CONNECTING can only come from setConnectState, and
     * refreshState keeps it unless a socket is open.
     */
    private int connectState;

    public PrinterDevice(BluetoothDevice device) {
        if (h.a(new Object[]{device}, this, patchRedirect, false, 1882).a) {
            return;
        }
        connectState = PrinterConnectStatus.NOT_CONNECT;
        this.device = device;
    }

    public boolean isCurrent() {
        i proxy = h.a(this, patchRedirect, false, 1881);
        // Matching is by getName, not alias, so an unnamed device counts as current only when the
        // stored default equals its address.
        return proxy.a ? ((Boolean) proxy.b).booleanValue() : TextUtils.equals(getName(), UserPrefs.getDefaultPrint());
    }

    public String getName() {
        i proxy = h.a(this, patchRedirect, false, 1889);
        if (proxy.a) {
            return (String) proxy.b;
        }
        String name = device.getName();
        // A null or empty name yields the address, so an unnamed device is shown by its hardware
        // address.
        return TextUtils.isEmpty(name) ? getAddress() : name;
    }

    public String getAlias() {
        i proxy = h.a(this, patchRedirect, false, 1890);
        if (proxy.a) {
            return (String) proxy.b;
        }
        String savedValue = PrinterMmkvStore.getInstance().getSavedValue(getAddress());
        // An empty saved alias counts as none and falls through to getName.
        return !TextUtils.isEmpty(savedValue) ? savedValue : getName();
    }

    public String getAddress() {
        i proxy = h.a(this, patchRedirect, false, 1892);
        return proxy.a ? (String) proxy.b : device.getAddress();
    }

    public int refreshState() {
        i proxy = h.a(this, patchRedirect, false, 1898);
        if (proxy.a) {
            return ((Integer) proxy.b).intValue();
        }
        // An open socket to this device always means CONNECTED.
        if (PrinterSocketManager.getInstance().isConnectedTo(device)) {
            this.connectState = PrinterConnectStatus.CONNECTED;
        } else if (this.connectState == PrinterConnectStatus.CONNECTED) {
            this.connectState = PrinterConnectStatus.NOT_CONNECT;
        }
        return this.connectState;
    }

    public void setConnectState(int connectState) {
        this.connectState = connectState;
    }

    public int getConnectState() {
        return this.connectState;
    }

    public int getBondState() {
        i proxy = h.a(this, patchRedirect, false, 1907);
        return proxy.a ? ((Integer) proxy.b).intValue() : device.getBondState();
    }

    public boolean connect(Context context) {
        i proxy = h.a(new Object[]{context}, this, patchRedirect, false, 1920);
        if (proxy.a) {
            return ((Boolean) proxy.b).booleanValue();
        }
        // The GATT link opens with autoConnect true, then disconnect() and close() are called at
        // once; the callback also closes the GATT when the new state is disconnected.
        BluetoothGatt gatt = device.connectGatt(context, true, new BluetoothGattCallback() {
            public PatchInvoker patchRedirect;

            @Override
            public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
                if (h.a(new Object[]{bluetoothGatt, Integer.valueOf(status), Integer.valueOf(newState)}, this, patchRedirect, false, 1879).a) {
                    return;
                }
                super.onConnectionStateChange(bluetoothGatt, status, newState);
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    bluetoothGatt.close();
                }
            }
        });
        // Since disconnect and close follow at once, the method does not wait for the link, and
        // its true result does not reflect whether a connection was made.
        gatt.disconnect();
        gatt.close();
        return true;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    public String toString() {
        i proxy = h.a(this, patchRedirect, false, 1927);
        return proxy.a ? (String) proxy.b : this.device.toString();
    }

    public boolean equals(Object obj) {
        i proxy = h.a(new Object[]{obj}, this, patchRedirect, false, 1943);
        if (proxy.a) {
            return ((Boolean) proxy.b).booleanValue();
        }
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PrinterDevice printerDevice = (PrinterDevice) obj;
        // Compares addresses only, so wrappers with different connectState values for the same
        // device are equal.
        return Objects.equals(this.device.getAddress(), printerDevice.device.getAddress());
    }

    public int hashCode() {
        i proxy = h.a(this, patchRedirect, false, 1955);
        // Hashes the same address that equals compares, keeping the two consistent.
        return proxy.a ? ((Integer) proxy.b).intValue() : Objects.hash(this.device.getAddress());
    }
}
