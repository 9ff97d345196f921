package com.valdanor.pinduoduo.ui.span;

import android.view.View;

/**
 * A span that reacts to touches in its text: SpanClickMovementMethod tells it when it is pressed
 * and released, and when it is clicked.
 */
public interface PressableSpan {
    void pressStateChange(boolean pressed);

    void onClick(View widget);
}
