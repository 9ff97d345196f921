/*
 * Shows the printers paired over Bluetooth and keeps the list in step with bond and connection
 * events. initView inflates the layout and wires the adapter. It then calls setupPrinters, which
 * registers the adapter and two listeners with PrinterManager, and this view with
 * PrinterSocketManager. Each event posts refreshDeviceList to the UI thread. That method
 * recomputes every device's connect state and swaps between the list and the empty view. These
 * registrations outlive the view until unregisterListeners is called, so its owner must call that.
 */
package com.valdanor.deliver.home.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger;
import com.valdanor.deliver.R;
import com.valdanor.deliver.home.printer.HomePrinterAdapter;
import com.valdanor.deliver.printer.listener.BluetoothReceiverListener;
import com.valdanor.deliver.printer.listener.ConnectionListener;
import com.valdanor.deliver.printer.listener.PrinterStateListener;
import com.valdanor.deliver.printer.adapter.PrinterItemDecoration;
import com.valdanor.deliver.printer.enitiy.PrinterInfoResponse;
import com.valdanor.deliver.printer.printer.PrinterDevice;
import com.valdanor.deliver.printer.printer.PrinterManager;
import com.valdanor.deliver.printer.printer.PrinterSocketManager;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.router.UrlRouter;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;

import java.util.concurrent.CopyOnWriteArrayList;

public class HomePrintView extends LinearLayout implements ConnectionListener {

    /**
     * The adapter is also registered as a PrinterManager device listener, so it gets events
     * directly as well as through refreshDeviceList.
     */
    private HomePrinterAdapter adapter;
    private Context context;
    private RecyclerView recyclerView;
    private FrameLayout emptyView;
    private PrinterManager printerManager;
    private BluetoothReceiverListener discoveryReceiver;
    private PrinterStateListener bondListener;

    public HomePrintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public HomePrintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Runs from both constructors. The host context is cast to BaseActivity for the adapter, so
     * the view must be inflated in a BaseActivity or a ClassCastException follows.
     */
    public void initView(Context context) {
        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.layout_home_printer, this, true);
        recyclerView = findViewById(R.id.rv_recycle_view);

        recyclerView.setNestedScrollingEnabled(false);

        adapter = new HomePrinterAdapter((BaseActivity) context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new PrinterItemDecoration());
        emptyView = findViewById(R.id.empty_layout);

        findViewById(R.id.iv_btn_connect_all).setOnClickListener(v -> openPrinterManager(context, v));
        findViewById(R.id.tv_print_template).setOnClickListener(this::onTemplateClick);

        // setupPrinters needs recyclerView, emptyView and adapter, so it must run after they are
        // assigned above.
        setupPrinters();
    }

    private static void openPrinterManager(Context context, View v) {
        Router.build("printer_manager").go(context);
    }

    private void onTemplateClick(View v) {
        fetchPrintTemplate(getContext());
    }

    private void setupPrinters() {
        printerManager = PrinterManager.getInstance();
        CopyOnWriteArrayList<PrinterDevice> printers = printerManager.getPairedPrinters();
        // With no paired printers the empty view is shown at once. Otherwise the inflated
        // visibility stays until the first refresh.
        if (SafeCollections.size(printers) == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        printerManager.addDeviceListener(adapter);
        // 扫描打印机
        discoveryReceiver = new BluetoothReceiverListener() {
            @Override
            public void onDeviceStateChanged(Context context, Intent intent) {
                PLog.i("HomePrintView", "onBluetoothStartDiscovery");
            }

            @Override
            public void onConnectionStateChanged(Context context, Intent intent) {
                PLog.i("HomePrintView", "onBluetoothFinishDiscovery");
            }
        };
        printerManager.addEventListener(discoveryReceiver);
        // 蓝牙绑定状态
        bondListener = new PrinterStateListener() {
            @Override
            public void onPrinterAdded(PrinterDevice printer) {
                PLog.i("HomePrintView", "onBondDeviceStateChange");
                // Bond events are posted to the UI thread because refreshDeviceList changes view
                // visibility and adapter data.
                ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "onBondDeviceStateChange", () -> refreshAfterBond());
            }

            private void refreshAfterBond() {
                refreshDeviceList();
            }

            private void refreshAfterStateChange() {
                refreshDeviceList();
            }

            @Override
            public void onPrinterRemoved(PrinterDevice printer) {
                ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "onFoundDeviceChange", () -> refreshAfterStateChange());
            }
        };
        printerManager.addDeviceListener(bondListener);
        PrinterSocketManager.getInstance().addListener(this);

        // The flag defaults to true, which moves the enable check onto an IO thread. Only that
        // path catches and logs exceptions, while the main-thread path lets them propagate.
        if (AbTestManager.getBoolean("ab_test_fix_bluetooth_anr_14500", true)) {
            PLog.i("HomePrintView", "do ble enable in io thread");
            ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "PrinterManager#onBluetoothStateChange", new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!printerManager.isBluetoothEnabled()) {
                            printerManager.enableAdapter();
                        }
                    } catch (Exception e) {
                        Logger.error("HomePrintView", e);
                    }
                }
            });
        } else {
            PLog.i("HomePrintView", "do ble enable in main thread");
            if (!printerManager.isBluetoothEnabled()) {
                printerManager.enableAdapter();
            }
        }
        printerManager.scheduleConnectCheck(null);
    }

    public void refreshDeviceList() {
        CopyOnWriteArrayList<PrinterDevice> devices = printerManager.getPairedPrinters();
        for (PrinterDevice device : devices) {
            if (device == null) continue;
            // The current socket device is matched by name. With paired printers A and B and
            // connected device B, A gets state 3 and B gets state 1. With no socket device, all
            // get 3. Null entries are skipped.
            if (PrinterSocketManager.getInstance().getDevice() != null && TextUtils.equals(device.getName(), PrinterSocketManager.getInstance().getDevice().getName())) {
                device.setConnectState(1);
            } else {
                device.setConnectState(3);
            }
        }
        // The adapter gets the new list only when it is non-empty. When empty, its old rows stay
        // in place but are hidden.
        if (devices != null && SafeCollections.size(devices) > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter.updatePrinters(devices);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConnected(BluetoothDevice device) {
        // Connection callbacks are posted to the UI thread for the same reason as bond events.
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "onDeviceConnected", () -> refreshOnConnect());
    }

    private void refreshOnConnect() {
        refreshDeviceList();
    }

    private void refreshOnDisconnect() {
        refreshDeviceList();
    }

    @Override
    public void onDisconnected(BluetoothDevice device) {
    }

    @Override
    public void onConnectFailed(BluetoothDevice device) {
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "onDeviceDisconnected", () -> refreshOnDisconnect());
    }

    /**
     * Depends on setupPrinters having set printerManager, which initView always does.
     */
    public boolean isBluetoothEnabled() {
        return printerManager.isBluetoothEnabled();
    }

    private void fetchPrintTemplate(final Context context) {
        HttpUtils.get("/api/logistics_roubaix/waybill/print/template/info", "", new ParsedCallback<PrinterInfoResponse>() {
            @Override
            public void onResult(int code, PrinterInfoResponse response) {
                // On success the template data is sent to the printer settings page under
                // "printerInfo". A failed response shows its errorMsg as a toast. A null response
                // or a raw result does nothing.
                if (response != null && response.success) {
                    final Bundle bundle = new Bundle();
                    bundle.putSerializable("printerInfo", response.data);
                    UrlRouter.getInstance().buildRouter("printer_setting").with(bundle).go(context);
                } else if (response != null && !response.success) {
                    ToastUtil.showTextInContext(context, response.errorMsg);
                }
            }

            @Override
            public void onRawResult(int statusCode, String response) {
            }
        });
    }

    /**
     * Undoes each registration made in setupPrinters, using the same instances. Skipping it leaves
     * the singletons holding this view and its adapter.
     */
    public void unregisterListeners() {
        PrinterSocketManager.getInstance().removeListener(this);
        printerManager.removeDeviceListener(adapter);
        printerManager.removeEventListener(discoveryReceiver);
        printerManager.removeDeviceListener(bondListener);
    }
}
