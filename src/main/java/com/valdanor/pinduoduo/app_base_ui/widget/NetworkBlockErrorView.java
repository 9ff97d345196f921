/*
 * Error-state view with an icon, an optional image and a hint text. inflateViews looks up those
 * children, and setHint and setHintDrawableResource update them. The retry button forwards clicks
 * to the given listener.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class NetworkBlockErrorView extends AbsErrorStateView {

    private IconView iconView;
    private ImageView hintImageView;
    private TextView hintView;

    public NetworkBlockErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void inflateViews(Context context) {
        inflate(context, R.layout.error_view_network_block, this);
        iconView = (IconView) findViewById(R.id.icon_view);
        hintImageView = (ImageView) findViewById(R.id.hint_image_view);
        hintView = (TextView) findViewById(R.id.hint_view);
    }

    @Override
    public void setHint(String hintText) {
        // Has no effect before inflateViews. Null or empty text is written as an empty string.
        if (hintView != null) {
            if (TextUtils.isEmpty(hintText)) {
                hintText = "";
            }
            SafeCollections.setText(hintView, hintText);
        }
    }

    @Override
    public void setHintDrawableResource(int resId) {
        // Needs a nonzero id and both views found; the image then takes the icon's place.
        if (resId != 0 && hintImageView != null && iconView != null) {
            hintImageView.setImageResource(resId);
            SafeCollections.setVisibility(hintImageView, View.VISIBLE);
            iconView.setVisibility(GONE);

        }
    }

    @Override
    public void setOnRetryListener(final RetryListener listener) {
        // Each call replaces the button's earlier click listener. With a null listener, clicks do
        // nothing.
        findViewById(R.id.retry_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRetry();
                }
            }
        });
    }
}
