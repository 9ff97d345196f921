package com.valdanor.pinduoduo.amui.flexibleview;

import android.content.Context;
import android.util.AttributeSet;
import android.support.constraint.ConstraintLayout;

import com.valdanor.pinduoduo.amui.flexibleview.helper.FlexibleRenderBase;

/**
 * ConstraintLayout whose background (state colours, corners, stroke) comes from the FlexibleBaseView
 * attributes, and can be changed later through getRender.
 */
public class FlexibleConstraintLayout extends ConstraintLayout {
    private final FlexibleRenderBase<FlexibleConstraintLayout> render;

    public FlexibleConstraintLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlexibleConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        render = new FlexibleRenderBase<>(context, this, attrs);
    }

    public FlexibleRenderBase<FlexibleConstraintLayout> getRender() {
        return render;
    }
}
