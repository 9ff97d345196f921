/*
 * Binds a plain String row, deferring to BaseViewHolder unless the patch proxy intercepts the
 * call.
 */
package com.valdanor.deliver.printer.holder;

import android.view.View;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.valdanor.foundation.uikit.widgets.BaseViewHolder;

public class StringHolder extends BaseViewHolder<String> {
    /**
     * Inherited by subclasses such as DefaultStringHolder; SearchPrinterHeaderHolder declares its
     * own efixTag2.
     */
    public static PatchInvoker efixTag;

    public StringHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(String data) {
        // a hotfix patch may take over this call
        if (PatchProxy.proxy(new Object[]{data}, this, efixTag, false, 1960).intercepted) {
            return;
        }
        super.bind(data);
    }
}
