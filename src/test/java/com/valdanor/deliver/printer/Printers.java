package com.valdanor.deliver.printer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.valdanor.deliver.printer.printer.PrinterManager;
import com.valdanor.deliver.printer.printer.PrinterSocketManager;
import com.valdanor.testing.ShownViews;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The courier's side of the printer tests: Bluetooth on with printers paired to the phone,
 * and the printer at the other end of the RFCOMM socket the app opens
 * (Robolectric's socket shadow carries the bytes both ways).
 */
public final class Printers {
    /** Major class imaging (0x0600) with the printer bit (0x80), and a phone (0x0200). */
    public static final int PRINTER = 0x0680;
    public static final int PHONE = 0x020C;

    private Printers() {
    }

    /** Bluetooth on, its permissions granted, and these devices paired. */
    public static void paired(BluetoothDevice... devices) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (BluetoothDevice device : devices) {
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        // The printer part keeps the adapter it got first, which may be that of a test before in this JVM.
        BluetoothAdapter kept = ReflectionHelpers.getField(PrinterManager.getInstance(), "bluetoothAdapter");
        shadowOf(kept).setEnabled(true);
        shadowOf(kept).setBondedDevices(bonded);
    }

    public static BluetoothDevice device(String address, String name, int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, deviceClass)));
        return device;
    }

    /** The screen that a start from another one opened, created from that intent. */
    public static <T extends Activity> T opened(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The socket of the app's printer connection once it is connected. */
    public static BluetoothSocket connectedSocket() {
        ShownViews.waitFor(() -> PrinterSocketManager.getInstance().isConnected());
        return PrinterSocketManager.getInstance().getSocket();
    }

    /** What the app has written to the printer, read until it satisfies the condition. */
    public static byte[] received(BluetoothSocket socket, Predicate<byte[]> complete) {
        InputStream in = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        ShownViews.waitFor(() -> {
            try {
                for (int n; in.available() > 0 && (n = in.read(buffer)) > 0; ) {
                    got.write(buffer, 0, n);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return complete.test(got.toByteArray());
        });
        return got.toByteArray();
    }

    /** The printer answers the app. */
    public static void answer(BluetoothSocket socket, byte[] bytes) throws IOException {
        shadowOf(socket).getInputStreamFeeder().write(bytes);
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    public static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
