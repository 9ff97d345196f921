/*
 * Linear layout that paints a solid band along its bottom edge, with a height and color read from
 * attributes and changeable through setters.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.valdanor.deliver.R;

public class DividerLinearLayout extends LinearLayout {
    private int dividerColor = 0;
    private int dividerHeight = 0;

    private Paint dividerPaint = new Paint();

    public DividerLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    public DividerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.DividerLinearLayout);
        if (t != null) {
            dividerHeight = t.getDimensionPixelSize(R.styleable.DividerLinearLayout_divider_line_height, 0);
            dividerColor = t.getColor(R.styleable.DividerLinearLayout_divider_line_color, 0);
            t.recycle();
        }
        // The band is drawn in onDraw, which a layout without a background would otherwise skip.
        setWillNotDraw(false);
    }

    public int getDividerHeight() {
        return dividerHeight;
    }

    public void setDividerHeight(int dividerHeight) {
        // Only stores the value; the band changes on the next draw.
        this.dividerHeight = dividerHeight;
    }

    public int getDividerColor() {
        return dividerColor;
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A zero height or a color of 0 (transparent) draws nothing.
        if (dividerHeight > 0 && dividerColor != 0) {
            int bottom = this.getMeasuredHeight();
            int w = getMeasuredWidth();
            dividerPaint.setColor(dividerColor);
            // Spans the full width at the bottom; a height of 100 with a divider of 2 fills rows
            // 98 to 100. Because it is drawn in onDraw, children paint over it.
            canvas.drawRect(0, bottom - dividerHeight, w, bottom, dividerPaint);
        }
    }
}
