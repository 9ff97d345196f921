/*
 * Records whether the text was last changed through setText, so a caller can tell programmatic
 * changes from typing; isFromSetText returns that flag and clears it.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SuggestionEditText extends PddAppCompatEditText {
    /**
     * Any setText made while the superclass constructor runs is reset here, because field
     * initializers run after that constructor.
     */
    private boolean mIsFromSetText = false;

    public SuggestionEditText(Context context) {
        super(context);
    }

    public SuggestionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuggestionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SuggestionEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        this.mIsFromSetText = true;
        super.setText(text, type);
    }

    public boolean isFromSetText() {
        boolean isFromSetText = this.mIsFromSetText;
        this.mIsFromSetText = false;
        return isFromSetText;
    }
}
