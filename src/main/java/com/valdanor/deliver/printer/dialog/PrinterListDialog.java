/*
 * Shows a dialog that lists printers in a vertical RecyclerView and reports the chosen printer to
 * a PrinterSelectListener. onViewCreated binds the views and clicks and builds a
 * PrinterDialogAdapter over the list. If that adapter already has a connecting device,
 * onViewCreated reports it at once, and the confirm button reports it again and closes the dialog.
 * Every method first calls PatchProxy.proxy, and when the result is intercepted it uses that
 * result instead of running its own body.
 */
package com.valdanor.deliver.printer.dialog;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.core.log.Logger;
import com.valdanor.deliver.R;
import com.valdanor.deliver.printer.printer.PrinterDevice;
import com.valdanor.foundation.basekit.toast.ToastUtil;
import com.valdanor.foundation.uikit.dialog.BaseDialog;
import com.valdanor.pinduoduo.util.Debounce;
import com.valdanor.router.Router;

/**
 * 选择打印机对话框
 */
public class PrinterListDialog extends BaseDialog {
    /**
     * Static hook handed to every PatchProxy.proxy call in this class, so it is shared by all
     * instances.
     */
    public static PatchInvoker patchRedirect;
    private View closeButton;
    private TextView confirmText;
    private RecyclerView printerList;
    private LinearLayout printerManageLayout;
    /**
     * Created in onViewCreated; its connecting device is the printer that confirm reports.
     */
    private PrinterDialogAdapter printerAdapter;
    /**
     * Null until setSelectListener is called; while null, confirm does nothing and no printer is
     * reported when the view is created.
     */
    private PrinterSelectListener selectListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        PatchResult result = PatchProxy.proxy(new Object[]{inflater, container}, this, patchRedirect, false, 1844);
        if (result.intercepted) {
            return (View) result.result;
        } else {
            return inflater.inflate(R.layout.scan_in_printer_list_dialog, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        PatchResult result = PatchProxy.proxy(new Object[]{view, savedInstanceState}, this, patchRedirect, false, 1848);
        if (result.intercepted) {
            return;
        } else {
            super.onViewCreated(view, savedInstanceState);
            closeButton = view.findViewById(R.id.iv_close);
            confirmText = view.findViewById(R.id.tv_dialog_confirm);
            printerList = view.findViewById(R.id.rv_printer_list);
            printerManageLayout = view.findViewById(R.id.ll_printer_manage);

            printerManageLayout.setOnClickListener(v -> onPrinterManagerClick(v));
            closeButton.setOnClickListener(v -> onCloseClick(v));
            confirmText.setOnClickListener(v -> onConfirmClick(v));

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            printerList.setLayoutManager(layoutManager);

            printerAdapter = new PrinterDialogAdapter(getContext(), printerList);
            // A device that is already connecting is reported as soon as the view exists, before
            // any tap, so the listener can get onPrinterSelected twice: once here and once on
            // confirm.
            PrinterDevice connectingPrinter = printerAdapter.getConnectingDevice();
            if (connectingPrinter != null && selectListener != null) {
                selectListener.onPrinterSelected(printerAdapter.getConnectingDevice());
            }
            printerList.setAdapter(printerAdapter);
            printerList.addItemDecoration(new PrinterListItemDecoration());
        }
    }

    private void onPrinterManagerClick(View v) {
        PatchResult result = PatchProxy.proxy(new Object[]{v}, this, patchRedirect, false, 1877);
        if (result.intercepted) {
            return;
        } else if (!Debounce.isRapidClick()) {
            Logger.info("PrinterListDialog", "jump printer_manager.");
            Router.build("printer_manager").go(getContext());
        }
    }

    private void onCloseClick(View v) {
        PatchResult result = PatchProxy.proxy(new Object[]{v}, this, patchRedirect, false, 1872);
        if (result.intercepted) {
            return;
        } else {
            dismiss();
        }
    }

    private void onConfirmClick(View v) {
        PatchResult result = PatchProxy.proxy(new Object[]{v}, this, patchRedirect, false, 1866);
        if (result.intercepted) {
            return;
        } else if (Debounce.isRapidClick() || selectListener == null) {
        } else if (printerAdapter.getConnectingDevice() == null) {
            // With no connecting printer the user is prompted, and the dialog stays open so they
            // can pick one.
            ToastUtil.showText(getString(R.string.station_printer_select_printer));
        } else {
            selectListener.onPrinterSelected(printerAdapter.getConnectingDevice());
            dismiss();
        }
    }

    /**
     * Call this before the view is created, or the connecting-device report in onViewCreated is
     * skipped.
     */
    public void setSelectListener(PrinterSelectListener selectListener) {
        this.selectListener = selectListener;
    }
}
