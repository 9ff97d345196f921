/*
 * A click span that hands taps on its text range to an optional SquireClickListener and draws the
 * text without the usual link underline.
 */
package com.valdanor.pinduoduo.amui.flexibleview.squire;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.valdanor.pinduoduo.arch.foundation.function.Consumer;
import com.valdanor.pinduoduo.arch.foundation.util.Optional;

public class SquireClickSpan extends ClickableSpan {
    private SquireClickListener listener;
    private int pressColor;

    public SquireClickSpan(int pressColor, SquireClickListener listener) {
        this.pressColor = pressColor;
        this.listener = listener;
    }

    /**
     * With no listener the tap is ignored rather than failing.
     */
    public void onClick(View widget) {
        Optional.ofNullable(this.listener).ifPresent(new Consumer<SquireClickListener>() {
            public void accept(SquireClickListener value) {
                value.onClick();
            }
        });
    }

    public void updateDrawState(TextPaint ds) {
        // Only the underline is switched off; other paint settings stay as given.
        ds.setUnderlineText(false);
    }
}
