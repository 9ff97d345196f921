/*
 * Not-found error view with a hint text and an icon that an image can replace. inflateViews looks
 * up the three children and the setters update them. Retry requests leave the view unchanged.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class NotFoundErrorView extends AbsErrorStateView {

    private ImageView imageView;
    private TextView hintView;
    private IconView iconView;

    public NotFoundErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void inflateViews(Context context) {
        inflate(context, R.layout.error_view_not_found, this);
        imageView = (ImageView) findViewById(R.id.hint_image_view);
        hintView = (TextView) findViewById(R.id.hint_view);
        iconView = (IconView) findViewById(R.id.icon_view);
    }

    @Override
    public void setHint(String hintText) {
        SafeCollections.setText(hintView, hintText);
    }

    @Override
    public void setHintDrawableResource(int resId) {
        // A zero id is ignored; otherwise the image is shown and the icon hidden. The views are
        // used without null checks, so this call must come after inflateViews.
        if (resId != 0) {

            imageView.setImageResource(resId);
            SafeCollections.setVisibility(imageView, View.VISIBLE);
            iconView.setVisibility(GONE);
        }
    }

    @Override
    public void setOnRetryListener(RetryListener listener) {

    }
}
