/*
 * ScrollView whose height is capped. The cap comes from the scroll_max_height attribute, or else
 * half the display height, and can be changed with setMaxHeight. onMeasure enforces it.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class MaxHeightScrollView extends ScrollView {

    /**
     * Computed once when the class loads, e.g. a 1920 px display gives 960.
     */
    private static final int defaultMaxHeight = ScreenUtil.getDisplayHeight() / 2;
    /**
     * Stays 0 when the view is built without attrs, until setMaxHeight is called.
     */
    private int maxHeight = 0;


    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyleAttributes(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readStyleAttributes(context, attrs);
    }


    /**
     * No relayout is requested, so the new cap applies at the next measure pass.
     */
    public void setMaxHeight(int h) {
        maxHeight = h;
    }

    private void readStyleAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
            maxHeight = a.getDimensionPixelSize(R.styleable.MaxHeightScrollView_scroll_max_height, defaultMaxHeight);
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is replaced by AT_MOST maxHeight, whatever the parent offered.
        // The view can be shorter than the cap but never taller.
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
