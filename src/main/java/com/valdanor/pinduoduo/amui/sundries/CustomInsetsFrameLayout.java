/*
 * A frame layout that keeps the left, top and right system window insets for its own use and
 * leaves only the bottom one for its superclass to apply. The kept values live in insets, whose
 * array getInsets hands out directly, so callers see later updates. It also lets callers block all
 * touches, swallow the Back key before the input method sees it, and be told when its size
 * changes.
 */
package com.valdanor.pinduoduo.amui.sundries;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsets;

import com.valdanor.pinduoduo.amui.flexibleview.FlexibleFrameLayout;

public class CustomInsetsFrameLayout extends FlexibleFrameLayout {
    /**
     * Indexes 0, 1 and 2 hold the left, top and right insets in pixels.
     */
    private int[] insets = new int[4];
    private OnSizeChangedListener sizeChangedListener;
    private boolean intercept;
    private boolean disableTouch;
    private OnResizeListener resizeListener;

    public CustomInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnResizeListener(OnResizeListener resizeListener) {
        this.resizeListener = resizeListener;
    }

    public final int[] getInsets() {
        return insets;
    }

    /**
     * From KitKat on, the recorded sides are zeroed in the Rect before super runs, so only the
     * bottom inset is left for it; on older versions the Rect passes through unchanged.
     */
    protected final boolean fitSystemWindows(Rect insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.insets[0] = insets.left;
            this.insets[1] = insets.top;
            this.insets[2] = insets.right;
            insets.left = 0;
            insets.top = 0;
            insets.right = 0;
        }

        return super.fitSystemWindows(insets);
    }

    public final WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            this.insets[0] = insets.getSystemWindowInsetLeft();
            this.insets[1] = insets.getSystemWindowInsetTop();
            this.insets[2] = insets.getSystemWindowInsetRight();
            // Only the bottom inset is kept for super: left 0, top 48, right 0, bottom 600 becomes
            // 0, 0, 0, 600.
            WindowInsets windowInsets = insets.replaceSystemWindowInsets(0, 0, 0, insets.getSystemWindowInsetBottom());
            insets = super.onApplyWindowInsets(windowInsets);
        }

        return insets;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The listener hears the new and old sizes after super has handled them.
        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged2(w, h, oldw, oldh);
        }
    }

    public interface OnSizeChangedListener {
        void onSizeChanged2(int w, int h, int oldw, int oldh);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        sizeChangedListener = listener;
    }

    public void setIntercept(boolean intercept) {
        this.intercept = intercept;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // When intercept is true, keys follow normal dispatch. Otherwise a Back key-down is
        // consumed here, before the input method sees it, and the resize listener is told; other
        // keys, including Back key-up, go on as usual.
        if (this.intercept) {
            return super.dispatchKeyEventPreIme(event);
        } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (this.resizeListener != null) {
                this.resizeListener.onResize();
            }

            return true;
        } else {
            return super.dispatchKeyEventPreIme(event);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false marks the event unhandled without passing it to any child.
        if (this.disableTouch) {
            return false;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    public void setDisableTouch(boolean disableTouch) {
        this.disableTouch = disableTouch;
    }

    public interface OnResizeListener {
        void onResize();
    }
}
