/*
 * Network-off error view that keeps references to its inflated children and exposes them through
 * getters. Callers can then restyle the text, icon, image, retry button and container.
 * inflateViews picks which TextView serves as the info view and may push the icon down. setHint
 * and setHintDrawableResource null-check each child, so a call before inflation, or against a
 * layout that lacks a child, changes nothing for that child.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class NetworkOffErrorView extends AbsErrorStateView {

    private IconView iconView;
    private ImageView hintImageView;
    private TextView hintView;
    private TextView subHintView;
    private TextView retryButton;
    private LinearLayout container;
    /**
     * Holds either info_text or info_view, as chosen in inflateViews.
     */
    private TextView infoView;

    public NetworkOffErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void inflateViews(Context context) {

        inflate(context, R.layout.error_view_network_off_new, this);
        iconView = (IconView) findViewById(R.id.icon_view);
        hintImageView = (ImageView) findViewById(R.id.hint_image_view);
        hintView = (TextView) findViewById(R.id.hint_view);
        subHintView = (TextView) findViewById(R.id.sub_hint_view);
        retryButton = (TextView) findViewById(R.id.retry_button);
        container = (LinearLayout) findViewById(R.id.container);
        TextView info_text_id = (TextView) findViewById(R.id.info_text);

        // When the layout has both info_text and the icon, info_text becomes the info view. The
        // icon's top margin is then set to 21% of the display height, e.g. a 2000 px display gives
        // 420 px. The cast needs margin layout params.
        if (info_text_id != null && iconView != null) {
            infoView = info_text_id;
            MarginLayoutParams marginLayoutParams = (MarginLayoutParams) iconView.getLayoutParams();
            marginLayoutParams.topMargin = (int) (ScreenUtil.getDisplayHeightV2(context) * 0.21f);
            iconView.setLayoutParams(marginLayoutParams);
        } else {
            // Otherwise falls back to info_view; if that id is also absent, infoView stays null.
            infoView = (TextView) findViewById(R.id.info_view);
        }
    }

    @Override
    public void setHint(String hintText) {
        if (hintView != null) {
            SafeCollections.setText(hintView, hintText);
        }

    }

    @Override
    public void setHintDrawableResource(int resId) {
        // A zero id is ignored. Showing the image and hiding the icon are each done only if that
        // child was found.
        if (resId != 0) {
            if (hintImageView != null) {
                hintImageView.setImageResource(resId);
                SafeCollections.setVisibility(hintImageView, View.VISIBLE);
            }
            if (iconView != null) {
                iconView.setVisibility(GONE);
            }
        }
    }

    @Override
    public void setOnRetryListener(final RetryListener listener) {
        // Replaces any earlier click listener on the retry button. With a null listener, clicks do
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

    /**
     * These getters return null for children the layout lacks, or before inflateViews has run.
     */
    public IconView getHintIconView() {
        return iconView;
    }

    public ImageView getHintImageView() {
        return hintImageView;
    }

    public TextView getHintTextView() {
        return hintView;
    }

    /**
     * Returns whichever view inflateViews chose, so callers get info_text or info_view.
     */
    public TextView getInfoIconView() {
        return infoView;
    }

    public TextView getRetryButton() {
        return retryButton;
    }

    public TextView getSubHintTextView() {
        return subHintView;
    }

    public ViewGroup getContainer() {
        return container;
    }
}
