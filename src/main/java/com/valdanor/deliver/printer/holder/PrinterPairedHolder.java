/*
 * Renders one printer row: its alias, a colored connection-status label, and a marker shown only
 * for the current printer. bind always uses the paired layout, while bindDevice lets a caller hide
 * the action button and choose icon for unpaired rows. In paired mode the device is stored as the
 * action button's tag. The listener given to setActionListener can then recover which printer was
 * tapped from the clicked view.
 */
package com.valdanor.deliver.printer.holder;

import android.view.View;
import android.widget.TextView;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.deliver.printer.printer.PrinterConnectStatus;
import com.valdanor.deliver.printer.printer.PrinterDevice;
import com.valdanor.foundation.uikit.widgets.BaseViewHolder;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;

public class PrinterPairedHolder extends BaseViewHolder<PrinterDevice> {
    public static PatchInvoker efixTag;
    private TextView nameView;
    private TextView extraView;
    private TextView statusView;
    private View actionView;

    public PrinterPairedHolder(View itemView) {
        super(itemView);
        if (PatchProxy.proxy(new Object[]{itemView}, this, efixTag, false, 1969).intercepted) {
            return;
        }
        nameView = (TextView) findView(R.id.tv_name);
        statusView = (TextView) findView(R.id.tv_status);
        actionView = findView(R.id.btn_action);
        // bindDevice shows this view only when the bound device is the current printer and hides
        // it otherwise.
        extraView = (TextView) getView(R.id.btn_print);
    }

    @Override
    public void bind(PrinterDevice data) {
        if (PatchProxy.proxy(new Object[]{data}, this, efixTag, false, 1973).intercepted) {
            return;
        }
        // Always passes true, so binds through the adapter show the action button and choose icon.
        bindDevice(data, true);
    }

    public void bindDevice(PrinterDevice data, boolean isPair) {
        // The boolean is boxed as a Byte of 1 or 0 for the patch proxy's argument array.
        if (PatchProxy.proxy(new Object[]{data, Byte.valueOf(isPair ? (byte) 1 : (byte) 0)}, this, efixTag, false, 1981).intercepted) {
            return;
        }
        super.bind(data);
        // super.bind has already recorded the null, but the row's views keep whatever the previous
        // bind wrote.
        if (data == null) {
            return;
        }
        if (!isPair) {
            SafeCollections.setVisibility(actionView, View.GONE);
            SafeCollections.setVisibility(itemView.findViewById(R.id.img_choose), View.GONE);
         }
        else {
            SafeCollections.setVisibility(actionView, View.VISIBLE);
            SafeCollections.setVisibility(itemView.findViewById(R.id.img_choose), View.VISIBLE);
            // Only paired rows get the tag; an unpaired bind leaves any earlier tag on the now
            // hidden button.
            actionView.setTag(data);
        }
        SafeCollections.setText(nameView, data.getAlias());
        Logger2.info("PrinterPairedHolder",data.toString());
        // refreshState supplies the int code matched against the PrinterConnectStatus constants
        // below.
        int state = data.refreshState();
        // A state other than CONNECTING, CONNECTED or NOT_CONNECT leaves the status text and color
        // from the row's previous bind.
        switch (state) {
            case PrinterConnectStatus.CONNECTING:
                statusView.setText(R.string.station_printer_connect_status_connecting);
                statusView.setTextColor(SafeFormatUtils.safeParseColor("#2E63FD"));

                break;
            case PrinterConnectStatus.CONNECTED:
                statusView.setText(R.string.station_printer_connect_status_connected);
                statusView.setTextColor(SafeFormatUtils.safeParseColor("#12CC4E"));

                break;
            case PrinterConnectStatus.NOT_CONNECT:
                statusView.setText(R.string.station_printer_connect_status_not_connected);
                statusView.setTextColor(statusView.getResources().getColor(R.color.color_ABA5A6));

                break;
            default:
                break;
        }
        extraView.setVisibility(data.isCurrent() ? View.VISIBLE : View.GONE);
    }

    public void setActionListener(View.OnClickListener listener) {
        if (PatchProxy.proxy(new Object[]{listener}, this, efixTag, false, 1985).intercepted) {
            return;
        }
        actionView.setOnClickListener(listener);
    }
}
