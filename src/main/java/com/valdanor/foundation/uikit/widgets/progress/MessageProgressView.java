/*
 * ProgressView whose layout depends on message length: no message gives the black spinner without
 * text, up to six characters the message layout, and longer ones the large message layout.
 */
package com.valdanor.foundation.uikit.widgets.progress;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.deliver.R;

public class MessageProgressView extends ProgressView {

    private int style = 0;

    @Override
    public void attach(ViewGroup container, String msg) {
        // style must be set before super.attach, which calls getLayoutId and findTextView; a null
        // message leaves style at 0.
        if (msg != null) {
            style = com.valdanor.pinduoduo.aop_defensor.SafeCollections.length(msg);
        }
        super.attach(container, msg);
    }

    @Override
    protected int getLayoutId() {
        return style == 0 ? R.layout.uikit_view_progress_dialog_black :
                (style > 6 ? R.layout.uikit_view_progress_message_large: R.layout.uikit_view_progress_message);
    }

    @Override
    protected ImageView findImageView(View rootView) {
        return rootView.findViewById(R.id.uikit_img_dialog_progress);
    }

    @Override
    protected TextView findTextView(View rootView) {
        return style == 0 ? null : rootView.findViewById(R.id.uikit_tv_msg);
    }
}
