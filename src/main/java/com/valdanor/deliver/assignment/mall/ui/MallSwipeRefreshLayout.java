/*
 * Changes pull-to-refresh so that, while AbUtils.isFixMallNestLoadMoreEnabled is on, a nested
 * scroll is accepted only if the child can still scroll up. Otherwise the stock SwipeRefreshLayout
 * behaviour applies.
 */
package com.valdanor.deliver.assignment.mall.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

import com.valdanor.foundation.basekit.utils.AbUtils;

public class MallSwipeRefreshLayout extends SwipeRefreshLayout {

    public MallSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        if (AbUtils.isFixMallNestLoadMoreEnabled()) {
            // 将canChildScrollUp()作为支持嵌套滑动的前提条件
            return super.onStartNestedScroll(child, target, nestedScrollAxes) && canChildScrollUp();
        } else {
            // With the switch off, any nested scroll the base class accepts starts here.
            return super.onStartNestedScroll(child, target, nestedScrollAxes);
        }
    }
}
