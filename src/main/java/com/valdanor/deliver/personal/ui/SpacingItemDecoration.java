/*
 * Gives every item a 3dp right offset, converted to pixels through ScreenUtil. The left, top and
 * bottom offsets stay zero, so only horizontal lists get a gap between items.
 */
package com.valdanor.deliver.personal.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Add a right margin after every item
        outRect.right = ScreenUtil.dip2px(3.0f);
    }
}
