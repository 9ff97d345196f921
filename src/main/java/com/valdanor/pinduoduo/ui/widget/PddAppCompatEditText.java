package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The app's base edit text: an AppCompatEditText, so it takes the app theme's tinting.
 */
public class PddAppCompatEditText extends AppCompatEditText {

    public PddAppCompatEditText(Context context) {
        super(context);
    }

    public PddAppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PddAppCompatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
