/*
 * ProgressView for TRANSPARENT and for failed reflective creation in ProgressController: the
 * default dialog layout's spinning image with no text view, so messages are ignored.
 */
package com.valdanor.foundation.uikit.widgets.progress;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.deliver.R;

/**
 * 半透明+loading
 */
public class DefaultProgressView extends ProgressView {
    @Override
    protected int getLayoutId() {
        return R.layout.uikit_view_progress_dialog;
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
