/*
 * Leaves a 1dp gap, converted to pixels, below each printer row; nothing is drawn, so the
 * RecyclerView background shows through.
 */
package com.valdanor.deliver.printer.dialog;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class PrinterListItemDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = ScreenUtil.dip2px(1.0f);
    }
}
