/*
 * Supplies per-item spacing to a RecyclerView, turning fixed dp gaps into pixels through
 * ScreenUtil.
 */
package com.valdanor.deliver.assignment.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class ItemSpaceDecoration extends RecyclerView.ItemDecoration {

    /**
     * Passed to PatchProxy with this method's integer; when the proxy reports intercepted, outRect
     * is left untouched.
     */
    public static PatchInvoker patchInfo;

    // Left spacing only before the first item, right spacing after every item.
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (PatchProxy.proxy(new Object[]{outRect, view, parent, state}, this, patchInfo, false, 688).intercepted) {
            return;
        }
        // Example: position 0 gets a 16 dp left gap and the 8 dp right gap, and position 3 gets
        // only the 8 dp right gap.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.left = ScreenUtil.dip2px(16.0f);
        }
        outRect.right = ScreenUtil.dip2px(8.0f);
    }
}
