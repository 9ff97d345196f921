/*
 * MessageProgressView that blocks touches to the views it covers.
 */
package com.valdanor.foundation.uikit.widgets.progress;

import android.view.View;
import android.view.ViewGroup;

/**
 * 加载框覆盖时使用此类
 */
public class OverlapMessageProgressView extends MessageProgressView {

    @Override
    public void attach(ViewGroup container, String message) {
        super.attach(container, message);
        // A clickable root with an empty listener consumes touches, so views under the overlay do
        // not receive clicks.
        rootView.setClickable(true);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }
}
