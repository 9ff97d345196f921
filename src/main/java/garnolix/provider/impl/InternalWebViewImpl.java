/*
 * A meco WebView subclass that lets a TouchEventDelegate take over touch, scroll and over-scroll
 * handling. Its public superXxx methods reach the base behaviour, so the delegate can fall back
 * without re-entering the override. It keeps a reference to its InternalWebViewWrapper, which
 * InternalWebViewHelper uses to reach the garnolix client, and a web scroll position set through
 * InternalWebViewHelper.setWebScroll. scrollTo is gated by the shared async-draw flag in
 * InternalWebViewHelper, and the force-dark methods reach the Chromium provider through
 * reflection.
 */
package garnolix.provider.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.android.base.common.util.ReflectUtils;

import meco.logger.MLog;
import meco.webkit.WebView;
import meco.webkit.WebViewFactory;

import garnolix.provider.impl.system.InternalWebViewWrapper;
import garnolix.webkit.TouchEventDelegate;

public class InternalWebViewImpl extends WebView {
    /**
     * Null until setWrapper is called; InternalWebViewHelper reads it through getWrapper without a
     * null check.
     */
    private InternalWebViewWrapper wrapper;

    /**
     * When null, each method that consults it falls back to the base implementation.
     */
    private TouchEventDelegate touchEventDelegate;

    private garnolix.webkit.extension.OnScrollChangeListener scrollChangeListener;

    /**
     * webScrollX and webScrollY stay null until setWebScrollPosition runs. The getters return
     * Integer, so callers can tell "not set" apart from zero.
     */
    private Integer webScrollX;

    private Integer webScrollY;

    public InternalWebViewImpl(Context context) {
        super(context);
    }

    public InternalWebViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InternalWebViewImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setWrapper(InternalWebViewWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public InternalWebViewWrapper getWrapper() {
        return wrapper;
    }

    /**
     * The six scroll metric overrides are declared public and only call the base, so holders of
     * this object can read scroll metrics directly.
     */
    @Override
    public int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return super.computeHorizontalScrollOffset();
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    @Override
    public int computeVerticalScrollExtent() {
        return super.computeVerticalScrollExtent();
    }

    @Override
    public int computeHorizontalScrollExtent() {
        return super.computeHorizontalScrollExtent();
    }

    @Override
    public void computeScroll() {
        if (touchEventDelegate != null) {
            touchEventDelegate.computeScroll(this);
        } else {
            super.computeScroll();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Focus is requested before the event is handled, whether or not a delegate is set.
        if (!hasFocus()) {
            requestFocus();
        }

        if (touchEventDelegate != null) {
            return touchEventDelegate.onTouchEvent(event, this);
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * The listener, when set, is told first; then the delegate, or else the base, handles the
     * change.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (scrollChangeListener != null) {
            scrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
        }
        if (touchEventDelegate != null) {
            touchEventDelegate.onScrollChanged(l, t, oldl, oldt, this);
        } else {
            super.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchEventDelegate != null) {
            return touchEventDelegate.dispatchTouchEvent(ev, this);
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchEventDelegate != null) {
            return touchEventDelegate.onInterceptTouchEvent(ev, this);
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (touchEventDelegate != null) {
            return touchEventDelegate.overScrollBy(deltaX, deltaY, scrollX, scrollY,
                    scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent,
                    this);
        } else {
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                    maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if (touchEventDelegate != null) {
            touchEventDelegate.onOverScrolled(scrollX, scrollY, clampedX, clampedY, this);
        } else {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }

    public void setTouchEventDelegate(TouchEventDelegate delegate) {
        this.touchEventDelegate = delegate;
    }

    /**
     * Passing null stops telling the listener; the delegate or base path runs either way.
     */
    public void setOnScrollChangeListener(garnolix.webkit.extension.OnScrollChangeListener scrollChangeListener) {
        this.scrollChangeListener = scrollChangeListener;
    }

    /**
     * The superXxx methods call the base class directly, skipping both the override and the
     * delegate. A delegate that called the overridden method instead would recurse back into
     * itself.
     */
    public void superOnScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public boolean superOnTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void superOnOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    public void superComputeScroll() {
        super.computeScroll();
    }

    public boolean superOnInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    public boolean superDispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    public boolean superOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    /**
     * Takes int, so once the boxed fields are assigned they cannot be set back to null.
     */
    public void setWebScrollPosition(int webScrollX, int webScrollY) {
        this.webScrollX = webScrollX;
        this.webScrollY = webScrollY;
    }

    public Integer getWebScrollX() {
        return webScrollX;
    }

    public Integer getWebScrollY() {
        return webScrollY;
    }

    @Override
    public void scrollTo(int x, int y) {
        // The flag is read on every call; while it is true, the call is dropped and the view keeps
        // its current position.
        if (!InternalWebViewHelper.getAsyncDraw()) {
            super.scrollTo(x, y);
        }
    }

    // Forwards to the Chromium provider through reflection.
    public void setForceDark(int setting) {
        // The class is loaded through the WebView provider's class loader rather than the app's.
        // Any failure, including a missing class or method, is only logged.
        try {
            Class<?> webViewChromiumClass = Class.forName(
                    "com.android.webview.chromium.WebViewChromium", true,
                    WebViewFactory.getProviderClassLoader());
            ReflectUtils.invokeMethod(this.getWebViewProvider(), webViewChromiumClass, "setForceDark", new Class[]{int.class}, new Object[]{setting});
        } catch (Throwable e) {
            MLog.w("InternalWebViewImpl", "setForceDark fail:", e);
        }
    }

    public int getForceDark() {
        try {
            Class<?> webViewChromiumClass = Class.forName(
                    "com.android.webview.chromium.WebViewChromium", true,
                    WebViewFactory.getProviderClassLoader());
            // The reflective result is cast to int, so a null or non-Integer result throws and is
            // caught below.
            return (int) ReflectUtils.invokeMethod(this.getWebViewProvider(), webViewChromiumClass, "getForceDark", new Class[]{}, new Object[]{});
        } catch (Throwable e) {
            MLog.w("InternalWebViewImpl", "setForceDark fail:", e);
        }
        // Reached only when the reflective call throws; 1 matches the default of
        // WebViewProvider2.getForceDark.
        return 1;
    }

}
