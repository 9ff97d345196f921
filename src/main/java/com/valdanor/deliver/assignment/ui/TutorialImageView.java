/*
 * Image view that only passes all three standard constructors to AppCompatImageView, adding no
 * behaviour, so it can be inflated from layouts or built in code.
 */
package com.valdanor.deliver.assignment.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class TutorialImageView extends AppCompatImageView {

    public TutorialImageView(Context context) {
        super(context);
    }

    public TutorialImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TutorialImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
