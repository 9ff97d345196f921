package com.valdanor.pinduoduo.amui.flexibleview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.valdanor.pinduoduo.amui.flexibleview.helper.FlexibleRenderBase;

/**
 * FrameLayout whose background (state colours, corners, stroke) comes from the FlexibleBaseView
 * attributes, and can be changed later through getRender.
 */
public class FlexibleFrameLayout extends FrameLayout {
    private final FlexibleRenderBase<FlexibleFrameLayout> render;

    public FlexibleFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlexibleFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        render = new FlexibleRenderBase<>(context, this, attrs);
    }

    public FlexibleRenderBase<FlexibleFrameLayout> getRender() {
        return render;
    }
}
