package garnolix.webkit;

import android.view.MotionEvent;
import android.view.View;

/**
 * Takes over the touch and scroll hooks of the kernel's view; the view passes itself as the last
 * argument so the delegate can fall back to the WebView's super_ methods.
 */
public interface TouchEventDelegate {

    void computeScroll(View view);

    boolean onTouchEvent(MotionEvent event, View view);

    void onScrollChanged(int l, int t, int oldl, int oldt, View view);

    boolean dispatchTouchEvent(MotionEvent event, View view);

    boolean onInterceptTouchEvent(MotionEvent event, View view);

    boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                         int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent, View view);

    void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY, View view);
}
