/*
 * Shows paired Bluetooth printers as a single-section RecyclerView list and lets the user tap a
 * row to open a settings dialog that connects, sets as default, or forgets that printer. The
 * shared `printers` list is the only data source: the section indexer reads its size on demand,
 * and every row-to-printer lookup subtracts the section start from the adapter position. Bond and
 * connection callbacks post their work to the UI thread through `ThreadPool` before changing
 * printer states and notifying the rows. The activity passed in must be a `FragmentActivity`,
 * because the dialog is shown through its support fragment manager.
 */
package com.valdanor.deliver.home.printer;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.deliver.printer.dialog.PrinterSettingDialog;
import com.valdanor.deliver.printer.holder.PrinterPairedHolder;
import com.valdanor.deliver.printer.listener.BondListener;
import com.valdanor.deliver.printer.listener.PrinterStateListener;
import com.valdanor.deliver.printer.printer.PrinterConnectStatus;
import com.valdanor.deliver.printer.printer.PrinterDevice;
import com.valdanor.deliver.printer.printer.PrinterManager;
import com.valdanor.deliver.printer.printer.PrinterSocketManager;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.section.SectionIndexer;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.StringFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements both listener interfaces so that, once registered, the printer layer's bond and
 * connection callbacks act directly on this list.
 */
public class HomePrinterAdapter extends RecyclerView.Adapter implements PrinterStateListener, BondListener {

    /**
     * Maps adapter positions to section 1 and gives its start and end offsets; every position
     * conversion in this class goes through it.
     */
    private SectionIndexer sectionAdapter;

    /**
     * Changed in place by every method and assigned only in the constructor, so the count supplier
     * given to the section indexer always sees the current list.
     */
    List<PrinterDevice> printers;

    /**
     * Used as the toast context and cast to `FragmentActivity` in `showSettingDialog`; a plain
     * `Activity` throws `ClassCastException` there.
     */
    private Activity activity;

    public HomePrinterAdapter(Activity context) {
        printers = new ArrayList<>();
        sectionAdapter = new SectionIndexer();
        // section 1 holds the paired printers
        sectionAdapter.addItems(1, this::getPrinterCount);
        activity = context;
    }

    /**
     * Called by the section indexer each time it needs section 1's size, so list changes are
     * reflected without registering the section again.
     */
    private int getPrinterCount() {
        return SafeCollections.size(printers);
    }

    /**
     * A null argument is ignored and keeps the old rows; an empty list clears every row. Either
     * way, a non-null list is copied in and all rows are rebound.
     */
    public void updatePrinters(List<PrinterDevice> printerDevices) {
        if (printerDevices == null) {
            return;
        }
        printers.clear();
        printers.addAll(printerDevices);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only view type 1 (section 1, from `getItemViewType`) has a holder; any other type
        // reaches the throw below.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 1:
                holder = new PrinterPairedHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.printer_list_item_printer_paired, parent, false));
                break;
        }
        if (holder == null) {
            throw new IllegalArgumentException("create view holder null,viewType" + viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Tags the row with its bind-time position. The action listener reads the holder's current
        // position when tapped and looks up the printer only once an action is chosen.
        holder.itemView.setTag(position);
        // `getPrinterAt` returns null for a position outside the list range, so `bind` may receive
        // null.
        if (holder instanceof PrinterPairedHolder) {
            final PrinterPairedHolder pairedHolder = (PrinterPairedHolder) holder;
            pairedHolder.bind(getPrinterAt(position));
            pairedHolder.setActionListener((View v) -> showSettingDialog(pairedHolder.getAdapterPosition(), v));
        }
        // The header spacer is hidden on row 0 and shown on every later row.
        View placeHolder = holder.itemView.findViewById(R.id.m_header_view);
        if (placeHolder != null) {
            SafeCollections.setVisibility(placeHolder, position == 0 ? View.GONE : View.VISIBLE);
        }
    }

    private void showSettingDialog(int position, View v) {
        new PrinterSettingDialog((int flag) -> onPrinterAction(position, flag))
                .show(((FragmentActivity) activity).getSupportFragmentManager(), "PrinterSettingDialog");
    }

    // 1: connect, 2: set as default, 3: forget
    private void onPrinterAction(int position, int flag) {
        // Flags other than 1, 2 and 3 are ignored.
        switch (flag) {
            case 1:
                connectPrinter(getPrinterAt(position));
                break;
            case 2:
                setDefaultPrinter(getPrinterAt(position));
                break;
            case 3:
                forgetPrinter(getPrinterAt(position));
                break;
        }
    }

    /**
     * Converts an adapter position to a list index. For example, if section 1 started at 0 and
     * held 3 printers, position 2 gives index 2 and position 3 gives null. Every action handler
     * returns early on null.
     */
    private PrinterDevice getPrinterAt(int position) {
        int dataIndex = position - sectionAdapter.getSectionStart(1);
        if (0 <= dataIndex && dataIndex < SafeCollections.size(printers)) {
            return SafeCollections.get(printers, dataIndex);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The section number doubles as the view type, so section 1 rows are created with view
        // type 1.
        return sectionAdapter.getSectionAt(position);
    }

    @Override
    public int getItemCount() {
        return sectionAdapter.getTotalCount();
    }

    @Override
    public void onDevicePaired(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        // A null device is ignored above. Otherwise the failure handling runs on the UI thread
        // under the task name given here.
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "onSocketConnectionFail", this::onConnectFailed);
    }

    /**
     * Puts every printer back to `NOT_CONNECT`, shows a connection-failed toast, and redraws the
     * whole section.
     */
    private void onConnectFailed() {
        resetConnectionStates();
        ToastUtil.showTextCentered("连接失败");
        notifyItemRangeChanged(sectionAdapter.getSectionStart(1), SafeCollections.size(printers));
    }

    @Override
    public void onDeviceUnpaired(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        // Marks the matching printer as connected on the UI thread; a null device is ignored
        // above.
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "onSocketConnectionSuccess", () -> markDeviceConnected(device));
    }

    // connect state 1: connected
    private void markDeviceConnected(BluetoothDevice device) {
        // Resetting every printer first means at most one row ends up `CONNECTED`, which is the
        // first printer whose Bluetooth address matches. If none matches, all rows stay not
        // connected.
        resetConnectionStates();
        Iterator iterator = SafeCollections.iterator(printers);
        while (iterator.hasNext()) {
            PrinterDevice printer = (PrinterDevice) iterator.next();
            if (printer == null) {
                continue;
            }
            if (SafeCollections.equals(printer.getDevice().getAddress(), device.getAddress())) {
                printer.setConnectState(PrinterConnectStatus.CONNECTED);
                break;
            }
        }
        notifyItemRangeChanged(sectionAdapter.getSectionStart(1), SafeCollections.size(printers));
    }

    // connect state 3: not connected
    private void resetConnectionStates() {
        Iterator iterator = SafeCollections.iterator(printers);
        while (iterator.hasNext()) {
            ((PrinterDevice) iterator.next()).setConnectState(PrinterConnectStatus.NOT_CONNECT);
        }
    }

    @Override
    public void onPrinterAdded(PrinterDevice device) {
        Logger2.log("HomePrinterAdapter", "onBondDeviceStateChange");
        // `BOND_BONDED` adds the printer, `BOND_NONE` removes it, and any other bond state, such
        // as bonding in progress, leaves the list unchanged.
        switch (device.getBondState()) {
            case BluetoothDevice.BOND_BONDED:
                addPairedDevice(device);
                break;
            case BluetoothDevice.BOND_NONE:
                removePairedDevice(device);
                break;
            default:
                break;

        }
    }

    public void removePairedDevice(PrinterDevice device) {
        Logger2.log("HomePrinterAdapter", "removePairedDevice");
        // The printer is found by `equals`; if it is not in the list, nothing is notified or
        // removed.
        int childIndex = printers.indexOf(device);
        if (childIndex >= 0) {
            // The adapter row is the section start plus the list index.
            notifyItemRemoved(sectionAdapter.getSectionStart(1) + childIndex);
            printers.remove(childIndex);
        }
    }

    @Override
    public void onPrinterRemoved(PrinterDevice device) {

    }

    private void addPairedDevice(PrinterDevice device) {
        Logger2.log("HomePrinterAdapter", "addPairedDevice:" + device.getAlias());
        final List<PrinterDevice> devices = printers;
        // A printer already in the list is not added a second time.
        if (!devices.contains(device)) {
            // Whether the list was empty is read before the add, which chooses between the two
            // insert notifications.
            boolean isFirstChild = devices.isEmpty();
            devices.add(device);
            if (isFirstChild) {
                notifyItemRangeInserted(0, 1);
            } else {
                // The section end is read after the add, so it already counts the new printer.
                notifyItemInserted(sectionAdapter.getSectionEnd(1));
            }
        }
    }

    private void setDefaultPrinter(PrinterDevice printer) {
        if (printer == null) {
            return;
        }
        HashMap<String, String> body = new HashMap<>();
        // The server receives the printer's name under `default_printer_name`.
        SafeCollections.put(body, "default_printer_name", printer.getName());
        HttpUtils.postWithBody("/api/logistics_roubaix/print/default_printer/set", null, body, new ParsedCallback<BaseHttpEntity>() {

            @Override
            public void onResult(int httpStatusCode, BaseHttpEntity entity) {
                // Shows the success text, or the server's `errorMsg` when `success` is false.
                ToastUtil.showActivityToast(activity, entity.success ? "设置成功" : entity.errorMsg);
            }

            @Override
            public void onRawResult(int errorCode, String errorMessage) {

            }
        });

        // The local default is stored as soon as the request is sent, without waiting for its
        // result, and every row is then redrawn.
        UserPrefs.setDefaultPrint(printer.getName());
        notifyDataSetChanged();
    }

    // connect state 2: connecting
    private void connectPrinter(PrinterDevice printer) {
        if (printer == null) {
            return;
        }
        // A printer already CONNECTING is not connected again; the user gets a "connecting" toast
        // instead.
        if (printer.refreshState() != PrinterConnectStatus.CONNECTING) {
            // The printer is marked `CONNECTING` before the connect call, so a second tap during
            // the attempt takes the else branch below.
            printer.setConnectState(PrinterConnectStatus.CONNECTING);
            // The anonymous listener declares its own `onConnectFailed` and `markDeviceConnected`.
            // Inside it, `this::onConnectFailed` and the lambda calls resolve to these copies, not
            // to the adapter's methods. Its failure path shows the toast before resetting the
            // states.
            PrinterSocketManager.getInstance().connect(printer.getDevice(), new BondListener() {
                @Override
                public void onDevicePaired(BluetoothDevice device) {
                    if (device == null) {
                        return;
                    }
                    ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "conntect1", this::onConnectFailed);
                }

                private void onConnectFailed() {
                    ToastUtil.showTextCentered("连接失败");
                    resetConnectionStates();
                    notifyItemRangeChanged(sectionAdapter.getSectionStart(1), SafeCollections.size(printers));
                }

                @Override
                public void onDeviceUnpaired(BluetoothDevice device) {
                    if (device == null) {
                        return;
                    }
                    ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "conntect2", () -> markDeviceConnected(device));
                }

                private void markDeviceConnected(BluetoothDevice device) {
                    resetConnectionStates();
                    Iterator iterator = SafeCollections.iterator(printers);
                    while (iterator.hasNext()) {
                        PrinterDevice printer = (PrinterDevice) iterator.next();
                        if (printer == null) {
                            continue;
                        }
                        if (SafeCollections.equals(printer.getDevice().getAddress(), device.getAddress())) {
                            printer.setConnectState(PrinterConnectStatus.CONNECTED);
                            break;
                        }
                    }
                    notifyItemRangeChanged(sectionAdapter.getSectionStart(1), SafeCollections.size(printers));
                }
            });
            // Redraws the section at once so the row shows `CONNECTING` while the socket attempt
            // runs.
            notifyItemRangeChanged(sectionAdapter.getSectionStart(1), SafeCollections.size(printers));
        } else {
            ToastUtil.showActivityToast(activity, StringFacade.lookupString(R.string.station_printer_connect_status_connecting));
        }
    }

    private void forgetPrinter(PrinterDevice printer) {
        if (printer == null) {
            return;
        }
        // Closes the socket only if the manager is connected to this device and its state is CONNECTED.
        // Otherwise another printer's connection stays open.
        boolean isCurrentConnectDevice = PrinterSocketManager.getInstance().isConnectedTo(printer.getDevice())
                && printer.refreshState() == PrinterConnectStatus.CONNECTED;
        if (isCurrentConnectDevice) {
            PrinterSocketManager.getInstance().closeConnection();
        }
        // The pairing is removed before the row is dropped from the list.
        PrinterManager.getInstance().unpair(printer);
        removePairedDevice(printer);
        // After the single-row removal, every row is rebound so the positions and header
        // visibility of the rows below are refreshed.
        notifyDataSetChanged();
    }
}
