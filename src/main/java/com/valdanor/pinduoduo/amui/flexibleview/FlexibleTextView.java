package com.valdanor.pinduoduo.amui.flexibleview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valdanor.pinduoduo.amui.flexibleview.helper.FlexibleRender;

/**
 * TextView whose background (state colours, corners, stroke) and text colours come from the
 * FlexibleBaseView / FlexibleTextView attributes, and can be changed later through getRender.
 */
public class FlexibleTextView extends TextView {
    private final FlexibleRender render;

    public FlexibleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FlexibleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        render = new FlexibleRender(context, this, attrs);
    }

    public FlexibleRender getRender() {
        return render;
    }
}
