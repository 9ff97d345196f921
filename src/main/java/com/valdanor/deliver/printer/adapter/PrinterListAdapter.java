/*
 * Drives a RecyclerView of Bluetooth printers in four sections: an optional paired header, paired
 * printers, a single search header and discovered printers. SectionIndexer maps each adapter
 * position to a section key, and that key also serves as the view type. Bond and discovery
 * callbacks move PrinterDevice objects between pairedPrinters and foundPrinters and send the
 * matching notifications. A paired row opens a settings dialog whose choice connects, forgets or
 * disconnects that printer. Connection callbacks reset every paired printer to disconnected, then
 * mark the printer with the matching address as connected. The hosting activity is cast to both
 * FragmentActivity and DeviceEventListener.
 */
package com.valdanor.deliver.printer.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.deliver.printer.listener.BluetoothReceiverListener;
import com.valdanor.deliver.printer.listener.BondListener;
import com.valdanor.deliver.printer.listener.DeviceEventListener;
import com.valdanor.deliver.printer.listener.PrinterStateListener;
import com.valdanor.deliver.printer.dialog.PrinterSettingDialog;
import com.valdanor.deliver.printer.holder.DefaultStringHolder;
import com.valdanor.deliver.printer.holder.PrinterBondHolder;
import com.valdanor.deliver.printer.holder.PrinterPairedHolder;
import com.valdanor.deliver.printer.holder.SearchPrinterHeaderHolder;
import com.valdanor.deliver.printer.printer.PrinterDevice;
import com.valdanor.deliver.printer.printer.PrinterManager;
import com.valdanor.deliver.printer.printer.PrinterSocketManager;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.section.SectionIndexer;
import com.valdanor.foundation.uikit.widgets.BaseViewHolder;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.StringFacade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrinterListAdapter extends RecyclerView.Adapter implements PrinterStateListener, BluetoothReceiverListener, BondListener {
    /**
     * Used for the dialog's fragment manager, for toasts, and as the target of the device-event
     * callbacks.
     */
    private Activity activity;
    private RecyclerView recyclerView;
    /**
     * Holds the section layout registered in the constructor. Its keys must match the cases in
     * onCreateViewHolder.
     */
    private SectionIndexer sectionHelper;
    /**
     * The same Runnable instance is reused, so removeCallbacks can cancel a pending refresh before
     * a new one is posted.
     */
    private Runnable refreshTask;
    /**
     * Read both by onBindViewHolder and by the delayed header refresh, so a rebound header and a
     * posted refresh show the same loading state.
     */
    private boolean discovering;
    /**
     * Cached when the search header is created, so updateSearchHeader can animate it without a
     * rebind. It stays null until that happens.
     */
    private SearchPrinterHeaderHolder searchHeaderHolder;
    List<PrinterDevice> pairedPrinters;
    List<PrinterDevice> foundPrinters;

    public PrinterListAdapter(Activity activity, RecyclerView recyclerView) {
        pairedPrinters = new ArrayList<>();
        foundPrinters = new ArrayList<>();
        discovering = true;
        sectionHelper = new SectionIndexer();
        // The paired header exists only while pairedPrinters is non-empty, and it disappears when
        // the last paired printer goes.
        sectionHelper.addConditionalItems(TYPE_PAIRED_HEADER, this::hasPairedPrinters);
        sectionHelper.addItems(TYPE_PAIRED_PRINTER, this::getPairedCount);
        sectionHelper.addItems(TYPE_SEARCH_HEADER, PrinterListAdapter::getSearchHeaderCount);
        sectionHelper.addItems(TYPE_ALL_FOUND_PRINTER, this::getFoundCount);

        refreshTask = this::updateSearchHeader;

        this.activity = activity;
        this.recyclerView = recyclerView;
    }

    /**
     * These values are section keys and view types at once. getItemViewType returns the section
     * key directly.
     */
    private static final int TYPE_PAIRED_HEADER = 4;
    private static final int TYPE_PAIRED_PRINTER = 1;
    private static final int TYPE_SEARCH_HEADER = 3;
    private static final int TYPE_ALL_FOUND_PRINTER = 2;

    /**
     * Values stored with PrinterDevice.setConnectState. connectDevice uses CONNECTING to refuse a
     * second connect attempt.
     */
    private static final int CONNECT_STATE_CONNECTED = 1;
    private static final int CONNECT_STATE_CONNECTING = 2;
    private static final int CONNECT_STATE_DISCONNECTED = 3;

    // the search header section always holds exactly one item
    private static int getSearchHeaderCount() {
        return 1;
    }

    private boolean hasPairedPrinters() {
        return !pairedPrinters.isEmpty();
    }

    private int getPairedCount() {
        return SafeCollections.size(pairedPrinters);
    }

    private int getFoundCount() {
        return SafeCollections.size(foundPrinters);
    }

    public void setPairedPrinters(List<PrinterDevice> printerList, boolean refresh) {
        // A null list leaves the current paired printers untouched. Otherwise the contents are
        // replaced in place, so the list reference held by the section callbacks stays valid. No
        // notification is sent here.
        if (printerList == null) {
            return;
        }
        pairedPrinters.clear();
        pairedPrinters.addAll(printerList);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        switch (viewType) {
            case TYPE_PAIRED_HEADER: {
                holder = new DefaultStringHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.printer_list_item_header_paired, parent, false));
                break;
            }
            case TYPE_PAIRED_PRINTER: {
                holder = new PrinterPairedHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.printer_list_item_printer_paired, parent, false));
                break;
            }
            case TYPE_SEARCH_HEADER: {
                holder = new SearchPrinterHeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.printer_list_item_header_search, parent, false));
                this.searchHeaderHolder = (SearchPrinterHeaderHolder) holder;
                break;
            }
            case TYPE_ALL_FOUND_PRINTER: {
                holder = new PrinterBondHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.printer_list_item_printer_founded, parent, false));
                break;
            }
        }
        if (holder == null) {
            // Reached only for a view type not handled above, meaning the switch and the keys
            // registered in the constructor have drifted apart.
            throw new IllegalArgumentException("create view holder null,viewType" + viewType);
        } else {
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The tag records the position at bind time; the menu action reads the live adapter
        // position instead.
        holder.itemView.setTag(position);
        if (holder instanceof PrinterPairedHolder) {
            PrinterPairedHolder pairedHolder = (PrinterPairedHolder) holder;
            PrinterDevice device = getPairedItem(position);
            pairedHolder.bind(device);
            // The holder's position at tap time is resolved through getPairedItem when the menu
            // action runs.
            pairedHolder.setActionListener(view -> showSettingDialog(pairedHolder.getAdapterPosition(), view));
        } else if (holder instanceof SearchPrinterHeaderHolder) {
            SearchPrinterHeaderHolder headerHolder = (SearchPrinterHeaderHolder) holder;
            // A header bound after a discovery event takes the current discovering state at once,
            // without waiting for the delayed refresh.
            if (discovering) {
                headerHolder.startLoading();
            } else {
                headerHolder.stopLoading();
            }
        } else if (holder instanceof PrinterBondHolder) {
            PrinterBondHolder bondHolder = (PrinterBondHolder) holder;
            // A null device is passed to bind when the position falls outside foundPrinters.
            PrinterDevice device = getFoundItem(position);
            bondHolder.bind(device);
        }
    }

    private void showSettingDialog(int itemPos, View anchor) {
        PrinterSettingDialog dialog = new PrinterSettingDialog(menu -> {
            // The position is captured when the dialog opens and resolved only when a menu item is
            // picked. If the list changed in between, getPairedItem may return null, and each
            // action ignores null.
            handleMenuAction(itemPos, menu);
        });
        dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "PrinterSettingDialog");
    }

    private void handleMenuAction(int itemPos, int action) {
        // Menu codes: 1 connects, 2 forgets, 3 disconnects. Any other value does nothing.
        switch (action) {
            case 1:
                connectDevice(getPairedItem(itemPos));
                break;
            case 2:
                forgetDevice(getPairedItem(itemPos));
                break;
            case 3:
                disconnectDevice(getPairedItem(itemPos));
                break;
        }
    }

    private PrinterDevice getPairedItem(int position) {
        // Turns an adapter position into a pairedPrinters index. If the paired section starts at
        // 1, position 2 maps to index 1. A NO_POSITION of -1 gives a negative index and returns
        // null.
        int start = sectionHelper.getSectionStart(TYPE_PAIRED_PRINTER);
        int itemPos = position - start;
        if (itemPos >= 0 && itemPos < SafeCollections.size(pairedPrinters)) {
            return SafeCollections.get(pairedPrinters, itemPos);
        }
        return null;
    }

    private PrinterDevice getFoundItem(int position) {
        // Same mapping as getPairedItem, but for the found-printer section.
        int start = sectionHelper.getSectionStart(TYPE_ALL_FOUND_PRINTER);
        int itemPos = position - start;
        if (itemPos >= 0 && itemPos < SafeCollections.size(foundPrinters)) {
            return SafeCollections.get(foundPrinters, itemPos);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return sectionHelper.getSectionAt(position);
    }

    @Override
    public int getItemCount() {
        return sectionHelper.getTotalCount();
    }

    @Override
    public void onDeviceStateChanged(Context context, Intent intent) {
        // Debounces header refreshes: any pending refresh is cancelled and a new one runs after
        // 500 ms. A burst of events therefore causes a single update using the latest flag.
        discovering = true;
        ThreadPool.getInstance().getMainHandler(ThreadBiz.Tool).removeCallbacks(refreshTask);
        ThreadPool.getInstance().getMainHandler(ThreadBiz.Tool).postDelayed("onBluetoothStartDiscovery", refreshTask, 500L);
    }

    @Override
    public void onConnectionStateChanged(Context context, Intent intent) {
        // Same debounce as onDeviceStateChanged, but it clears the discovering flag, so the
        // delayed refresh stops the animation.
        discovering = false;
        ThreadPool.getInstance().getMainHandler(ThreadBiz.Tool).removeCallbacks(refreshTask);
        ThreadPool.getInstance().getMainHandler(ThreadBiz.Tool).postDelayed("onBluetoothFinishDiscovery", refreshTask, 500L);
    }

    private void updateSearchHeader() {
        if (discovering) {
            // The holder is null until onCreateViewHolder builds a search header, and
            // Safe.ifPresentOnUi is handed whatever is cached.
            Safe.ifPresentOnUi(searchHeaderHolder, PrinterListAdapter::startSearchAnimation);
        } else {
            Safe.ifPresentOnUi(searchHeaderHolder, PrinterListAdapter::stopSearchAnimation);
        }
    }

    private static void startSearchAnimation(SearchPrinterHeaderHolder holder) {
        holder.startLoading();
    }

    private static void stopSearchAnimation(SearchPrinterHeaderHolder holder) {
        holder.stopLoading();
    }

    //---------------- socket channel connection listener----------------------------------------------------
    @Override
    public void onDevicePaired(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        Logger2.info("PrinterAdapter", "onSocketConnectionFail:" + device.getName());
        // Callbacks may come from a non-UI thread, so the toast and the RecyclerView notification
        // are posted to the UI thread.
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "onSocketConnectionFail", this::showConnectFailure);
    }

    private void showConnectFailure() {
        ToastUtil.showTextCentered("连接失败");
        // Every paired printer is shown as disconnected, and only the paired section's rows are
        // redrawn.
        resetPairedStates();
        notifyItemRangeChanged(sectionHelper.getSectionStart(TYPE_PAIRED_PRINTER), SafeCollections.size(pairedPrinters));
    }

    @Override
    public void onDeviceUnpaired(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        Logger2.info("PrinterAdapter", "onSocketConnectionSuccess:" + device.getName());
        // All paired printers are first reset to disconnected. Then the first printer whose device
        // address equals the reported one is marked connected, so this loop marks at most one
        // printer.
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "onSocketConnectionSuccess", new Runnable() {
            @Override
            public void run() {
                resetPairedStates();
                Iterator iterator = SafeCollections.iterator(pairedPrinters);
                while (iterator.hasNext()) {
                    PrinterDevice ele = (PrinterDevice) iterator.next();
                    if (ele != null
                            && SafeCollections.isEqual(ele.getDevice().getAddress(), (Object) device.getAddress())) {
                        ele.setConnectState(CONNECT_STATE_CONNECTED);
                        break;
                    }
                }
                notifyItemRangeChanged(sectionHelper.getSectionStart(TYPE_PAIRED_PRINTER), SafeCollections.size(pairedPrinters));
            }
        });
    }

    private void resetPairedStates() {
        // Sets every paired printer to disconnected. Callers use this as a baseline before marking
        // the one live connection.
        Iterator iterator = SafeCollections.iterator(pairedPrinters);
        while (iterator.hasNext()) {
            PrinterDevice ele = (PrinterDevice) iterator.next();
            ele.setConnectState(CONNECT_STATE_DISCONNECTED);
        }
    }

    //--------------------------------------未配对设备状态管理---------------------------------------------------
    @Override
    public void onPrinterAdded(PrinterDevice device) {
        //bond state
        Logger2.info("PrinterAdapter", "onBondDeviceStateChange");
        // BOND_NONE moves the device from paired to found, BOND_BONDING adds it to found, and
        // BOND_BONDED moves it to paired and starts a connection. Any other state is ignored.
        switch (device.getBondState()) {
            case BluetoothDevice.BOND_NONE: {
                removePairedDevice(device);
                addFoundDevice(device);
                break;
            }
            case BluetoothDevice.BOND_BONDING: {
                addFoundDevice(device);
                break;
            }
            case BluetoothDevice.BOND_BONDED: {
                addPairedDevice(device);
                removeFoundDevice(device);
                connectDevice(device);
                break;
            }
        }
    }

    @Override
    public void onPrinterRemoved(PrinterDevice device) {
        Logger2.info("PrinterAdapter", "onFoundDeviceChange");
        // Places the device in the list that matches its bond state. The duplicate checks in the
        // add methods make this a no-op if it is already there.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            addPairedDevice(device);
        } else {
            addFoundDevice(device);
        }
    }

    /**
     * 从已配对列表{@link #pairedPrinters}删除设备
     */
    public void removePairedDevice(PrinterDevice printerDevice) {
        Logger2.info("PrinterAdapter", "removePairedDevice");
        // Matching uses PrinterDevice equality through indexOf, and a device that is not present
        // is ignored.
        int found = pairedPrinters.indexOf(printerDevice);
        if (found < 0) {
            return;
        }
        pairedPrinters.remove(found);
        // A full refresh is used because removing the last paired printer also removes the paired
        // header row.
        notifyDataSetChanged();
    }

    private void addPairedDevice(PrinterDevice printerDevice) {
        Logger2.info("PrinterAdapter", "addPairedDevice:" + printerDevice.getAlias());
        // 已存在则不添加
        if (pairedPrinters.contains(printerDevice)) {
            return;
        }
        // 列表为是否为空
        boolean emptyList = pairedPrinters.isEmpty();
        pairedPrinters.add(printerDevice);
        if (emptyList) {
            // When the list was empty, the paired header and the first printer row appear
            // together, so two rows are inserted at the top.
            notifyItemRangeInserted(0, 2);
        } else {
            notifyItemInserted(sectionHelper.getSectionEnd(TYPE_PAIRED_PRINTER));
        }
    }

    private void addFoundDevice(PrinterDevice printerDevice) {
        Logger2.info("PrinterAdapter", "addFoundDevice");
        // Discovery can report the same printer repeatedly; contains keeps a single row per
        // device.
        if (foundPrinters.contains(printerDevice)) {
            return;
        }
        foundPrinters.add(printerDevice);
        // The position comes from the section indexer after the add, so it already counts the new
        // row.
        notifyItemInserted(sectionHelper.getSectionEnd(TYPE_ALL_FOUND_PRINTER));
    }

    /**
     * 从推荐列表{@link #foundPrinters}删除设备
     */
    private void removeFoundDevice(PrinterDevice printerDevice) {
        Logger2.info("PrinterAdapter", "removeFoundDevice");
        if (foundPrinters.isEmpty()) {
            return;
        }
        int found = foundPrinters.indexOf(printerDevice);
        if (found < 0) {
            return;
        }
        foundPrinters.remove(found);
        // Turns the list index into an adapter position. For example, with the section at 5 and
        // index 2, row 7 is removed. The rows after it are rebound so their stored positions shift
        // down: with 3 printers left, 1 row from 7.
        int globalPos = sectionHelper.getSectionStart(TYPE_ALL_FOUND_PRINTER) + found;
        notifyItemRemoved(globalPos);
        notifyItemRangeChanged(globalPos, SafeCollections.size(foundPrinters) - found);
    }

    //--------------------------打印机操作----------------------
    private void forgetDevice(PrinterDevice device) {
        if (device != null) {
            // Stores the device name through UserPrefs.setDefaultPrint and redraws every row. The
            // printer stays in pairedPrinters.
            UserPrefs.setDefaultPrint(device.getName());
            notifyDataSetChanged();
        }
    }

    private void connectDevice(PrinterDevice printerDevice) {
        if (printerDevice == null) {
            return;
        }
        // While a printer is already CONNECTING, a second request only shows a toast, so one
        // device never has two connect calls in flight.
        if (printerDevice.getConnectState() != CONNECT_STATE_CONNECTING) {
            // The state is set before connect is called, so a quick repeat tap already sees
            // CONNECTING.
            printerDevice.setConnectState(CONNECT_STATE_CONNECTING);
            PrinterSocketManager.getInstance().connect(printerDevice.getDevice(), new BondListener() {
                @Override
                public void onDevicePaired(BluetoothDevice device) {
                    if (device == null) {
                        return;
                    }
                    //connect callback
                    DeviceEventListener eventListener = (DeviceEventListener) activity;
                    // This callback notifies the activity and then, on the UI thread, resets every
                    // paired printer to disconnected.
                    eventListener.onDeviceEvent(device);
                    ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "conntect", () -> refreshPairedList());
                }

                private void refreshPairedList() {
                    resetPairedStates();
                    notifyItemRangeChanged(sectionHelper.getSectionStart(TYPE_PAIRED_PRINTER), SafeCollections.size(pairedPrinters));
                }

                @Override
                public void onDeviceUnpaired(BluetoothDevice device) {
                    if (device == null) {
                        return;
                    }
                    ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "onSocketConnectionSuccess", () -> {
                        // Posted to the UI thread because the RecyclerView is notified inside.
                        onPairedDeviceConnected(device);
                    });
                }

                private void onPairedDeviceConnected(BluetoothDevice device) {
                    resetPairedStates();
                    Iterator iterator = SafeCollections.iterator(pairedPrinters);
                    while (iterator.hasNext()) {
                        PrinterDevice ele = (PrinterDevice) iterator.next();
                        if (ele != null
                                && SafeCollections.isEqual(ele.getDevice().getAddress(), (Object) device.getAddress())) {
                            ele.setConnectState(CONNECT_STATE_CONNECTED);
                            DeviceEventListener eventListener = (DeviceEventListener) activity;
                            // Only the printer matched by address is reported to the activity,
                            // after it has been marked connected.
                            eventListener.onPrinterEvent(ele);
                            break;
                        }
                    }
                    notifyItemRangeChanged(sectionHelper.getSectionStart(TYPE_PAIRED_PRINTER), SafeCollections.size(pairedPrinters));
                }
            });
            // Redraws the paired rows right away, so the CONNECTING state shows before any
            // callback arrives.
            notifyItemRangeChanged(sectionHelper.getSectionStart(TYPE_PAIRED_PRINTER), SafeCollections.size(pairedPrinters));
        } else {
            ToastUtil.showActivityToast(activity, StringFacade.lookupString(R.string.station_printer_connect_status_connecting));
        }
    }

    private void disconnectDevice(PrinterDevice printerDevice) {
        if (printerDevice == null) {
            return;
        }
        // The socket is closed only when the manager is connected to this exact device and the row
        // is marked connected. Otherwise any open connection to another printer is kept.
        if (PrinterSocketManager.getInstance().isConnectedTo(printerDevice.getDevice())) {
            if (printerDevice.getConnectState() == CONNECT_STATE_CONNECTED) {
                PrinterSocketManager.getInstance().closeConnection();
            }
        }
        // The connect check is scheduled and the printer leaves the paired list whether or not a
        // socket was closed.
        PrinterManager.getInstance().scheduleConnectCheck(printerDevice.getDevice());
        removePairedDevice(printerDevice);
    }
}
