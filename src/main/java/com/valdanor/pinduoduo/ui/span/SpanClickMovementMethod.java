/*
 * Extends link touch handling so that spans implementing PressableSpan get press-state updates and
 * clicks. On touch down, up or cancel it maps the touch point to a character offset, marks spans
 * at that offset as pressed on down, clicks the first one on up, and clears the pressed state of
 * every pressable span in the text on up or cancel. It then hands the event to LinkMovementMethod.
 */
package com.valdanor.pinduoduo.ui.span;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class SpanClickMovementMethod extends LinkMovementMethod {
    private static SpanClickMovementMethod sInstance;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_CANCEL) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            Layout layout = widget.getLayout();
            // Subtracts padding and adds scroll so the coordinates are relative to the text layout
            // before finding the line and offset.
            int selectOffset = layout.getOffsetForHorizontal(layout.getLineForVertical((y - widget.getTotalPaddingTop()) + widget.getScrollY()), ((float) (x - widget.getTotalPaddingLeft())) + ((float) widget.getScrollX()));
            PressableSpan[] spans = buffer.getSpans(selectOffset, selectOffset, PressableSpan.class);
            if (spans.length != 0 && action == MotionEvent.ACTION_UP) {
                spans[0].onClick(widget);
            }
            if (action == MotionEvent.ACTION_DOWN) {
                PressableSpan[] pressedSpans = buffer.getSpans(selectOffset, selectOffset, PressableSpan.class);
                if (pressedSpans != null && pressedSpans.length != 0) {
                    for (PressableSpan span : pressedSpans) {
                        span.pressStateChange(true);
                        widget.invalidate();
                    }
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Clears every pressable span in the whole text, not just the one under the
                // finger, so a press never stays stuck after the finger moves away.
                PressableSpan[] allSpans = buffer.getSpans(0, buffer.length(), PressableSpan.class);
                if (allSpans != null && allSpans.length != 0) {
                    for (PressableSpan span : allSpans) {
                        span.pressStateChange(false);
                        widget.invalidate();
                    }
                }
            }
        }
        // Passing the event on keeps the parent's clickable-span and scrolling behavior.
        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * Created on first call and shared; the class keeps no per-view fields, so one instance serves
     * every TextView.
     */
    public static MovementMethod sharedInstance() {
        if (sInstance == null) {
            sInstance = new SpanClickMovementMethod();
        }
        return sInstance;
    }
}
