/*
 * Error-state view for a risk-control block, built like the request-failure view but from its own
 * layout. It exposes the content container as the public errorContent. Setting a hint image also
 * moves that image down to about a quarter of the screen height.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class RiskManageErrorView extends AbsErrorStateView {
    public View errorContent;
    private IconView icon;
    private ImageView hintImage;
    private TextView hintText;

    public RiskManageErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initViews(Context context) {
        inflate(context, R.layout.error_view_risk_manage, this);

        icon = findViewById(R.id.iv_error);
        hintImage = findViewById(R.id.iv_hint);
        hintText = findViewById(R.id.tv_hint);
        // Public, so callers can reach the content container directly.
        errorContent = findViewById(R.id.fl_error_content);
    }

    @Override
    public void setHint(String hint) {
        SafeCollections.setText(hintText, hint);
    }

    @Override
    public void setHintDrawableResource(int resId) {
        if (resId != 0) {
            hintImage.setImageResource(resId);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) hintImage.getLayoutParams();
            // Example: on a 2000 px tall display, the top margin is 2000 * 0.26 = 520 px.
            params.topMargin = (int) ((float) ScreenUtil.getDisplayHeightV2(getContext()) * 0.26F);
            hintImage.setLayoutParams(params);
            SafeCollections.setVisibility(hintImage, VISIBLE);
            // The default icon is hidden only when a real image replaces it; an id of 0 changes
            // nothing.
            icon.setVisibility(GONE);
        }
    }

    @Override
    public void setOnRetryListener(final RetryListener listener) {
        // A null listener leaves the button doing nothing when tapped.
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
