/*
 * Adds a fixed 6dp gap to the right of each text tag in a horizontal RecyclerView.
 */
package com.valdanor.deliver.commodity.ui.text;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class TextItemDecoration extends RecyclerView.ItemDecoration {
    public static PatchInvoker redirectHolder;

    @Override // android.support.v7.widget.RecyclerView.ItemDecoration
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        if (PatchProxy.proxy(new Object[]{rect, view, recyclerView, state}, this, redirectHolder, false, 981).isSupported) {
            return;
        }
        // TextTagAdapter.trimToWidth counts the same 6dp per tag when it decides how many tags
        // fit, so a change here should be made there too.
        rect.right = ScreenUtil.dip2px(6.0f);
    }
}
