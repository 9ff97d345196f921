/*
 * ProgressView using the black-background layout with a spinning image and no message text;
 * findTextView returns null, so setMessage ignores any message.
 */
package com.valdanor.foundation.uikit.widgets.progress;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.deliver.R;

/**
 * tag {@link ProgressStyle#BLACK}
 * 黑色背景+loading
 */
public class BlackProgressView extends ProgressView {
    @Override
    protected int getLayoutId() {
        return R.layout.uikit_view_progress_dialog_black;
    }

    @Override
    protected ImageView findImageView(View rootView) {
        return rootView.findViewById(R.id.uikit_img_dialog_progress);
    }

    @Override
    protected TextView findTextView(View rootView) {
        return null;
    }
}
