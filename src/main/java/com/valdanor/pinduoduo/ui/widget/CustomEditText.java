/*
 * Edit text that, inside a ScrollView, stops that ancestor from intercepting touches while its
 * text fills the visible lines, so the field can scroll its own content. It hands touch
 * interception back when the touch ends.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ScrollView;

public class CustomEditText extends AppCompatEditText {

    private int maxLineCount = 0;
    private ScrollView parentScrollView;


    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent p = getParent();
        // Walks up to the nearest ScrollView ancestor; if there is none, the field stays null and
        // touch handling is unchanged.
        while (p != null && !(p instanceof ScrollView)) {
            p = p.getParent();
        }
        if (p != null) {
            this.parentScrollView = (ScrollView) p;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measureHeight = getMeasuredHeight();
        int lineHeight = getLineHeight();
        // Counts the visible lines, e.g. 300 px measured over 50 px lines gives 6.
        maxLineCount = measureHeight / lineHeight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (null != parentScrollView) {
            // With 6 visible lines, a press on text of 6 or more lines blocks the ScrollView until
            // ACTION_UP.
            if (event.getAction() == MotionEvent.ACTION_DOWN && getLineCount() >= maxLineCount) {
                setParentScrollEnable(false);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                setParentScrollEnable(true);
            }
        }
        return super.onTouchEvent(event);
    }

    private void setParentScrollEnable(boolean isScrollEnable) {
        if (null != parentScrollView) {
            parentScrollView.requestDisallowInterceptTouchEvent(!isScrollEnable);
        }
    }
}
