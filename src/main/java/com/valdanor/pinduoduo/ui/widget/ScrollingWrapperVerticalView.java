/*
 * Lets a RecyclerView overscroll this frame: the frame moves through its own scroll offset and
 * springs back when the gesture ends. As a nested scrolling parent, it takes the scroll the list
 * leaves unconsumed, damped. While dragging, it returns the offset toward zero before the list
 * scrolls again. After the list's own fling stops at its end, a bounce of at most 40 pixels plays
 * and then springs back. Offset changes go to an optional ScrollChangeListener.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.NestedScrollingParentHelper;
import android.support.v4.view.ScrollingView;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.valdanor.pinduoduo.basekit.log.LogUtils;
import com.valdanor.pinduoduo.widget.scroll.listener.ScrollChangeListener;

public class ScrollingWrapperVerticalView extends FrameLayout implements NestedScrollingParent, ScrollingView {
    protected Scroller flingScroller;
    /**
     * Last fling velocity the child reported, read once that fling has stopped.
     */
    protected int flingVelocityY;
    /**
     * True while a drag is in progress; onNestedPreScroll consumes scrolling only while it is set.
     */
    protected boolean intercepting;
    private boolean interceptVerticalMove;
    /**
     * Set once any unconsumed scroll reaches this view during the current nested scroll; the
     * bounce after the list's fling is skipped when it is set.
     */
    private boolean nestedScrolled;
    private boolean overscroll;
    protected NestedScrollingParentHelper parentHelper;
    protected RecyclerView recyclerView;
    /**
     * Keeps the scroll listener from being added more than once, so only the first target list
     * gets one.
     */
    private boolean scrollListenerAdded;
    protected ScrollChangeListener scrollChangeListener;
    /**
     * Last RecyclerView scroll state seen by the listener, so that each change can be compared
     * with the one before it.
     */
    private int scrollState;
    protected Scroller scroller;
    protected int touchSlop;

    public ScrollingWrapperVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.interceptVerticalMove = true;
        this.overscroll = true;
        this.intercepting = false;
        this.scrollListenerAdded = false;
        this.scrollState = 0;
        initScrollers();
    }

    public ScrollingWrapperVerticalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.interceptVerticalMove = true;
        this.overscroll = true;
        this.intercepting = false;
        this.scrollListenerAdded = false;
        this.scrollState = 0;
        initScrollers();
    }

    private void addScrollListener() {
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private boolean hasScrolled;

            {
                this.hasScrolled = false;
            }

            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A fling that ended at the list edge without nested overscroll bounces the wrapper
                if (!ScrollingWrapperVerticalView.this.nestedScrolled && this.hasScrolled && newState == 0 && ScrollingWrapperVerticalView.this.scrollState == 2) {
                    ScrollingWrapperVerticalView.this.startFlingScroll();
                }
                if (newState == 0) {
                    this.hasScrolled = false;
                }
                ScrollingWrapperVerticalView.this.scrollState = newState;
            }

            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy != 0) {
                    this.hasScrolled = true;
                }
            }
        });
    }

    public void setOnScrollChangeListener(ScrollChangeListener scrollChangeListener) {
        this.scrollChangeListener = scrollChangeListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (this.scrollChangeListener != null) {
            this.scrollChangeListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    protected void startFlingScroll() {
        // The probe distance is the touch slop in the fling direction, so the bounce plays only
        // when the list cannot move even that far.
        if (!ViewCompat.canScrollVertically(this.recyclerView, this.flingVelocityY > 0 ? this.touchSlop : -this.touchSlop)) {
            // Starting from 0 with bounds of minus and plus 40, the fling's end caps the bounce
            // size whatever the velocity; a 40 pixel bounce then lasts 240 ms.
            this.flingScroller.fling(0, 0, 0, this.flingVelocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, -40, 40);
            int finalY = this.flingScroller.getFinalY();
            this.scroller.startScroll(0, 0, 0, finalY, computeDuration(finalY, 6));
            continueScroll();
        }
    }

    /**
     * Example: a dy of minus 100 at base 10 gives 1000, which is capped to 400; a dy of 0 gives 0.
     */
    protected int computeDuration(int dy, int base) {
        int duration = Math.abs(dy) * base;
        if (duration > 400) {
            duration = 400;
        }
        return duration;
    }

    private void springBack() {
        // Animates from the current offset back to 0; invalidate makes computeScroll step the
        // scroller on each frame.
        this.scroller.startScroll(0, getScrollY(), 0, -getScrollY(), computeDuration(getScrollY(), 10));
        invalidate();
    }

    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        if (!canIntercept()) {
            return false;
        }
        // The target becomes the list that later fling checks and bounces rely on.
        this.recyclerView = (RecyclerView) target;
        if (!this.scrollListenerAdded) {
            addScrollListener();
            this.scrollListenerAdded = true;
        }
        this.nestedScrolled = false;
        if (nestedScrollAxes == 2) {
            return true;
        }
        return false;
    }

    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // Overscroll is damped the further the wrapper is already displaced
        scrollBy(0, (int) (((float) dyUnconsumed) * (1.0f - Math.abs((((float) getScrollY()) * 1.0f) / ((float) getHeight())))) / 2);
        if (!this.nestedScrolled && dyUnconsumed != 0) {
            this.nestedScrolled = true;
        }
    }

    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        if (!this.intercepting) {
            int dx2 = Math.abs(dx);
            int dy2 = Math.abs(dy);
            // A drag starts only once vertical movement exceeds the touch slop and outweighs
            // horizontal movement; starting it also stops ancestors from intercepting touches.
            if (dy2 > this.touchSlop && dy2 > dx2) {
                setDragging(true);
            }
        } else if (getScrollY() < 0 && dy > 0) {
            if (getScrollY() + dy >= 0) {
                dy = Math.abs(getScrollY());
            }
            com.valdanor.pinduoduo.basekit.log.LogUtils.d("ScrollingWrapperView", "consumed_y=" + dy);
            consumed[1] = dy;
            scrollBy(0, dy);
        } else if (getScrollY() > 0 && dy < 0) {
            if (getScrollY() + dy <= 0) {
                dy = -Math.abs(getScrollY());
            }
            com.valdanor.pinduoduo.basekit.log.LogUtils.d("ScrollingWrapperView", "consumed_y=" + dy);
            consumed[1] = dy;
            scrollBy(0, dy);
        }
    }

    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        // Only records the velocity; returning false lets the list run its own fling, whose end
        // the scroll listener watches.
        this.flingVelocityY = (int) velocityY;
        return false;
    }

    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        return false;
    }

    protected void continueScroll() {
        // Posts itself on every animation frame until the scroller finishes, then starts
        // springBack toward 0.
        ViewCompat.postOnAnimation(this, new Runnable() {

            public void run() {
                if (ScrollingWrapperVerticalView.this.scroller.computeScrollOffset()) {
                    ScrollingWrapperVerticalView.this.scrollTo(ScrollingWrapperVerticalView.this.scroller.getCurrX(), ScrollingWrapperVerticalView.this.scroller.getCurrY());
                    ScrollingWrapperVerticalView.this.continueScroll();
                    return;
                }
                ScrollingWrapperVerticalView.this.springBack();
            }
        });
    }

    public void onNestedScrollAccepted(View child, View target, int nestedScrollAxes) {
        this.parentHelper.onNestedScrollAccepted(child, target, nestedScrollAxes);
    }

    public void onStopNestedScroll(View child) {
        this.parentHelper.onStopNestedScroll(child);
        setDragging(false);
        springBack();
    }

    public int getNestedScrollAxes() {
        return this.parentHelper.getNestedScrollAxes();
    }

    private void initScrollers() {
        this.parentHelper = new NestedScrollingParentHelper(this);
        this.scroller = new Scroller(getContext(), new DecelerateInterpolator());
        this.flingScroller = new Scroller(getContext(), new DecelerateInterpolator());
        this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void setInterceptVerticalMove(boolean interceptVerticalMove) {
        this.interceptVerticalMove = interceptVerticalMove;
    }

    public void setOverscroll(boolean flag) {
        this.overscroll = flag;
    }

    private boolean canIntercept() {
        // Nested scrolls are accepted only when both vertical interception and overscroll are
        // enabled.
        return this.interceptVerticalMove && this.overscroll;
    }

    public int computeVerticalScrollRange() {
        // A constant range of 5 and offset of 3, with an extent of 0, make the standard
        // canScrollVertically check report true in both directions; 0 makes it report neither.
        if (this.interceptVerticalMove) {
            return 5;
        }
        return 0;
    }

    public int computeVerticalScrollOffset() {
        if (this.interceptVerticalMove) {
            return 3;
        }
        return 0;
    }

    public int computeHorizontalScrollExtent() {
        return 0;
    }

    public int computeHorizontalScrollOffset() {
        return 0;
    }

    public int computeHorizontalScrollRange() {
        return 0;
    }

    public int computeVerticalScrollExtent() {
        return 0;
    }

    @Override
    public void computeScroll() {
        if (this.scroller.computeScrollOffset()) {
            scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
            invalidate();
        }
    }

    protected void setDragging(boolean dragging) {
        this.intercepting = dragging;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(dragging);
        }
    }
}
