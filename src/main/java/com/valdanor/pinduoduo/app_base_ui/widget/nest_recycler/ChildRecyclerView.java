package com.valdanor.pinduoduo.app_base_ui.widget.nest_recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Inner list of a ParentProductListView, which takes vertical scrolling over once this list is
 * back at its top.
 */
public class ChildRecyclerView extends RecyclerView {

    public ChildRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isScrolledToTop() {
        return !canScrollVertically(-1);
    }
}
