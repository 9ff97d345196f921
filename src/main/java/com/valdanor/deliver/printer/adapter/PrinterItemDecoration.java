/*
 * Adds a one-pixel bottom offset under each paired-printer and found-printer row. Header rows get
 * no offset, so the gap only separates printer entries.
 */
package com.valdanor.deliver.printer.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.deliver.printer.holder.PrinterBondHolder;
import com.valdanor.deliver.printer.holder.PrinterPairedHolder;

public class PrinterItemDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof PrinterPairedHolder
                || holder instanceof PrinterBondHolder) {
            outRect.bottom = 1;
        }
    }
}
