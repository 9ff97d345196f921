/*
 * Keeps one shared Bluetooth RFCOMM connection to a printer and tells both the caller's
 * BondListener and the registered ConnectionListeners how each attempt ends. connect runs its
 * checks on the calling thread, closes any previous socket and hands the blocking socket connect
 * to a single-thread executor. connectWithFallback then lets the printer protocol finish the
 * handshake, and its Boolean callback leads either to onConnected or to a failure report. The
 * socket, device and retry counter are shared between the caller's thread and the executor thread,
 * and every outcome given to a BondListener is also passed to reportConnectResult first.
 */
package com.valdanor.deliver.printer.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.printer.connection.PrinterConnection;
import com.valdanor.deliver.printer.listener.BondListener;
import com.valdanor.deliver.printer.listener.ConnectionListener;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.basekit.utils.PmmReportUtil;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PrinterSocketManager {

    /**
     * Assigned in the static block at the end of the class; every caller of getInstance shares
     * this one object.
     */
    private final static PrinterSocketManager instance;

    /**
     * Reassigned by connect, connectWithFallback and closeConnection; connect reads and replaces
     * it on the caller's thread while connectWithFallback replaces it on the executor thread.
     */
    public BluetoothSocket socket;

    /**
     * The last device passed to connect that got past the null and already-connected checks; it
     * stays set after a failed attempt and after closeConnection, so getDeviceAddress can return
     * the address of a device that is not connected.
     */
    private BluetoothDevice device;
    /**
     * Copy-on-write, so each notify loop iterates over a snapshot and a listener may add or remove
     * itself during a callback without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<ConnectionListener> listeners;
    /**
     * Starts as a stub until setPrinterProtocol replaces it; connectWithFallback calls it only
     * after the socket has connected and waits for its Boolean callback.
     */
    private PrinterConnection printerProtocol;

    private PrinterSocketManager() {
        listeners = new CopyOnWriteArrayList<>();
        printerProtocol = new PrinterConnection.StubPrinterConnection();
        reconnectCount = new AtomicInteger(0);
        executor = Executors.newSingleThreadExecutor();
    }

    public static PrinterSocketManager getInstance() {
        return instance;
    }

    public void setPrinterProtocol(PrinterConnection printerProtocol) {
        this.printerProtocol = printerProtocol;
    }

    /**
     * Counts consecutive failed rounds that re-entered connect; onConnected resets it to 0, and so
     * does the retry check once it reaches 10.
     */
    private AtomicInteger reconnectCount;
    /**
     * One worker thread, so attempts run strictly one after another and a retry queued from inside
     * connectWithFallback waits until the current task returns.
     */
    private ExecutorService executor;

    /**
     * A null device, or a failed socket setup, is reported to the listener as a failure, and a
     * device that isConnectedTo already matches is reported as a success without reconnecting.
     * Otherwise the old socket is closed and a new one is handed to the executor.
     */
    public void connect(BluetoothDevice device, BondListener listener) {
        PLog.i("PrinterSocketManager", "start create connect");
        // This check also ends the retry loop: a retry that re-enters here while the app is in the
        // background returns without calling the listener or queueing anything.
        if (!BaseActivity.isForeground) {
            PLog.e("PrinterSocketManager", "start create but app is background");
            return;
        }
        if (device == null) {
            if (listener != null) {
                reportConnectResult(false, device);
                listener.onDevicePaired(device);
            }
            return;
        }
        if (isConnectedTo(device)) {
            if (listener != null) {
                reportConnectResult(true, device);
                listener.onDeviceUnpaired(device);
            }
            return;
        }
        this.device = device;
        try {
            // Listeners hear about the old socket's remote device before it is closed; if close
            // throws, the catch below reports failure and socket keeps the old object.
            if (this.socket != null) {
                notifyDisconnected(this.socket.getRemoteDevice());
                this.socket.close();
                this.socket = null;
            }
            // 使用 SPP 串口服务 UUID 创建 RFCOMM socket
            this.socket = SensitiveApiGuard.createRfcommSocket(device, UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            PLog.i("PrinterSocketManager", "mBluetoothSocket is null:" + (this.socket == null));

            // notifyConnecting sends onDisconnected to each registered listener, once per attempt
            // and before the outcome is known.
            notifyConnecting(device);

            // A null socket, or one that already reports itself connected, is treated as a
            // failure; only a fresh, unconnected socket goes on to the executor.
            if (this.socket == null || this.socket.isConnected()) {
                if (listener != null) {
                    reportConnectResult(false, device);
                    listener.onDevicePaired(device);
                }
                return;
            }
            PLog.i("PrinterSocketManager", "mBluetoothSocket is not  null to connect");
            // connect returns before the result is known; the outcome reaches the listener later,
            // from the worker thread.
            executor.execute(() -> connectWithFallback(listener, device));
        } catch (Exception e) {
            Logger2.error("PrinterSocketManager", SafeCollections.getMessage(e));
            if (listener != null) {
                reportConnectResult(false, device);
                listener.onDevicePaired(device);
            }
        }
    }

    /**
     * Runs on the executor thread. It tries the UUID socket first, then a channel-1 socket, and
     * finally retries through connect up to 10 times.
     */
    private void connectWithFallback(BondListener listener, BluetoothDevice device) {
        // The protocol's success and failure callbacks hold the listener until the protocol
        // answers: the callers pass listeners that nothing else keeps.
        Consumer2<Boolean> onConnectComplete = new Consumer2<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) {
                onConnectResult(aBoolean);
            }

            // Only when NullUnboxGuard.unboxBoolean gives true does onConnected run; any other
            // result is reported to the listener as a failure.
            public void onConnectResult(Boolean aBoolean) {
                Logger2.info("PrinterSocketManager", "connectAfter " + aBoolean);
                if (NullUnboxGuard.unboxBoolean(aBoolean)) {
                    onConnected(device, listener);
                } else if (listener != null) {
                    reportConnectResult(false, device);
                    listener.onDevicePaired(device);
                }
            }
        };
        try {
            // Scanning through PrinterManager is stopped before the blocking connect below.
            PrinterManager.getInstance().cancelScan();
            PLog.i("PrinterSocketManager", "PrinterManager  mBluetoothSocket  connect");
            // Blocks until the socket connects or throws; the protocol is only asked to connect
            // after this returns.
            this.socket.connect();
            printerProtocol.connect(device, onConnectComplete);
        } catch (Exception e) {
            Logger2.error("PrinterSocketManager", Log.getStackTraceString(e));
            // The failed UUID socket is closed first; a close error is only logged, so the
            // channel-1 attempt still runs.
            try {
                if (this.socket != null) {
                    try {
                        this.socket.close();
                    } catch (Exception closeError) {
                        Logger2.error("PrinterSocketManager", SafeCollections.getMessage(closeError));
                    }
                }
                // createRfcommSocket(int) is looked up at run time and invoked with channel 1; any
                // reflection failure lands in the Throwable catch together with connect failures.
                Method m = BluetoothDevice.class.getMethod("createRfcommSocket", new Class[]{int.class});
                // If invoke returns null, the connect below throws a NullPointerException; close
                // in the Throwable catch then throws as well, and the retry step after it is
                // skipped.
                this.socket = (BluetoothSocket) m.invoke(device, 1);

                this.socket.connect();
                printerProtocol.connect(device, onConnectComplete);
            } catch (Throwable e2) {
                Logger2.error("PrinterSocketManager", "2:" + Log.getStackTraceString(e2));
                // The listener hears of a failure on every failed round, so during retries one
                // listener can receive several failure callbacks before a success.
                if (listener != null) {
                    reportConnectResult(false, device);
                    listener.onDevicePaired(device);
                }
                try {
                    this.socket.close();
                    // Re-enters connect, which checks the foreground state again and queues a new
                    // task. After 10 retries the counter goes back to 0 and no further attempt is
                    // made.
                    if (reconnectCount.get() < 10) {
                        PLog.i("PrinterSocketManager", "conntect repeak time:" + reconnectCount.get());
                        // Example: with the counter at 9 it becomes 10 and one more attempt is
                        // queued; if that one also fails, the check reads 10 and resets to 0
                        // without retrying.
                        reconnectCount.getAndIncrement();
                        // Called on the executor thread, so connect queues the new attempt behind
                        // this task and it starts only after connectWithFallback returns.
                        connect(device, listener);
                    } else {
                        PLog.i("PrinterSocketManager", "conntect repeak 10 times reset 0");
                        reconnectCount.set(0);
                    }

                } catch (Exception eck) {
                    Logger2.error("PrinterSocketManager", SafeCollections.getMessage(eck));
                }
            }
        }
    }

    /**
     * Reached from the protocol's success callback: it clears the retry counter and stores the
     * device name in UserPrefs, then tells the BondListener before the registered listeners.
     */
    private void onConnected(BluetoothDevice device, BondListener listener) {
        reconnectCount.set(0);    // 成功重置
        UserPrefs.setConnectPrinterName(device.getName());
        if (listener != null) {
            reportConnectResult(true, device);
            listener.onDeviceUnpaired(device);
        }
        notifyConnected(device);
    }

    /**
     * 关闭连接
     *
     * @return 是否关闭成功
     */
    public boolean closeConnection() {
        PLog.i("PrinterSocketManager", "start close connect");
        // Returns true when there was no socket at all. Listeners are told with device, the last
        // target of connect, not with the socket's remote device; if close throws, the method
        // returns false and socket keeps the old object.
        if (this.socket != null) {
            try {
                notifyDisconnected(this.device);
                this.socket.close();
                this.socket = null;
            } catch (Exception e) {
                Logger2.info("PrinterSocketManager", e);
                return false;
            }
        }

        return true;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    public String getDeviceAddress() {
        if (this.device != null) {
            return this.device.getAddress();
        }

        return null;
    }

    /**
     * True only while a socket exists and reports itself connected; a socket closed after a failed
     * round stays non-null but reads false here.
     */
    public boolean isConnected() {
        return this.socket != null && this.socket.isConnected();
    }

    public BluetoothSocket getSocket() {
        return this.socket;
    }

    /**
     * Matches by MAC address, not by object identity: the given device must have a non-empty
     * address equal to the stored device's address, and the current socket must be connected.
     */
    public boolean isConnectedTo(BluetoothDevice device) {
        if (device == null) {
            return false;
        }

        if (TextUtils.isEmpty(device.getAddress())) {
            return false;
        }

        return TextUtils.equals(this.getDeviceAddress(), device.getAddress()) &&
                this.isConnected();
    }

    public void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * addListener accepts null, so each notify loop skips null entries.
     */
    private void notifyConnected(BluetoothDevice device) {
        for (ConnectionListener listener : listeners) {
            if (listener != null) {
                listener.onConnected(device);
            }
        }
    }

    /**
     * Sends onDisconnected to each listener; only connect calls this, right after creating the new
     * socket.
     */
    private void notifyConnecting(BluetoothDevice device) {
        for (ConnectionListener listener : listeners) {
            if (listener != null) {
                listener.onDisconnected(device);
            }
        }
    }

    /**
     * Sends onConnectFailed to each listener; connect and closeConnection call it when they drop
     * an existing socket.
     */
    private void notifyDisconnected(BluetoothDevice device) {
        for (ConnectionListener listener : listeners) {
            if (listener != null) {
                listener.onConnectFailed(device);
            }
        }
    }

    private void reportConnectResult(boolean isSuc, BluetoothDevice device) {
        // Reports only while this AB switch is on, which it is by default. tags carry success as
        // "1" or "0", the device name is passed with "null" for a null device, and the fields map
        // is sent empty.
        if (AbTestManager.getBoolean("ab_socket_fail_report_14700", true)) {
            Map<String, String> tags = new HashMap<>();
            Map<String, Float> fields = new HashMap<>();
            SafeCollections.put(tags, "success", isSuc ? "1" : "0");
            String deviceName = device != null ? device.getName() : "null";
            PmmReportUtil.reportUpgradeEvent("print_socket", deviceName, tags, new HashMap<>(), null, fields);
        }
    }

    static {
        // Runs once when the class is initialised, and the JVM's class-initialisation locking
        // makes the single instance visible to every thread without extra synchronisation.
        instance = new PrinterSocketManager();
    }
}
