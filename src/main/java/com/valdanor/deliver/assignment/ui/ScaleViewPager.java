/*
 * A ViewPager that keeps exceptions thrown during touch handling from propagating. It logs their
 * stack trace and reports the event as not consumed. It also records whether it is attached to a
 * window. Layout and drawing only add the patch hook in front of the standard ViewPager behaviour.
 */
package com.valdanor.deliver.assignment.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;

public class ScaleViewPager extends ViewPager {
    public static PatchInvoker patchProxy;

    /**
     * True from onAttachedToWindow until onDetachedFromWindow.
     */
    private boolean attached;

    public ScaleViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // A handled patch result must carry a Boolean, because it is unboxed as the return value.
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{motionEvent}, this, patchProxy, false, 666);
        if (patchResult.handled) {
            return ((Boolean) patchResult.result).booleanValue();
        }
        // Any Exception from the whole dispatch chain, including child views, is caught here.
        // Returning false tells the parent the event was not consumed.
        try {
            return super.dispatchTouchEvent(motionEvent);
        } catch (Exception e) {
            PLog.i("ScaleViewPager", Log.getStackTraceString(e));
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        PatchResult patchResult = PatchProxy.invokeWithArgs(new Object[]{motionEvent}, this, patchProxy, false, 668);
        if (patchResult.handled) {
            return ((Boolean) patchResult.result).booleanValue();
        }
        // Only IllegalArgumentException is caught here. Other exceptions from ViewPager's own
        // touch handling still propagate to dispatchTouchEvent, which catches them.
        try {
            return super.onTouchEvent(motionEvent);
        } catch (IllegalArgumentException e) {
            PLog.i("ScaleViewPager", Log.getStackTraceString(e));
            return false;
        }
    }

    @Override
    public void onAttachedToWindow() {
        if (PatchProxy.invoke(this, patchProxy, false, 672).handled) {
            return;
        }
        super.onAttachedToWindow();
        this.attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        if (PatchProxy.invoke(this, patchProxy, false, 674).handled) {
            return;
        }
        super.onDetachedFromWindow();
        this.attached = false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (PatchProxy.invokeWithArgs(new Object[]{canvas}, this, patchProxy, false, 677).handled) {
            return;
        }
        super.onDraw(canvas);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The boolean is passed to the patch hook as a Byte, 1 for true and 0 for false.
        if (PatchProxy.invokeWithArgs(new Object[]{Byte.valueOf(changed ? (byte) 1 : (byte) 0), Integer.valueOf(left), Integer.valueOf(top), Integer.valueOf(right), Integer.valueOf(bottom)}, this, patchProxy, false, 678).handled) {
            return;
        }
        super.onLayout(changed, left, top, right, bottom);
    }
}
