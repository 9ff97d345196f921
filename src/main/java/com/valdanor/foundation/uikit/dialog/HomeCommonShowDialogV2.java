/*
 * Displays the same home popup layout with a local drawable instead of downloaded data, and leaves
 * tap behavior entirely to the caller's listener. Both setters must be called before the view is
 * created, since initViews reads their values only once.
 */
package com.valdanor.foundation.uikit.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valdanor.deliver.R;

public class HomeCommonShowDialogV2 extends BaseDialog {
    private ImageView imageView;
    private View.OnClickListener clickListener;
    /**
     * Zero means no image was set, so the layout's own image is kept.
     */
    private int imageResId = 0;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.home_show_dialog, parent, false);
        initViews(view);
        return view;
    }

    protected void initViews(View view) {
        imageView = view.findViewById(R.id.iv_home_alert_image);
        view.findViewById(R.id.tv_home_alert_close).setOnClickListener(this::onCloseClick);
        if (imageResId != 0) {
            imageView.setImageResource(imageResId);
        }

        // Without a listener the image is not clickable; only the close control dismisses.
        if (clickListener != null) {
            imageView.setOnClickListener(clickListener);
        }
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    public void setOnButtonClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setImageResId(int resId) {
        this.imageResId = resId;
    }
}
