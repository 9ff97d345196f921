/*
 * Error-state view for a failed request: initViews inflates its layout and keeps the icon, hint
 * image and hint text. The hint text and image can be replaced, and taps on the retry button are
 * forwarded to a RetryListener.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class RequestFailErrorView extends AbsErrorStateView {
    private IconView icon;
    private ImageView hintImage;
    private TextView hintText;

    public RequestFailErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initViews(Context context) {
        inflate(context, R.layout.error_view_request_fail, this);

        icon = findViewById(R.id.iv_error);
        hintImage = findViewById(R.id.iv_hint);
        hintText = findViewById(R.id.tv_hint);
    }

    @Override
    public void setHint(String hint) {
        SafeCollections.setText(hintText, hint);
    }

    @Override
    public void setHintDrawableResource(int resId) {
        // A resource id of 0 is ignored. Any other id shows the image and hides the default icon,
        // and a later call does not bring the icon back.
        if (resId != 0) {
            hintImage.setImageResource(resId);
            SafeCollections.setVisibility(hintImage, VISIBLE);
            icon.setVisibility(GONE);
        }
    }

    @Override
    public void setOnRetryListener(final RetryListener listener) {
        // The button is looked up on each call, and a new click handler replaces the old one. A
        // null listener leaves the button doing nothing when tapped.
        View retryButton = findViewById(R.id.tv_retry);
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onRetry();
                }
            }
        });
    }
}
