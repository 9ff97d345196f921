/*
 * Error-state view that only shows a loading text. inflateViews inflates error_view_loading into
 * this view and keeps the TextView with id loading, which setHint fills. Drawable and retry calls
 * leave the view as it is.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class LoadingErrorView extends AbsErrorStateView {

    private TextView hintView;

    public LoadingErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void inflateViews(Context context) {
        SafeCollections.inflate(context, R.layout.error_view_loading, this);
        // Depends on the inflate above having attached the layout; without it hintView stays null.
        hintView = findViewById(R.id.loading);

    }


    @Override
    public void setHint(String hintText) {
        SafeCollections.setText(hintView, hintText);

    }

    @Override
    public void setHintDrawableResource(int resId) {

    }

    @Override
    public void setOnRetryListener(RetryListener listener) {

    }

}
