package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base of the error state views. The constructor builds the view's children through initViews;
 * subclasses override either initViews or inflateViews, which initViews hands on to.
 */
public abstract class AbsErrorStateView extends FrameLayout implements ErrorStateApi {

    public AbsErrorStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public void initViews(Context context) {
        inflateViews(context);
    }

    public void inflateViews(Context context) {
    }

    /**
     * The view keeps the context it was built with.
     */
    @Override
    public void attachContext(Context context) {
    }
}
