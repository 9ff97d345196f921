/*
 * Lists paired Bluetooth printers in a single RecyclerView section and starts a connection when a
 * row is tapped. The constructor loads the paired list from PrinterManager, records the first
 * already connected printer in connectingDevice, and registers for device events. Position maths
 * goes through a SectionIndexer whose paired count is read from pairedDevices each time, so adds
 * and removes change the row count directly. Taps hand the device to PrinterSocketManager with
 * this adapter as callback. Socket and bond callbacks reset printer states or edit pairedDevices,
 * then send the matching RecyclerView notifications.
 */
package com.valdanor.deliver.printer.dialog;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.printer.listener.BondListener;
import com.valdanor.deliver.printer.listener.PrinterStateListener;
import com.valdanor.deliver.printer.holder.PrinterPairedHolder;
import com.valdanor.deliver.printer.printer.PrinterConnectStatus;
import com.valdanor.deliver.printer.printer.PrinterDevice;
import com.valdanor.deliver.printer.printer.PrinterManager;
import com.valdanor.deliver.printer.printer.PrinterSocketManager;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.section.SectionIndexer;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.StringUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Iterator;
import java.util.List;

public class PrinterDialogAdapter extends RecyclerView.Adapter implements PrinterStateListener, BondListener {
    private static final String TAG = "PrinterDialogAdapter";
    private static final int SECTION_PAIRED = 1;
    private View.OnClickListener itemClickListener;
    /**
     * Printer last marked as connecting or connected; a tap on a different printer resets it
     * first, and the success callback replaces it with a fresh PrinterDevice wrapper.
     */
    private PrinterDevice connectingDevice;
    /**
     * Same list instance the manager returned; indexOf, contains, add and remove are called on it
     * directly, so bond events change what the adapter shows.
     */
    private List<PrinterDevice> pairedDevices;
    private Context context;
    private SectionIndexer sectionManager;
    private RecyclerView recyclerView;

    public PrinterDialogAdapter(Context context, RecyclerView recyclerView) {
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the adapter position written in onBindViewHolder; views without an
                // Integer tag are ignored.
                Object tag = v.getTag();
                if (tag instanceof Integer) {
                    int position = NullUnboxGuard.intValue((Integer) tag);
                    RecyclerView.ViewHolder viewHolder = PrinterDialogAdapter.this.recyclerView.findViewHolderForAdapterPosition(position);
                    // Only rows that currently have a PrinterPairedHolder react to the tap.
                    if (viewHolder instanceof PrinterPairedHolder) {
                        PrinterDevice device = getDeviceAt(position);
                        if (device == null) {
                            return;
                        }
                        // CONNECTING means a connection is already in progress
                        if (device.refreshState() != PrinterConnectStatus.CONNECTING) {
                            // When another device is recorded as connecting, that earlier device
                            // gets connect() (which closes its link at once) and state NOT_CONNECT
                            // before the clicked one is set to CONNECTING just below.
                            if (connectingDevice != null && !SafeCollections.equals(connectingDevice.getAddress(), device.getAddress())) {
                                connectingDevice.connect(v.getContext());
                                connectingDevice.setConnectState(PrinterConnectStatus.NOT_CONNECT);
                                notifyItemChanged(pairedDevices.indexOf(connectingDevice));
                            }
                            PLog.i(TAG, "mBluetoothSocket  connect");
                            device.setConnectState(PrinterConnectStatus.CONNECTING);
                            PrinterSocketManager.getInstance().connect(device.getDevice(), PrinterDialogAdapter.this);
                            // Redraws the whole paired section, from its start position for as
                            // many rows as the list holds, so both the reset old printer and the
                            // new one show their state.
                            notifyItemRangeChanged(sectionManager.getSectionStart(SECTION_PAIRED), SafeCollections.size(pairedDevices));
                        } else {
                            // Assumes the context passed to the constructor is a FragmentActivity;
                            // any other context throws ClassCastException here.
                            ToastUtil.showActivityToast((FragmentActivity) PrinterDialogAdapter.this.context, StringUtil.getString(R.string.station_printer_connect_status_connecting));
                        }
                    }
                }
            }
        };
        this.context = context;
        this.recyclerView = recyclerView;
        this.sectionManager = new SectionIndexer();
        // The supplier is read on demand, so the section size follows pairedDevices without
        // registering the section again.
        sectionManager.addItems(SECTION_PAIRED, () -> getPairedDeviceCount());
        pairedDevices = PrinterManager.getInstance().getPairedPrinters();
        // The first paired device whose state is CONNECTED becomes connectingDevice; any later
        // ones are ignored.
        if (SafeCollections.size(pairedDevices) > 0) {
            Iterator<PrinterDevice> iterator = SafeCollections.iterator(pairedDevices);
            while (iterator.hasNext()) {
                PrinterDevice pairedDevice = iterator.next();
                if (pairedDevice.refreshState() == PrinterConnectStatus.CONNECTED) {
                    connectingDevice = pairedDevice;
                    break;
                }
            }
        }
        PrinterManager.getInstance().addDeviceListener(this);
    }

    private int getPairedDeviceCount() {
        return SafeCollections.size(pairedDevices);
    }

    public PrinterDevice getConnectingDevice() {
        return connectingDevice;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Only the paired section's type yields a holder; any other view type reaches the
        // exception below.
        if (viewType == SECTION_PAIRED) {
            holder = new PrinterPairedHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.printer_list_item_printer_paired, parent, false));
        }
        if (holder == null) {
            throw new IllegalArgumentException("create view holder null,viewType" + viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Rewritten on every bind so a recycled view carries its current position for the click
        // listener.
        holder.itemView.setTag(position);
        PrinterPairedHolder printerHolder = (PrinterPairedHolder) holder;
        printerHolder.itemView.setOnClickListener(itemClickListener);
        printerHolder.bindDevice(getDeviceAt(position), false);
    }

    /**
     * find and return printer device of the position
     */
    private PrinterDevice getDeviceAt(int position) {
        // Position is made relative to the section start, e.g. start 0 and position 2 give index
        // 2; an index outside the list returns null, which the click handler treats as a no-op.
        int pos = position - sectionManager.getSectionStart(SECTION_PAIRED);
        return (pos >= 0 && pos < SafeCollections.size(pairedDevices)) ? SafeCollections.get(pairedDevices, pos) : null;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the section id, so every paired row has type SECTION_PAIRED.
        return sectionManager.getSectionAt(position);
    }

    @Override
    public int getItemCount() {
        return sectionManager.getTotalCount();
    }

    @Override
    public void onDevicePaired(BluetoothDevice device) {
        Logger2.info(TAG, "onSocketConnectionFail");
        // Posted to the UI thread because RecyclerView notifications must run on the main thread.
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "PrinterDialogAdapter#onSocketConnectionFail", () -> this.refreshPairedItems());
    }

    private void refreshPairedItems() {
        markAllDisconnected();
        notifyItemRangeChanged(sectionManager.getSectionStart(SECTION_PAIRED), SafeCollections.size(pairedDevices));
    }

    @Override
    public void onDeviceUnpaired(BluetoothDevice device) {
        Logger2.info(TAG, "onSocketConnectionSuccess");
        // A null device is logged and dropped before anything is posted.
        if (device == null) {
            Logger2.error(TAG, "onSocketConnectionSuccess, but device is null.");
            return;
        }
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "PrinterDialogAdapter#onSocketConnectionSuccess", () -> this.onDeviceConnected(device));
    }

    /**
     * 连接成功
     *
     * @param device 连接成功的设备
     */
    private void onDeviceConnected(BluetoothDevice device) {
        // A new wrapper rather than the list entry; the tap handler compares addresses, so it
        // still matches the listed printer.
        connectingDevice = new PrinterDevice(device);
        Logger2.info(TAG, "onSocketConnectionSuccess " + connectingDevice.getName());
        // Every listed printer, including the one just connected, is set to NOT_CONNECT before the
        // full refresh below.
        markAllDisconnected();
        notifyDataSetChanged();
    }

    private void markAllDisconnected() {
        Iterator<PrinterDevice> it = SafeCollections.iterator(pairedDevices);
        while (it.hasNext()) {
            PrinterDevice pairedDevice = it.next();
            pairedDevice.setConnectState(PrinterConnectStatus.NOT_CONNECT);
        }
    }

    @Override
    public void onPrinterAdded(PrinterDevice device) {
        Logger2.info(TAG, "onBondDeviceStateChange");
        // BOND_BONDING and other states fall to default and leave the list untouched.
        switch (device.getBondState()) {
            case BluetoothDevice.BOND_NONE:
                removePairedDevice(device);
                break;
            case BluetoothDevice.BOND_BONDED:
                addPairedDevice(device);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPrinterRemoved(PrinterDevice device) {
        Logger2.info(TAG, "onFoundDeviceChange");
    }

    public void removePairedDevice(PrinterDevice item) {
        Logger2.info(TAG, "removePairedDevice");
        // Lookup uses the list's equality check, so an unknown device does nothing.
        int index = pairedDevices.indexOf(item);
        if (index >= 0) {
            pairedDevices.remove(index);
            int pos = sectionManager.getSectionStart(SECTION_PAIRED) + index;
            notifyItemRemoved(pos);
            // Rows after the removed one shift up and need new position tags: with 5 printers and
            // index 1 removed, size is 4, so 3 rows from pos onward are rebound.
            notifyItemRangeChanged(pos, SafeCollections.size(pairedDevices) - index);
        }
    }

    private void addPairedDevice(PrinterDevice item) {
        Logger2.info(TAG, "addPairedDevice:" + item.getAlias());
        // The contains check keeps duplicates out of the list.
        if (!pairedDevices.contains(item)) {
            // Emptiness is captured before the add, to choose between the two insert
            // notifications.
            boolean isEmpty = pairedDevices.isEmpty();
            pairedDevices.add(item);
            if (isEmpty) {
                notifyItemRangeInserted(sectionManager.getSectionStart(SECTION_PAIRED), 1);
            } else {
                // Read after the add, so the indexer already counts the new printer.
                int pos = sectionManager.getSectionEnd(SECTION_PAIRED);
                notifyItemInserted(pos);
            }
        }
    }
}
