/*
 * An editable text field that, when constructed, applies the shared payment-number font at the
 * helper's current path.
 */
package com.valdanor.pinduoduo.widget.pay;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class SafetyPayNumberEditText extends AppCompatEditText {

    public SafetyPayNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFont(context, attrs);
    }

    public SafetyPayNumberEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFont(context, attrs);
    }

    /**
     * Called from the constructors, so an override here runs before any of the subclass's own
     * field initializers.
     */
    protected void initFont(Context context, AttributeSet attrs) {
        SafetyPayFontHelper.setPayNumberTypeface(this, SafetyPayFontHelper.fontPath);
    }
}
