/*
 * Screen that lists Bluetooth printers: paired printers are shown at once, and PrinterManager
 * scans only while the activity is started. A hint with a link to the system Bluetooth settings is
 * shown while Bluetooth is off, and it follows Bluetooth state changes through printerListener.
 * The activity and its adapter register with the PrinterManager singleton in onCreate and
 * initViews and unregister in onDestroy. When launched with the "from" extra set to "js", a
 * printer event ends the screen with a result naming the chosen printer. Device events are shown
 * as a connection-failure toast on the UI thread.
 */
package com.valdanor.deliver.printer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.deliver.printer.listener.BluetoothReceiverListener;
import com.valdanor.deliver.printer.listener.DeviceEventListener;
import com.valdanor.deliver.printer.listener.PrinterStateListener;
import com.valdanor.deliver.printer.adapter.PrinterItemDecoration;
import com.valdanor.deliver.printer.adapter.PrinterListAdapter;
import com.valdanor.deliver.printer.printer.PrinterDevice;
import com.valdanor.deliver.printer.printer.PrinterManager;
import com.valdanor.deliver.service.location.LocationPermissionHelper;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.foundation.uikit.utils.TextAutoSizeUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class PrinterManagerActivity extends BaseActivity implements BluetoothReceiverListener,
        DeviceEventListener {

    private TextView titleView;
    private ConstraintLayout hintLayout;
    private RecyclerView deviceList;
    private PrinterListAdapter deviceAdapter;
    private PrinterManager printerManager;
    private TextView warningText;
    private BluetoothReceiverListener printerListener;
    /**
     * Set once the warning text has been fitted, so the layout listener resizes it only on the
     * first pass.
     */
    private boolean textMeasured;

    /**
     * Read from the "from" extra in onCreate; only the value "js" makes a printer event return a
     * result.
     */
    String fromSource ;
    private int
            requestCode = 1001 ;

    public PrinterManagerActivity() {
        // A separate listener drives the hint, because the activity's own
        // BluetoothReceiverListener callbacks are empty; both events recheck the current Bluetooth
        // state instead of reading the intent.
        this.printerListener = new BluetoothReceiverListener() {
            @Override
            public void onConnectionStateChanged(@Nullable Context context, @Nullable Intent intent) {
                PrinterManagerActivity.this.updateHintVisibility(PrinterManager.getInstance()
                        .isBluetoothEnabled());
            }

            @Override
            public void onDeviceStateChanged(@Nullable Context context, @Nullable Intent intent) {
                PrinterManagerActivity.this.updateHintVisibility(PrinterManager.getInstance()
                        .isBluetoothEnabled());
            }
        };
        this.textMeasured = false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocationPermissionHelper.startLocationWithPermission();
        // Removed again at the end of onDestroy.
        PrinterManager.getInstance().addEventListener(this.printerListener);
        fromSource = getIntent().getStringExtra("from");
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_printer_list;
    }

    @Override
    public int getStatusBarPaddingViewId() {
        return R.id.cl_root;
    }

    /**
     * Can run before initViews has assigned hintLayout, which is why the layout goes through
     * Safe.ifPresentOnUi rather than being used directly.
     */
    private void updateHintVisibility(boolean bluetoothEnabled) {
        if (bluetoothEnabled) {
            Safe.ifPresentOnUi(this.hintLayout, this::hideHint);
        } else {
            Safe.ifPresentOnUi(this.hintLayout, this::showHint);
        }
    }

    private void hideHint(ConstraintLayout layout) {
        this.hintLayout.setVisibility(View.GONE);
    }

    private void showHint(ConstraintLayout layout) {
        this.hintLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void initViews() {
        this.titleView = findViewById(2131231076);
        SafeCollections.setText(this.titleView, getString(R.string.station_printer_manager));
        findViewById(2131231075).
                setOnClickListener(this::onBackClick);
        this.deviceList = (RecyclerView) findViewById(2131231402);
        this.warningText = findViewById(2131231708);
        this.deviceAdapter = new PrinterListAdapter(this, this.deviceList);
        this.hintLayout = (ConstraintLayout) findViewById(2131230822);
        findViewById(2131230831).setOnClickListener(this::onBluetoothSettingsClick);
        // Sets the starting hint state, since printerListener changes it only when a Bluetooth
        // event arrives.
        if (PrinterManager.getInstance().isBluetoothEnabled()) {
            this.hintLayout.setVisibility(View.GONE);
        } else {
            this.hintLayout.setVisibility(View.VISIBLE);
        }
        this.deviceList.setLayoutManager(new LinearLayoutManager(this));
        this.deviceList.setAdapter(this.deviceAdapter);
        this.deviceList.addItemDecoration(new PrinterItemDecoration());
        SafeCollections.setText(this.warningText, "未开启蓝牙，无法连接打印机");
        this.printerManager = PrinterManager.getInstance();
        // The casts need the adapter to implement both BluetoothReceiverListener and
        // PrinterStateListener, or they throw ClassCastException; onDestroy repeats the same three
        // calls with removes.
        this.printerManager.addEventListener(this);
        this.printerManager.addEventListener((BluetoothReceiverListener) this.deviceAdapter);
        this.printerManager.addDeviceListener((PrinterStateListener) this.deviceAdapter);
        // A static method reference is enough here because starting a scan needs no state from
        // this activity.
        findViewById(2131231455).setOnClickListener(PrinterManagerActivity::onScanClick);
        // Fills the list with already paired printers, before any scan result arrives.
        showPairedPrinters();
        getQueryField();
        // The width is measured only after layout, so fitting waits for a layout pass; the
        // listener stays registered, but textMeasured makes every later pass do nothing.
        this.warningText.getViewTreeObserver().addOnGlobalLayoutListener(this::updateWarningText);
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onBluetoothSettingsClick(View v) {
        // Opens the system Bluetooth settings screen, so the user can turn Bluetooth on and clear
        // the hint.
        Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS") ;
        SensitiveApiGuard.startActivitySafe(this,intent);
    }

    private static void onScanClick(View v) {
        PrinterManager.getInstance().startScan();
    }

    private void getQueryField() {
    }

    private void updateWarningText() {
        if (!this.textMeasured) {
            // The available width is the measured width minus both paddings, for example 300 − 16
            // − 16 = 268 px.
            TextAutoSizeUtils.fitTextSize(
                    20,
                    this.warningText,
                    this.warningText.getText().toString(),
                    this.warningText.getMeasuredWidth() - this.warningText.getPaddingLeft() - this.warningText.getPaddingRight());
            this.textMeasured = true;
        }
    }

    private void showPairedPrinters() {
        this.deviceAdapter.setPairedPrinters(this.printerManager.getPairedPrinters(), true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Scanning runs only between onStart and onStop, so it is stopped whenever the screen is
        // no longer visible.
        this.printerManager.startScan();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.printerManager.stopScan();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each listener added in onCreate and initViews is removed here, so the singleton manager
        // stops calling back into this destroyed screen and its adapter.
        this.printerManager.removeEventListener(this);
        this.printerManager.removeEventListener((BluetoothReceiverListener) this.deviceAdapter);
        this.printerManager.removeDeviceListener((PrinterStateListener) this.deviceAdapter);
        PrinterManager.getInstance().removeEventListener(this.printerListener);
    }

    /**
     * Left empty, since printerListener handles the hint updates.
     */
    @Override
    public void onConnectionStateChanged(Context context, Intent intent) {

    }

    @Override
    public void onDeviceStateChanged(Context context, Intent intent) {

    }

    /**
     * Ends the screen with RESULT_OK; isDefault is always false for a printer picked here.
     */
    private void returnSelectedDevice(PrinterDevice printerDevice) {
        Intent intent = new Intent();
        // The same uuid as getConnectedPrinters reports: the SPP service the printer is reached on.
        intent.putExtra("uuid", "00001101-0000-1000-8000-00805F9B34FB");
        intent.putExtra("name", printerDevice.getName());
        intent.putExtra("isDefault", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onDeviceEvent(BluetoothDevice device) {
        // The device argument is ignored, so every device event is reported as a failed
        // connection; the toast is posted to the UI thread whichever thread delivers the event.
        ThreadPool.getInstance().uiTask(
                ThreadBiz.Tool,
                "onSocketConnectionFail",
                () -> showConnectFailed());
    }

    @Override
    public void onPrinterEvent(PrinterDevice printerDevice) {
        // TextUtils.equals returns false when fromSource is null, so without the "from" extra a
        // printer event does nothing here.
        if (TextUtils.equals(this.fromSource, "js")) {
            returnSelectedDevice(printerDevice);
        }
    }

    private void showConnectFailed() {
        ToastUtil.showActivityToast(this, "连接失败");
    }
}
