/*
 * Keeps one process-wide Bluetooth printer manager. It listens to adapter and device broadcasts,
 * tracks bonded printers, runs discovery and reconnects to the printer whose alias matches the
 * name saved in user preferences. A receiver registered at construction routes each broadcast
 * action to a private handler. That handler either fans the event out to registered listeners or
 * schedules a connect check. The check runs on a thread pool, refreshes the shared paired-printer
 * list and asks PrinterSocketManager to connect, while the checkingConnect flag keeps at most one
 * check in flight until a connect callback or the check itself clears it.
 */
package com.valdanor.deliver.printer.printer;

import android.app.PddActivityThread;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.printer.connection.CustomPrinterConnection;
import com.valdanor.deliver.printer.listener.BluetoothReceiverListener;
import com.valdanor.deliver.printer.listener.BondListener;
import com.valdanor.deliver.printer.listener.PrinterStateListener;
import com.valdanor.deliver.printer.instruction.PrinterDeviceUtil;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("unchecked")
public class PrinterManager {
    /**
     * Built in the constructor and registered once by registerReceiver, so it lives as long as the
     * singleton.
     */
    protected BroadcastReceiver bluetoothReceiver;
    /**
     * Assigned in the static initializer, so getInstance never returns null once the class is
     * initialised.
     */
    private static final PrinterManager instance;
    /**
     * Refilled in place by getPairedPrinters and handed out as the same instance, so callers keep
     * seeing later refreshes; copy-on-write lets checkConnect iterate while another thread clears
     * and refills it.
     */
    private CopyOnWriteArrayList<PrinterDevice> pairedPrinters;
    /**
     * Collects a PrinterDevice for each printer reported by ACTION_FOUND during discovery.
     */
    private Set<PrinterDevice> discoveredDevices;
    /**
     * Plain list: add skips null but allows duplicates, so a listener added twice is notified
     * twice, and remove drops only one occurrence.
     */
    private List<BluetoothReceiverListener> eventListeners;

    private List<PrinterStateListener> deviceListeners;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True while a connect check is queued or a started connect still awaits its callback;
     * scheduleConnectCheck drops calls while it is set.
     */
    private boolean checkingConnect;

    private PrinterManager() {
        discoveredDevices = new HashSet<>();
        pairedPrinters = new CopyOnWriteArrayList<>();
        eventListeners = new ArrayList<>();
        deviceListeners = new ArrayList<>();
        // Gives the socket manager its connection protocol once, when the singleton is built.
        PrinterSocketManager.getInstance().setPrinterProtocol(new CustomPrinterConnection());
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A null intent or an empty action is ignored before any device lookup.
                if (intent == null) {
                    return;
                }

                final String action = intent.getAction();
                if (TextUtils.isEmpty(action)) {
                    return;
                }

                // Only device-level actions carry this extra, so it is null for adapter actions;
                // the device branches gate on isPrinter before handing it on.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                PrinterDeviceUtil.isPrinter(device);
                switch (action) {
                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                        onDiscoveryStarted(context, intent);
                        Logger2.info("PrinterManager", "mBluetoothReceiver: STARTED");
                        break;
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                        onDiscoveryFinished(context, intent);
                        Logger2.info("PrinterManager", "mBluetoothReceiver: FINISHED");
                        break;
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        onAdapterStateChanged(context, intent);
                        Logger2.info("PrinterManager", "mBluetoothReceiver: ACTION_STATE_CHANGED");
                        break;
                    // A disconnect of any device closes the printer socket; the device is not
                    // compared with the connected one.
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        PrinterSocketManager.getInstance().closeConnection();
                        break;
                    case BluetoothDevice.ACTION_PAIRING_REQUEST:
                        Logger2.info("PrinterManager", "mBluetoothReceiver: REQUEST");
                        if (PrinterDeviceUtil.isPrinter(device)) {
                            Logger2.info("PrinterManager", "BluetoothReceiver ACTION_PAIRING_REQUEST, device:" + device.getName());
                            onPairingRequest(context, device, intent);
                        }
                        break;
                    case BluetoothDevice.ACTION_FOUND:
                        if (PrinterDeviceUtil.isPrinter(device)) {
                            onDeviceFound(context, device, intent);
                        }
                        break;
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        Logger2.info("PrinterManager", "mBluetoothReceiver: STATE_CHANGED");
                        if (PrinterDeviceUtil.isPrinter(device)) {
                            onBondStateChanged(context, device, intent);
                        }
                        break;
                }
            }
        };
        checkingConnect = false;
        // getDefaultAdapter returns null on hardware without Bluetooth, which is why several
        // methods below test bluetoothAdapter for null.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Registration happens inside the constructor, so the receiver is live as soon as the
        // class is first used.
        registerReceiver();
    }

    public static PrinterManager getInstance() {
        return instance;
    }

    static {
        instance = new PrinterManager();
    }

    public void registerReceiver() {
        PrinterDeviceUtil.registerReceiver(bluetoothReceiver, PddActivityThread.getApplication());
    }

    /**
     * Synchronized so a refresh from the check thread and one from a bond-state broadcast cannot
     * interleave their clear and add steps.
     */
    public synchronized CopyOnWriteArrayList<PrinterDevice> getPairedPrinters() {
        PLog.i("PrinterManager", "start getPairedPrinter");
        // Clearing first means a disabled adapter or a null bonded set yields an empty list, not
        // stale entries.
        pairedPrinters.clear();
        if (isBluetoothEnabled()) {
            Set<BluetoothDevice> devices = SensitiveApiGuard.getBondedDevices(bluetoothAdapter);
            if (devices != null) {
                for (BluetoothDevice device : devices) {
                    if (PrinterDeviceUtil.isPrinter(device)) {
                        pairedPrinters.add(new PrinterDevice(device));
                    }
                }
            }
        }

        return pairedPrinters;
    }

    public void unpair(PrinterDevice device) {
        // The cached entry goes before removeBond runs, so it stays removed even if the reflective
        // call throws; the next refresh re-adds it if the bond survived.
        pairedPrinters.remove(device);
        try {
            // removeBond is not public API, so it is called by reflection
            Method m = device.getDevice().getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device.getDevice(), (Object[]) null);
        } catch (Exception e) {
            PLog.e("PrinterManager", SafeCollections.getMessage(e));
        }
    }

    public void startScan() {
        PLog.i("PrinterManager", "start startScan");
        if (!isBluetoothEnabled()) {
            return;
        }
        // A running discovery is cancelled so the call always starts a fresh one.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        SensitiveApiGuard.startDiscovery(bluetoothAdapter);
    }

    public void cancelScan() {
        // Unlike stopScan, this skips the enabled and null checks.
        bluetoothAdapter.cancelDiscovery();
    }

    public void stopScan() {
        PLog.i("PrinterManager", "start stopScan");
        if (!isBluetoothEnabled()) {
            return;
        }
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    public boolean isBluetoothEnabled() {
        // Short-circuits to false for a null adapter without calling the guard.
        boolean status = bluetoothAdapter != null && SensitiveApiGuard.isBluetoothEnabled(bluetoothAdapter);
        Logger2.info("PrinterManager", "checkBluetooth=" + status);
        return status;
    }

    public void enableAdapter() {
        if (bluetoothAdapter != null) {
            SensitiveApiGuard.enableBluetooth(bluetoothAdapter);
        }
    }

    private void onDiscoveryStarted(Context context, Intent intent) {
        // Discovery start is reported to each event listener through onDeviceStateChanged,
        // iterating via SafeCollections.
        Iterator iterator = SafeCollections.iterator(eventListeners);
        while (iterator.hasNext()) {
            ((BluetoothReceiverListener) iterator.next()).onDeviceStateChanged(context, intent);
        }
    }

    private void onDiscoveryFinished(Context context, Intent intent) {
        // Discovery end is reported to each event listener through onConnectionStateChanged.
        Iterator iterator = SafeCollections.iterator(eventListeners);
        while (iterator.hasNext()) {
            ((BluetoothReceiverListener) iterator.next()).onConnectionStateChanged(context, intent);
        }
    }

    private void onAdapterStateChanged(Context context, Intent intent) {
        if (bluetoothAdapter == null) {
            return;
        }

        // Reads the adapter's current state instead of the intent extra, so transitional states
        // such as STATE_TURNING_ON fall through both branches and do nothing.
        if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
            Logger2.info("PrinterManager", "mBluetoothReceiver: STATE_OFF");
            PrinterSocketManager.getInstance().closeConnection();
            // Turning the adapter back on runs on the IO pool and rechecks the state first, since
            // the user may have re-enabled it meanwhile.
            ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "PrinterManager#onBluetoothStateChange", new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!SensitiveApiGuard.isBluetoothEnabled(bluetoothAdapter)) {
                            SensitiveApiGuard.enableBluetooth(bluetoothAdapter);
                        }
                    } catch (Exception e) {
                        Logger2.error("PrinterManager", e);
                    }
                }
            });
        }
        if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            Logger2.info("PrinterManager", "mBluetoothReceiver: STATE_ON");
            // Clears the flag so a check left pending from before the adapter went off cannot
            // block this one.
            checkingConnect = false;
            // With a null device the check only proceeds when no printer is connected.
            scheduleConnectCheck(null);
            if (this.isBluetoothEnabled()) {
                this.startScan();
            }
        }
    }

    /**
     * Each found printer triggers a connect check, which is dropped if one is already in flight.
     */
    private void onDeviceFound(Context context, BluetoothDevice device, Intent intent) {
        Logger2.info("PrinterManager","onBluetoothFoundDevice# getName=" + device.getName() + ",getAddress=" + device.getAddress() + ",getBondState=" + device.getBondState());
        PrinterDevice printerDevice =  new PrinterDevice(device);
        discoveredDevices.add(printerDevice);
        scheduleConnectCheck(device);
        Iterator iterator = SafeCollections.iterator(deviceListeners);
        while (iterator.hasNext()) {
            ((PrinterStateListener) iterator.next()).onPrinterRemoved(printerDevice);
        }
    }

    private void onBondStateChanged(Context context, BluetoothDevice device, Intent intent) {
        Logger2.info("PrinterManager", "onBluetoothBondStateChange# getName=" + device.getName() + ",getAddress=" + device.getAddress() + ",getBondState=" + device.getBondState());
        // Refreshes the cached list first so it reflects the new bond state before listeners are
        // told.
        getPairedPrinters();
        PrinterDevice printerDevice = new PrinterDevice(device);
        Iterator iterator = SafeCollections.iterator(deviceListeners);
        while (iterator.hasNext()) {
            ((PrinterStateListener) iterator.next()).onPrinterAdded(printerDevice);
        }
    }

    public void scheduleConnectCheck(BluetoothDevice device) {
        // Allows at most one check in flight. The flag stays set until a connect callback, a
        // check that starts no connect, or the STATE_ON handler clears it, and calls made
        // meanwhile are dropped.
        if (checkingConnect) {
            PLog.i("PrinterManager", "checking return");
            return;
        }

        checkingConnect = true;
        // checkConnect runs on the compute pool, off the broadcast receiver's thread.
        ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "PrinterManager#checkConnect", () -> {
            checkConnect(device);
        });
    }

    private void checkConnect(BluetoothDevice device) {
        // Refreshes pairedPrinters so the alias match below sees current bonds.
        getPairedPrinters();
        Logger2.info("PrinterManager", "checkConnect start...");

        BluetoothDevice connectedDevice = PrinterSocketManager.getInstance().getDevice();
        // Records whether a connect was started. For example, while printer A is connected, a
        // check for A proceeds, and a check for B or for null skips the branch. With nothing
        // connected every check proceeds.
        boolean connecting = false;
        // only (re)connect when nothing is connected or the given device is the connected one
        if (!PrinterSocketManager.getInstance().isConnected() || connectedDevice != null && device != null && SafeCollections.equals(connectedDevice.getAddress(), device.getAddress())) {
            Logger2.info("PrinterManager", "checkConnect start...");
            // With no bonded printer the flag is cleared before scanning, so ACTION_FOUND events
            // from that scan can schedule a new check.
            if (pairedPrinters.isEmpty()) {
                checkingConnect = false;
                startScan();
                return;
            }
            for (PrinterDevice printer : pairedPrinters) {
                // Matches on alias against the stored name; every match gets a connect call, and
                // TextUtils.equals treats two nulls as equal, so a null stored name matches a null
                // alias.
                if (printer != null && TextUtils.equals(UserPrefs.getConnectPrinterName(), printer.getAlias())) {
                    connecting = true;
                    PrinterSocketManager.getInstance().connect(printer.getDevice(), new BondListener() {

                        @Override
                        public void onDevicePaired(BluetoothDevice printer) {
                            // Either callback ends the check so later scheduleConnectCheck calls
                            // are accepted again.
                            checkingConnect = false;
                            PLog.i("PrinterManager", "conntected =%s failed", printer.getName());
                        }

                        @Override
                        public void onDeviceUnpaired(BluetoothDevice printer) {
                            checkingConnect = false;
                            PLog.i("PrinterManager", "conntected =%s  success", printer.getName());
                            // Announces the connection to other components through MessageCenter
                            // under the key printer_connect.
                            MessageCenter.getInstance().send(new Message2("printer_connect"));
                        }
                    });
                }
            }
        }
        // When no connect was started (no alias match or the branch was skipped) the flag is
        // cleared here; otherwise the callback clears it.
        if (!connecting) {
            checkingConnect = false;
        }
        Logger2.info("PrinterManager", "checkConnect end.");
    }

    private void onPairingRequest(Context context, BluetoothDevice device, Intent intent) {
        // Only logs the request; pairing itself is left to the system.
        Logger2.info("PrinterManager","[打印]onBluetoothPairingRequest# getName=" + device.getName() + ",getAddress=" + device.getAddress() + ",getBondState=" + device.getBondState());
    }

    public void addEventListener(BluetoothReceiverListener listener) {
        if (listener == null) {
            return;
        }

        // No duplicate check, so registering the same listener twice yields two notifications.
        eventListeners.add(listener);
    }

    public void removeEventListener(BluetoothReceiverListener listener) {
        eventListeners.remove(listener);
    }

    public void addDeviceListener(PrinterStateListener listener) {
        if (listener == null) {
            return;
        }

        // Same rules as addEventListener: null is ignored and duplicates are kept.
        deviceListeners.add(listener);
    }

    public void removeDeviceListener(PrinterStateListener listener) {
        deviceListeners.remove(listener);
    }
}
