/*
 * Binds a discovered printer's alias into a list row. When the row is tapped, it asks the wrapped
 * device to start bonding and shows a long failure toast if that throws.
 */
package com.valdanor.deliver.printer.holder;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.valdanor.deliver.R;
import com.valdanor.deliver.printer.printer.PrinterDevice;
import com.valdanor.foundation.uikit.widgets.BaseViewHolder;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class PrinterBondHolder extends BaseViewHolder<PrinterDevice> implements View.OnClickListener {
    public static PatchInvoker efixTag;
    public TextView nameView;
    /**
     * Replaced on each bind that runs, even with null, so a click always acts on the row's latest
     * data.
     */
    PrinterDevice device;

    public PrinterBondHolder(View itemView) {
        super(itemView);
        if (PatchProxy.proxy(new Object[]{itemView}, this, efixTag, false, 1990).intercepted) {
            return;
        }
        nameView = (TextView) findView(R.id.tv_name);
        itemView.setOnClickListener(this::onClick);
    }

    @Override
    public void bind(PrinterDevice data) {
        if (PatchProxy.proxy(new Object[]{data}, this, efixTag, false, 1991).intercepted) {
            return;
        }
        super.bind(data);
        device = data;
        if (data == null) {
            return;
        }
        SafeCollections.setText(nameView, data.getAlias());
    }

    @Override
    public void onClick(View v) {
        if (PatchProxy.proxy(new Object[]{v}, this, efixTag, false, 2001).intercepted) {
            return;
        }
        // Any exception from the bond request is caught here and turned into a toast instead of
        // reaching the click dispatcher.
        try {
            device.getDevice().createBond();
        } catch (Exception exception) {
            Toast.makeText(itemView.getContext(), "连接失败", Toast.LENGTH_LONG).show();
        }
    }
}
