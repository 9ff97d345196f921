/*
 * Edits one printer-settings object taken from the launching intent and shows it through a
 * template radio group, three on/off toggles and two offset seek bars. Every user change is
 * written straight back into that object. Save posts the whole object as JSON and closes the
 * screen after the server reports success. Test print posts the same object with a printer name,
 * gets back print instructions as gzip-compressed Base64, decodes them and writes them to the
 * Bluetooth socket held by PrinterSocketManager. If no device is connected, a printer list dialog
 * is shown first, and its selection callback leads into the same test path. handleIntent must have
 * set printerInfo before initViews runs.
 */
package com.valdanor.deliver.printer;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.deliver.printer.dialog.PrinterListDialog;
import com.valdanor.deliver.printer.dialog.PrinterSelectListener;
import com.valdanor.deliver.printer.enitiy.PrinterInfoResponse;
import com.valdanor.deliver.printer.enitiy.PrinterTestResponse;
import com.valdanor.deliver.printer.instruction.PrintUtils;
import com.valdanor.deliver.printer.printer.BluetoothWriter;
import com.valdanor.deliver.printer.printer.PrinterDevice;
import com.valdanor.deliver.printer.printer.PrinterSocketManager;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.basekit.utils.GsonUtil2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class PrinterSettingActivity extends BaseActivity implements PrinterSelectListener {
    /**
     * The one shared settings object: every listener mutates it and both network calls serialize
     * all of it, so requests carry whatever the screen last set, including offsets whose rows are
     * hidden.
     */
    PrinterInfoResponse.PrinterInfoData printerInfo;
    private RadioGroup printTemplateGroup;
    private ImageView reverseImage;
    private ImageView logoImage;
    private ImageView customOffsetImage;
    private TextView reverseText;
    private TextView logoText;
    private TextView customOffsetText;
    private RelativeLayout horizontalOffsetLayout;
    private RelativeLayout verticalOffsetLayout;
    private TextView horizontalOffsetText;
    private TextView verticalOffsetText;
    private SeekBar horizontalSeekBar;
    private SeekBar verticalSeekBar;
    /**
     * Created on first use and then reused, so its select listener is attached only once.
     */
    private PrinterListDialog printerListDialog;

    @Override
    public void initViews() {
        horizontalSeekBar = findViewById(R.id.seek_horizontal);
        verticalSeekBar = findViewById(R.id.seek_vertical);
        horizontalOffsetText = findViewById(R.id.tv_horizontal_offset);
        verticalOffsetText = findViewById(R.id.tv_vertical_offset);
        TextView title = findViewById(R.id.tv_title);
        SafeCollections.setText(title, "打印机设置");
        findViewById(R.id.img_back).setOnClickListener(this::onBackClick);
        reverseImage = findViewById(R.id.iv_reverse);
        logoImage = findViewById(R.id.iv_logo);
        customOffsetImage = findViewById(R.id.iv_custom_offset);
        horizontalOffsetLayout = findViewById(R.id.rl_horizontal_offset);
        verticalOffsetLayout = findViewById(R.id.rl_vertical_offset);
        reverseText = findViewById(R.id.tv_reverse);
        logoText = findViewById(R.id.tv_open_logo);
        customOffsetText = findViewById(R.id.tv_custom_offset);
        findViewById(R.id.tv_print_label).setOnClickListener(this::onPrintLabelClick);
        findViewById(R.id.tv_save).setOnClickListener(this::onSaveClick);
        reverseImage.setOnClickListener(this::onReverseClick);
        logoImage.setOnClickListener(this::onLogoClick);
        customOffsetImage.setOnClickListener(this::onCustomOffsetClick);
        printTemplateGroup = findViewById(R.id.print_template_radioGroup);
        printTemplateGroup.setOnCheckedChangeListener(this::onTemplateChanged);
        horizontalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is the offset shifted by 30, so progress 0 is -30mm, 30 is 0mm and 45
                // is +15mm. showPrinterSettings applies the inverse mapping, so both must change
                // together.
                int offset = progress - 30;
                printerInfo.setHorizontal_offset(offset);
                SafeCollections.setText(horizontalOffsetText, String.valueOf(offset).concat("mm"));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Uses the same shift of 30 as the horizontal bar, so progress 25 shows and stores
                // -5mm.
                int offset = progress - 30;
                SafeCollections.setText(verticalOffsetText, String.valueOf(offset).concat("mm"));
                printerInfo.setVertical_offset(offset);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Runs after all listeners are attached, so a check() or setProgress call that changes the
        // widget's state fires its listener and writes the value back into printerInfo. For
        // example, a stored template of 2 is displayed as template two, and if that changes the
        // checked button it is rewritten as 3.
        showPrinterSettings();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onPrintLabelClick(View view) {
        showPrintDialog();
    }

    private void onSaveClick(View view) {
        savePrinterInfo();
    }

    private void onReverseClick(View view) {
        // The new state comes from the image's selected flag, not from printerInfo. The two stay
        // in step because showPrinterSettings seeds the flag from the stored value. The setting is
        // stored as 1 for on and 0 for off.
        boolean selected = !reverseImage.isSelected();
        reverseImage.setSelected(selected);
        printerInfo.setPrint_reverse(selected ? 1 : 0);
        SafeCollections.setText(reverseText, selected ? "开启" : "关闭");
    }

    private void onLogoClick(View view) {
        boolean selected = !logoImage.isSelected();
        logoImage.setSelected(selected);
        printerInfo.setPrint_logo(selected ? 1 : 0);
        SafeCollections.setText(logoText, selected ? "开启" : "关闭");
    }

    private void onCustomOffsetClick(View view) {
        boolean selected = !customOffsetImage.isSelected();
        customOffsetImage.setSelected(selected);
        printerInfo.setCustom_offset(selected ? 1 : 0);
        SafeCollections.setText(customOffsetText, selected ? "开启" : "关闭");
        // Hiding the offset rows does not reset the offsets, so their last values stay in
        // printerInfo and are still posted on save and test print.
        if (!selected) {
            horizontalOffsetLayout.setVisibility(View.GONE);
            verticalOffsetLayout.setVisibility(View.GONE);
        } else {
            horizontalOffsetLayout.setVisibility(View.VISIBLE);
            verticalOffsetLayout.setVisibility(View.VISIBLE);
        }
    }

    private void onTemplateChanged(RadioGroup group, int checkedId) {
        // Radio button one stores template 1 and button two stores template 3. Any other checked
        // id, including -1 when the group is cleared, leaves the template unchanged.
        if (checkedId == R.id.print_template_one) {
            printerInfo.setPrint_template(1);
        } else if (checkedId == R.id.print_template_two) {
            printerInfo.setPrint_template(3);
        }
    }

    private void showPrinterSettings() {
        // Only the value 1 selects button one. Every other stored value, such as 0, 2 or 3, is
        // shown as button two.
        if (printerInfo.getPrint_template() == 1) {
            printTemplateGroup.check(R.id.print_template_one);
        } else {
            printTemplateGroup.check(R.id.print_template_two);
        }
        // Only the exact value 1 counts as on, so a stored 2 displays as off and is saved as 0
        // after the next toggle.
        reverseImage.setSelected(printerInfo.getPrint_reverse() == 1);
        SafeCollections.setText(reverseText, printerInfo.getPrint_reverse() == 1 ? "开启" : "关闭");
        logoImage.setSelected(printerInfo.getPrint_logo() == 1);
        SafeCollections.setText(logoText, printerInfo.getPrint_logo() == 1 ? "开启" : "关闭");
        customOffsetImage.setSelected(printerInfo.getCustom_offset() == 1);
        SafeCollections.setText(customOffsetText, printerInfo.getCustom_offset() == 1 ? "开启" : "关闭");
        if (printerInfo.getCustom_offset() != 1) {
            horizontalOffsetLayout.setVisibility(View.GONE);
            verticalOffsetLayout.setVisibility(View.GONE);
        } else {
            horizontalOffsetLayout.setVisibility(View.VISIBLE);
            verticalOffsetLayout.setVisibility(View.VISIBLE);
        }
        // The labels are filled directly from the stored offsets, then the bars are moved. If
        // setProgress changes a bar's position, its listener rewrites the label and the offset
        // from the new progress.
        SafeCollections.setText(horizontalOffsetText, String.valueOf(printerInfo.getHorizontal_offset()).concat("mm"));
        SafeCollections.setText(verticalOffsetText, String.valueOf(printerInfo.getVertical_offset()).concat("mm"));
        horizontalSeekBar.setProgress(printerInfo.getHorizontal_offset() + 30);
        verticalSeekBar.setProgress(printerInfo.getVertical_offset() + 30);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.print_fragment_setting;
    }

    @Override
    public int getStatusBarPaddingViewId() {
        return R.id.rl_title_bar;
    }

    @Override
    public void handleIntent(Intent intent) {
        // Returns null when the "printerInfo" extra is absent. Every listener and
        // showPrinterSettings dereference printerInfo without a check.
        printerInfo = (PrinterInfoResponse.PrinterInfoData) intent.getSerializableExtra("printerInfo");
    }

    /**
     * 保存打印设置
     */
    private void savePrinterInfo() {
        // When the response is null or not successful, the method returns with no message, and the
        // screen stays open with the unsaved edits.
        HttpUtils.postJsonBody("/api/logistics_roubaix/waybill/print_template/set", "", GsonUtil2.toJson(printerInfo), new ParsedCallback<PrinterTestResponse>() {
            @Override
            public void onResult(int errorCode, PrinterTestResponse printerInfoData) {
                if (printerInfoData == null || !printerInfoData.success) {
                    return;
                }

                ToastUtil.showActivityToast(PrinterSettingActivity.this, "保存成功");
                // Finishing is delayed 1500 ms so the success toast is visible before the activity
                // closes.
                ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "savePrinterInfo", () -> {
                    finishActivity();
                }, 1500);
            }

            @Override
            public void onRawResult(int errorCode, String s) {
            }

            private void finishActivity() {
                finish();
            }

        });
    }

    private void showPrintDialog() {
        Logger2.info("PrinterSettingActivity", "tv_print_label click");
        // Goes straight to test print only when the socket manager reports a connection and also
        // has a device. A connection without a device falls through to the picker dialog.
        if (PrinterSocketManager.getInstance().isConnected()) {
            Logger2.info("PrinterSettingActivity", "PrinterSocketManager isSocketConnected");
            BluetoothDevice bluetoothDevice = PrinterSocketManager.getInstance().getDevice();
            if (bluetoothDevice != null) {
                Logger2.info("PrinterSettingActivity", "bluetoothDevice != null");
                testPrint(bluetoothDevice.getName());
                return;
            }
        }
        Logger2.info("PrinterSettingActivity", "show print dialog");
        if (printerListDialog == null) {
            printerListDialog = new PrinterListDialog();
            printerListDialog.setSelectListener(this);
        }
        FragmentManager fm = getSupportFragmentManager();
        // The dialog is shown only when a fragment manager is available; otherwise the tap ends
        // after the log line.
        if (fm != null) {
            Logger2.info("PrinterSettingActivity", "printerListDialog.show");
            printerListDialog.show(fm, null);
        }
    }

    private void testPrint(final String printName) {
        // The name is written into the shared printerInfo, so it is also included in any later
        // save request.
        printerInfo.setPrinter_name(printName);
        HttpUtils.postJsonBody("/api/logistics_roubaix/print/test", "", GsonUtil2.toJson(printerInfo), new ParsedCallback<PrinterTestResponse>() {
            @Override
            public void onResult(int errorCode, PrinterTestResponse printerInfoData) {
                if (printerInfoData == null || !printerInfoData.success) {
                    // A null response shows the unsupported-template message. A non-null response
                    // with success false shows the server's errorMsg.
                    ToastUtil.showActivityToast(PrinterSettingActivity.this,
                            printerInfoData == null ? "不支持的模板" : printerInfoData.errorMsg);
                    return;
                }
                // The chain yields an empty string when the response data or its print_instruct is
                // null, so doPrint still runs in that case.
                String printInstr = Safe.CollectionOptional.of(printerInfoData)
                        .map(response -> response.data)
                        .map(data -> data.print_instruct)
                        .orElse("");
                // Decoding and the Bluetooth write run as a thread-pool task instead of inside the
                // HTTP callback.
                ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "doPrint", () -> doPrint(printInstr));
            }

            private void doPrint(final String printInstr) {
                // The socket is fetched when the task runs, not when the test started, so it uses
                // whatever connection the manager holds at that moment.
                BluetoothWriter.create(PrinterSocketManager.getInstance().getSocket()).write(PrintUtils.decodeGzipBase64(printInstr));
            }

            @Override
            public void onRawResult(int errorCode, String s) {

            }
        });
    }

    @Override
    public void onPrinterSelected(PrinterDevice printerDevice) {
        // Only the selected device's name is used here. This method sends the test request but
        // does not open a connection, so doPrint writes to whatever socket the manager holds when
        // it runs.
        testPrint(printerDevice.getName());
    }
}
