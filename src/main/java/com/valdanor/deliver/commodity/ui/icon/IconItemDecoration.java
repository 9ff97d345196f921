/*
 * Adds a fixed gap to the right of each icon tag in a RecyclerView, so that neighbouring icons in
 * the horizontal strip are spaced apart.
 */
package com.valdanor.deliver.commodity.ui.icon;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class IconItemDecoration extends RecyclerView.ItemDecoration {
    public static PatchInvoker redirectHolder;

    @Override // android.support.v7.widget.RecyclerView.ItemDecoration
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        if (PatchProxy.proxy(new Object[]{rect, view, recyclerView, state}, this, redirectHolder, false, 941).isSupported) {
            return;
        }
        // Only the right offset is set, so the last icon also gets the 3dp gap, and the other
        // sides are left as they are.
        rect.right = ScreenUtil.dip2px(3.0f);
    }
}
