/*
 * Decides, for a horizontally scrolling list, whether its parent may take over a touch gesture.
 * The list claims the gesture on touch down and releases it to the parent once the movement is
 * mostly vertical. The tracked pointer id and its down position are kept in fields between events,
 * and the final intercept decision still comes from the superclass. With no layout manager, a
 * layout that cannot scroll horizontally, no parent or the flag off, it behaves like the
 * superclass.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.app_base_ui.widget.PDDRecyclerView;

public class HorizontalRecyclerView extends PDDRecyclerView {
    private int touchDownX, touchDownY;
    /**
     * Pointer whose movement is measured; -1 before the first down event.
     */
    private int activePointerId = -1;

    public HorizontalRecyclerView(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
    }

    public HorizontalRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        final int index = ev.getActionIndex();

        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null) {
            return super.onInterceptTouchEvent(ev);
        }

        if (!AbTestManager.getAbTest().isFlowControl("ab_h_rv_enable_4910", true)) {
            return super.onInterceptTouchEvent(ev);
        }

        if (!layoutManager.canScrollHorizontally()) {
            return super.onInterceptTouchEvent(ev);
        }

        final ViewParent parent = getParent();
        if (parent == null) {
            return super.onInterceptTouchEvent(ev);
        }
        try {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = ev.getPointerId(0);
                    // Adding 0.5 before the cast rounds non-negative coordinates to the nearest
                    // pixel.
                    touchDownX = (int) (ev.getX() + 0.5f);
                    touchDownY = (int) (ev.getY() + 0.5f);
                    // Claims the gesture at once, so the parent cannot intercept before the
                    // direction is known.
                    parent.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A new finger becomes the tracked pointer and resets the origin, so direction
                    // is measured from where it landed.
                    activePointerId = ev.getPointerId(index);
                    touchDownX = (int) (ev.getX(index) + 0.5f);
                    touchDownY = (int) (ev.getY(index) + 0.5f);
                    break;
                case MotionEvent.ACTION_MOVE: {
                    final int pointerIndex = ev.findPointerIndex(activePointerId);
                    // The tracked pointer is not in this event, for example after it has lifted.
                    // This event is then not intercepted and the superclass does not see it.
                    if (pointerIndex < 0) {
                        return false;
                    }
                    final int eventX = (int) (ev.getX(pointerIndex) + 0.5f);
                    final int eventY = (int) (ev.getY(pointerIndex) + 0.5f);
                    // Once the list is dragging, direction is no longer checked again.
                    if (getScrollState() != SCROLL_STATE_DRAGGING) {
                        final int dx = eventX - touchDownX;
                        final int dy = eventY - touchDownY;

                        // Example: dx = 10 and dy = 25 hand the gesture to the parent; equal
                        // magnitudes keep it with the list.
                        if (Math.abs(dy) > Math.abs(dx)) {
                            parent.requestDisallowInterceptTouchEvent(false);
                        } else {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            Logger.e("HorizontalRecyclerView", SafeCollections.getMessage(e));
        }

        return super.onInterceptTouchEvent(ev);
    }
}
