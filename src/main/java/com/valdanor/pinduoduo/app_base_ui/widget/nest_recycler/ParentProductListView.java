/*
 * RecyclerView parent that hands vertical scrolling to a ChildRecyclerView once it has reached its
 * own bottom. The child is taken from a BaseLoadingListAdapter. Finger moves made at the bottom
 * are forwarded to the child with scrollBy. Nested pre-scrolls and pre-flings from the child are
 * taken by the parent while the parent can still scroll down or the child sits at its top. A
 * downward fling records its velocity, and onScrolled counts the pixels travelled. When scrolling
 * goes idle at the bottom, the distance still left on the spline curve is turned into a fling for
 * the child. Several A/B flags, read once when the view is built, pick between touch paths and
 * scene rules.
 */
package com.valdanor.pinduoduo.app_base_ui.widget.nest_recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.app_base_ui.adapter.BaseLoadingListAdapter;
import com.valdanor.pinduoduo.app_base_ui.widget.ProductListView;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class ParentProductListView extends ProductListView {
    /**
     * Pointer whose velocity is read on ACTION_UP; set on the first down and on each additional
     * pointer down.
     */
    private int activePointerId;
    /**
     * Scene selector: 2 changes canScrollVertically and isAtBottom and is compared with
     * childScene; a value equal to returnRecyclerScene limits when initSizes returns the child.
     */
    private int bottomScene;
    FlingCalculator flingCalculator;
    /**
     * Set in init to a velocity, the one needed to travel four screen heights, not a distance.
     */
    int maxScrollDistance = 0;
    /**
     * Pending downward fling velocity in pixels per second; zero means nothing is handed to the
     * child when scrolling goes idle.
     */
    int flingVelocity = 0;

    public ParentProductListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public ParentProductListView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Must be created before the scroll listener can fire, because isAtTop uses it.
        flingCalculator = new FlingCalculator(context);
        maxScrollDistance = flingCalculator.getVelocityFromDistance(ScreenUtil.getScreenHeight() * 4f);
        parentTouchEnabled = new AtomicBoolean(true);
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Idle is where the rest of a parent fling is passed to the child.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isAtTop();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The first scroll after a fling restarts the count, so scrolledDistance covers
                // only the fling's own travel.
                if (flingActive) {
                    scrolledDistance = 0;
                    flingActive = false;
                }
                scrolledDistance += dy;
            }
        });
    }

    public void setBottomScene(int bottomScene) {
        this.bottomScene = bottomScene;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // In scene 2, while the child is scrolled away from its top, the parent reports the
        // child's ability. So the parent still claims it can scroll up even when its own content
        // is at the top.
        if (changeScrollLogicEnabled && bottomScene == 2) {
            ChildRecyclerView childRecyclerView = initSizes();
            if (childRecyclerView != null && !childRecyclerView.isScrolledToTop()) {
                return childRecyclerView.canScrollVertically(direction);
            }
        }
        return super.canScrollVertically(direction);
    }

    /**
     * 区分子列表的起始位置，有时滑到子列表列表，如果当前Adapter有子列表，则由子列表头部进入子列表。
     * {@link #setChildRecyclerStartPos}
     */
    private int childStartPos;
    int scrolledDistance = 0;//惯性滑动开始后列表已滚动的距离
    private VelocityTracker velocityTracker;
    /**
     * Zero means "no baseline": the next touch event takes its own Y, so that event forwards a
     * delta of 0. A real touch at Y 0 is treated the same way.
     */
    float lastTouchY = 0;
    boolean flingActive = false;
    /**
     * False while finger moves are being forwarded to the child at the bottom; set back to true on
     * ACTION_UP or when there is no child.
     */
    AtomicBoolean parentTouchEnabled;

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (motionEvent != null && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // A new gesture drops any pending hand-off and stops a running scroll, so an old fling
            // cannot reach the child.
            flingVelocity = 0;
            lastTouchY = 0;
            stopScroll();
        }
        if (motionEvent != null && motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
            // Away from the bottom the baseline is cleared, so forwarding starts from where the
            // bottom is reached, not from the original down point.
            if (!isAtBottom()) {
                lastTouchY = 0;
            }
            ChildRecyclerView childRecyclerView = initSizes();
            if (childRecyclerView == null) {
                parentTouchEnabled.set(true);
            } else {
                parentTouchEnabled.set(!isAtBottom());
            }
        }
        // Exceptions from the framework are reported and swallowed; the event is then reported as
        // not handled.
        try {
            return super.dispatchTouchEvent(motionEvent);
        } catch (Exception e) {
            ErrorReporter2.report("ParentRecyclerView dispatchTouchEvent", null, e);
            Logger2.logException("ParentRecyclerView", e);
            return false;
        }
    }

    /**
     * These flags are read once from field initializers, before the constructor body runs, so
     * changes during the view's lifetime have no effect.
     */
    private boolean changeScrollLogicEnabled = AbTestManager.getAbTest().isFlowControl("ab_enable_change_scroll_logic_5440", true);
    private boolean returnRecyclerViewEnabled = AbTestManager.getAbTest().isFlowControl("ab_app_base_ui_enable_return_recyclerview_5660", false);
    private int returnRecyclerScene = 6;
    private int childViewType;
    private boolean parentRecyclerViewEnabled = AbTestManager.getAbTest().isFlowControl("ab_base_ui_parent_recyclerview_5890", false);
    private int childScene = 2;

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        if (newOnTouchEnabled) {
            if (lastTouchY == 0) {
                lastTouchY = motionEvent.getY();
            }
            final int index = motionEvent.getActionIndex();
            boolean upHandled = false;

            // The plain action check matches only a single-pointer down; extra pointers are caught
            // by the masked check and become the tracked pointer.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                activePointerId = motionEvent.getPointerId(0);
            } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                activePointerId = motionEvent.getPointerId(index);
            }
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }


            // A copy is fed to the velocity tracker and recycled below; the original goes to super
            // unchanged.
            MotionEvent motionEvent2 = MotionEvent.obtain(motionEvent);
            if (isAtBottom()) {
                final ChildRecyclerView childRecyclerView = initSizes();

                if (childRecyclerView != null) {
                    if (childRecyclerView.getHeight() > 0) {
                        // The baseline minus the current Y: a finger moving up 30px gives 30,
                        // scrolling the child's content up by 30px.
                        int distance = (int) (lastTouchY - motionEvent.getY());
                        parentTouchEnabled.set(false);
                        childRecyclerView.scrollBy(0,
                                distance);
                    }
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(motionEvent2);
                        // Velocity is in pixels per second, capped at 8000.
                        velocityTracker.computeCurrentVelocity(1000, 8000.0f);
                    }
                    parentTouchEnabled.set(true);
                    // Marks the up event as already added, so it is not added to the tracker a
                    // second time below.
                    upHandled = true;
                    if (velocityTracker != null) {
                        // Negated so a finger moving up (negative Y velocity) gives a positive
                        // value, the same sign that fling() stores. A later fling() call replaces
                        // it.
                        flingVelocity = (int) -velocityTracker.getYVelocity(activePointerId);
                    }

                }

            } else {
                upHandled = false;
            }
            // The baseline moves on every event, so each forwarded scroll is only the change since
            // the previous event.
            lastTouchY = motionEvent.getY();
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                parentTouchEnabled.set(true);
            }
            if (!upHandled && velocityTracker != null) {
                velocityTracker.addMovement(motionEvent2);
            }
            motionEvent2.recycle();
            try {
                return super.onTouchEvent(motionEvent);
            } catch (Exception e) {
                Logger2.logException("ParentRecyclerView", e);
                return false;
            }
        }
        if (lastTouchY == 0) {
            lastTouchY = motionEvent.getY();
        }


        if (isAtBottom()) {
            final ChildRecyclerView childRecyclerView = initSizes();

            if (childRecyclerView != null) {
                // Skips forwarding only when the scene equals childScene, the parent flag is on
                // and the child has no height yet; otherwise the finger delta goes to the child.
                if (bottomScene != childScene || !parentRecyclerViewEnabled || childRecyclerView.getHeight() > 0) {
                    int distance = (int) (lastTouchY - motionEvent.getY());
                    parentTouchEnabled.set(false);
                    childRecyclerView.scrollBy(0,
                            distance);
                }
            }

        }

        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            parentTouchEnabled.set(true);
        }
        lastTouchY = motionEvent.getY();


        try {
            return super.onTouchEvent(motionEvent);
        } catch (Exception e) {
            ErrorReporter2.report("ParentRecyclerView onTouchEvent", null, e);
            Logger2.logException("ParentRecyclerView", e);
            return false;
        }
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        boolean fling = super.fling(velocityX, velocityY);
        // Only accepted downward flings are kept; flingActive makes the next onScrolled restart
        // the distance count.
        if (fling && velocityY > 0) {
            flingActive = true;
            flingVelocity = velocityY;
        } else {
            flingVelocity = 0;
        }
        return fling;
    }

    /**
     * Despite the name, this hands the rest of a fling to the child when scrolling goes idle at
     * the bottom. Example: a velocity worth 3000px after 1800px of parent travel gives the child
     * the velocity for 1200px. Counters are always reset afterwards.
     */
    private void isAtTop() {
        if (isAtBottom()) {
            if (flingVelocity != 0) {
                double distance = flingCalculator.getSplineFlingDistance(flingVelocity);//distance是根据速度算出来的滑动距离
                if (distance > scrolledDistance) {
                    flingChild(flingCalculator.getVelocityFromDistance(distance - scrolledDistance));
                }
            }
        }
        scrolledDistance = 0;
        flingVelocity = 0;
    }

    private void flingChild(int velocity) {
        ChildRecyclerView childRecyclerView = initSizes();
        if (childRecyclerView != null) {
            childRecyclerView.fling(0, velocity);
        }
    }

    /**
     * Returns the child only for a BaseLoadingListAdapter. In the return scene with its flag on,
     * it also requires a staggered grid whose last item is completely visible. For example, with
     * 20 items the last completely visible position must be 19. Otherwise it returns null.
     */
    public ChildRecyclerView initSizes() {
        Adapter adapter = this.getAdapter();
        ChildRecyclerView child;
        if ((adapter instanceof BaseLoadingListAdapter)) {
            if (returnRecyclerViewEnabled && bottomScene == returnRecyclerScene) {
                LayoutManager lm = getLayoutManager();
                if (lm instanceof StaggeredGridLayoutManager) {
                    int[] into = ((StaggeredGridLayoutManager) lm).findLastCompletelyVisibleItemPositions(null);
                    // Takes the larger of the first and last span's positions as the lowest
                    // completely shown item.
                    int lastCompletePos = Math.max(into[0],into[into.length-1]);
                    int itemCount = adapter.getItemCount();
                    if (lastCompletePos == itemCount - 1) {
                        child = ((BaseLoadingListAdapter) adapter).getChildRecyclerView();
                    } else {
                        child = null;
                    }
                } else {
                    child = null;
                }
            } else {
                child = ((BaseLoadingListAdapter) adapter).getChildRecyclerView();
            }
        } else {
            child = null;
        }
        return child;
    }

    /**
     * 是否滑到了整个ParentRecyclerView的底部
     */
    private boolean isAtBottom() {
        if (bottomScene == 2 && changeScrollLogicEnabled) {
            // Calls super to bypass this class's override, which in scene 2 would answer for the
            // child instead of the parent.
            return !super.canScrollVertically(1);//RecyclerView滑到底部
        }
        return !this.canScrollVertically(1);
    }

    private boolean newOnTouchEnabled = AbTestManager.getAbTest().isFlowControl("ab_base_ui_parent_new_on_touch_6320", false);

    /**
     * Moves only the parent, leaving the child where it is, and clears the touch baseline.
     */
    public void scrollParentToPosition(int position) {
        super.scrollToPosition(position);
        if (AbTestManager.getAbTest().isFlowControl("ab_enable_change_lastY_value_5420", true)) {
            lastTouchY = 0;
        }
    }

    @Override
    public void scrollToPosition(final int position) {
        // Targets at or before the child's start reset the child to its top if needed. Later
        // targets always reset the child and clamp the parent to childStartPos: with childStartPos
        // 5, a request for 8 lands on 5. In both cases the parent moves 50ms later.
        if (position <= childStartPos) {
            ChildRecyclerView childRecyclerView = initSizes();
            if (childRecyclerView != null && !childRecyclerView.isScrolledToTop()) {
                childRecyclerView.scrollToPosition(0);
            }
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    ParentProductListView.super.scrollToPosition(position);
                }
            }, 50);
        } else {
            ChildRecyclerView childRecyclerView = initSizes();
            if (childRecyclerView != null) {
                childRecyclerView.scrollToPosition(0);
            }
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    ParentProductListView.super.scrollToPosition(childStartPos);
                }
            }, 50);
        }
    }

    @Override
    public void smoothScrollToPosition(final int position) {
        ChildRecyclerView childRecyclerView = initSizes();
        // Only a request for position 0 resets a scrolled child first; both paths start the
        // parent's smooth scroll after 50ms.
        if (childRecyclerView != null && !childRecyclerView.isScrolledToTop() && 0 == position) {
            childRecyclerView.scrollToPosition(0);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    ParentProductListView.super.smoothScrollToPosition(position);
                }
            }, 50);
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    ParentProductListView.super.smoothScrollToPosition(position);
                }
            }, 50);
        }

    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        // Every nested fling that reaches this point is reported to the child as consumed.
        return true;
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // Nested scrolling is accepted only from a ChildRecyclerView; instanceof already rejects
        // null.
        return target != null && target instanceof ChildRecyclerView;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {

        ChildRecyclerView child = initSizes();

        // A positive dy scrolls the parent first until it reaches its bottom. A negative dy goes
        // to the parent only once the child is back at its top.
        boolean selfUp = dy > 0 && !isAtBottom();
        boolean childUp = dy < 0 && child != null && child.isScrolledToTop();
        //向上滚动时，如果自身可以，自身先滑动
        if (selfUp || childUp) {
            scrollBy(0, dy);
            // Claiming the whole dy leaves the child nothing to scroll for this step.
            consumed[1] = dy;
        }
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        final ChildRecyclerView child = initSizes();

        boolean selfUp = velocityY > 0 && !isAtBottom();
        // Same rule as onNestedPreFling's scroll counterpart: a downward fling goes to the parent
        // until its bottom, an upward one once the child is at its top.
        boolean childUp = !(velocityY >= 0) && child != null && child.isScrolledToTop();

        if (selfUp || childUp) {
            fling(0, (int) velocityY);
            return true;
        }

        return false;
    }

    @Override
    public int computeVerticalScrollOffset() {
        int offset = super.computeVerticalScrollOffset();
        if (offset == 0) {
            final ChildRecyclerView childRecyclerView = initSizes();
            if (childRecyclerView != null && !childRecyclerView.isScrolledToTop()) {
                // With the parent at offset 0 but the child scrolled, the reported offset becomes
                // 1000 plus the child's, e.g. 1250 for a child at 250, so callers do not read it
                // as the top.
                offset = 1000 + childRecyclerView.computeVerticalScrollOffset();
            }
        }
        return offset;
    }

    //区分子列表的起始位置，有时滑到子列表列表，如果当前Adapter有子列表，则由子列表头部进入子列表。
    public void setChildRecyclerStartPos(int childStartPos) {
        this.childStartPos = childStartPos;
    }

    public void setChildViewType(int childViewType) {
        this.childViewType = childViewType;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
