/*
 * A list view that measures its height from its rows up to a ceiling and can be set to ignore
 * touches, both controlled by layout attributes.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.valdanor.deliver.R;

public class InnerListView extends ListView {
    private boolean touchEnabled = true;
    /**
     * The largest size that the 30 size bits of a MeasureSpec can hold, so the default sets no
     * practical ceiling.
     */
    private int maxHeight = 1073741823;

    public InnerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public InnerListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet att) {
        TypedArray typedArray = getContext().obtainStyledAttributes(att, R.styleable.InnerListView);
        if (typedArray != null) {
            touchEnabled = typedArray.getBoolean(R.styleable.InnerListView_inner_touch_enabled, true);
            maxHeight = typedArray.getDimensionPixelSize(R.styleable.InnerListView_inner_max_height, 1073741823);
            // Larger values would spill into the mode bits, so they are clamped.
            if (maxHeight > 1073741823)
                maxHeight = 1073741823;
            typedArray.recycle();
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 0x80000000 is MeasureSpec.AT_MOST: the list may grow to fit its rows up to maxHeight,
        // whatever height the parent offered.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, 0x80000000);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // When disabled, the list consumes none of the touch events sent to it.
        if (touchEnabled)
            return super.onTouchEvent(ev);
        return false;
    }
}
