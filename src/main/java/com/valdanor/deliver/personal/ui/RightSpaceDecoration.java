/*
 * Item decoration that puts a fixed 6 dp gap, converted to pixels through ScreenUtil.dip2px, on
 * the right of every item in the RecyclerView.
 */
package com.valdanor.deliver.personal.ui;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class RightSpaceDecoration extends RecyclerView.ItemDecoration{

    /**
     * Only outRect.right is set; left, top and bottom keep the values RecyclerView passed in.
     */
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        //在此方法中可通过outRect参数设置该行item的偏移量
        outRect.right = ScreenUtil.dip2px(6) ;
    }
}
