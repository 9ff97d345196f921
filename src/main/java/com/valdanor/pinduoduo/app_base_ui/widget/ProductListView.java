/*
 * Adds pull-to-refresh to a RecyclerView whose adapter must be a BaseLoadingListAdapter, which
 * owns the loading header that is resized. onInterceptTouchEvent marks horizontal swipes. When the
 * list is at its top, onTouchEvent turns vertical drags into header height changes through
 * moveHeader, which moves status between 2 and 3 at refreshThreshold. On release, status 3 calls
 * onRefresh and animates the header to the threshold height (status 1), while statuses 1 and 2 go
 * through finishRefreshing to collapse it (status 4). Every status change passes through
 * setStatus, which starts or stops the header's loading animation.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.app_base_ui.adapter.BaseLoadingListAdapter;
import com.valdanor.pinduoduo.app_base_ui.b.HeightAnimation;
import com.valdanor.pinduoduo.basekit.common.NewAppConfig;

import java.lang.ref.WeakReference;

public class ProductListView extends PDDRecyclerView {
    /**
     * Status codes as the code uses them: 4 is idle with the header collapsed, 2 is dragging below
     * the threshold, 3 is dragging at or past it, and 1 is refreshing with the header held at the
     * threshold.
     */
    protected int status = 4;
    protected int maxHeaderHeight;
    protected int refreshThreshold;
    protected int touchSlop;
    protected BaseLoadingListAdapter adapter;

    /**
     * Set when status becomes 1; finishRefreshing measures its 800 ms minimum from this time.
     */
    long lastRefreshTime;
    /**
     * -1 means no gesture is being tracked. These three values are reset on every release or
     * cancel.
     */
    float startX = -1;
    float startY = -1;
    float lastY = -1;

    private RefreshListener refreshListener;
    private WeakReference<RefreshListener> weakRefreshListener;
    /**
     * Fixed at construction, so it decides for the view's whole life which of the two listener
     * fields is used.
     */
    private boolean useWeakListener;
    private CanPullRefreshListener canPullRefreshListener;
    private RefreshHeightChangeListener refreshHeightChangeListener;
    private boolean pullRefreshEnabled = true;
    private boolean pullingDown;
    private boolean horizontalMoved;
    private float downX;
    private float downY;

    public interface RefreshListener {
        default void onRefreshStart() {}
        default void onRefresh() {}
        void onRefreshFinish();
    }

    public interface CanPullRefreshListener {
        boolean canPullRefresh();
    }

    public interface RefreshHeightChangeListener {
        void onHeightChanged(int height);
    }

    public ProductListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Weak mode is on when the flag is on or when the build is debuggable.
        this.useWeakListener = AbTestManager.getAbTest().isFlowControl("ab_base_ui_weak_refresh_listener_5300", false) || NewAppConfig.debuggable();
        initSizes();
    }

    public ProductListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.useWeakListener = AbTestManager.getAbTest().isFlowControl("ab_base_ui_weak_refresh_listener_5300", false) || NewAppConfig.debuggable();
        initSizes();
    }

    private void initSizes() {
        // Example: at a scaled density of 3, the maximum header height is 750 px and the refresh
        // threshold is 180 px.
        float density = getContext().getResources().getDisplayMetrics().scaledDensity;
        maxHeaderHeight = (int) (250 * density);
        refreshThreshold = (int) (60 * density);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * null detaches the adapter. Any other adapter type throws, because the header logic relies on
     * BaseLoadingListAdapter. The adapter is bound to this view before RecyclerView receives it.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        if (adapter == null) {
            this.adapter = null;
            super.setAdapter(null);
            return;
        }
        if (!(adapter instanceof BaseLoadingListAdapter)) {
            throw new IllegalArgumentException("invalid adapter type");
        } else {
            this.adapter = ((BaseLoadingListAdapter) adapter);
            this.adapter.bindListView(this);
            super.setAdapter(adapter);
        }
    }

    /**
     * Only marks a mostly horizontal move past the touch slop, which later stops the pull
     * handling. It always defers the intercept decision to RecyclerView.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                horizontalMoved = false;
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float currentX = ev.getX();
                float currentY = ev.getY();
                float deltaX = Math.abs(downX - currentX);
                float deltaY = Math.abs(downY - currentY);
                if (deltaX > touchSlop && deltaX > deltaY) {
                    horizontalMoved = true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When the pull is disabled, the gesture is horizontal, or the listener vetoes it, the
        // event goes straight to normal scrolling.
        boolean shouldIntercept = !pullRefreshEnabled || horizontalMoved
            || (canPullRefreshListener != null && !canPullRefreshListener.canPullRefresh());

        if (shouldIntercept) {
            return super.onTouchEvent(ev);
        }

        if (isAtTop()) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    return super.onTouchEvent(ev);
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Releasing while dragging below the threshold, or while refreshing, collapses
                    // the header, subject to the 800 ms minimum.
                    if (status == 2 || status == 1) {
                        finishRefreshing();
                    } else if (status == 3) {
                        // Releasing past the threshold starts the refresh: the listener is called
                        // first, then the header settles at the threshold height and status
                        // becomes 1 when the animation ends.
                        RefreshListener listener = getOnRefreshListener();
                        if (listener != null) {
                            listener.onRefresh();
                        }
                        animateHeaderTo(1);
                    }
                    startX = -1;
                    startY = -1;
                    lastY = -1;
                    pullingDown = false;
                    return super.onTouchEvent(ev);
                case MotionEvent.ACTION_MOVE:
                    boolean handled = false;
                    int pointerIndex = ev.getActionIndex();
                    // The first move after a reset seeds the reference points, so the first delta
                    // is zero instead of a jump from -1.
                    if (lastY == -1) {
                        lastY = ev.getY(pointerIndex);
                    }
                    if (startX == -1) {
                        startX = ev.getX(pointerIndex);
                        startY = ev.getY(pointerIndex);
                    }
                    float currentX = ev.getX(pointerIndex);
                    float currentY = ev.getY(pointerIndex);
                    // A mostly vertical downward drag starts the pull.
                    if (!pullingDown && status == 4
                            && currentY - startY > touchSlop
                            && currentY - startY > Math.abs(currentX - startX) * 2.5) {
                        // Example: start (50, 100) and current (60, 140) with a slop of 24 give dy
                        // = 40, which is greater than 24 and greater than 10 * 2.5 = 25, so the
                        // pull starts.
                        pullingDown = true;
                        setStatus(2);
                    }
                    // While the header is being dragged, the move is consumed and does not scroll
                    // the list.
                    if (pullingDown && (status == 2 || status == 3)) {
                        moveHeader(currentY - lastY);
                        handled = true;
                    }
                    // Each move resizes by the distance since the previous move, not since the
                    // gesture began.
                    lastY = ev.getY(pointerIndex);
                    return handled ? true : super.onTouchEvent(ev);
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    // A pointer change resets lastY so the next move re-seeds it instead of
                    // jumping between fingers. The case then falls through to default.
                    lastY = -1;
                default:
                    return super.onTouchEvent(ev);
            }
        } else {
            // Away from the top, only the gesture state is cleared on release, so a later pull
            // starts fresh.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    startX = -1;
                    startY = -1;
                    lastY = -1;
                    pullingDown = false;
                    break;
            }
        }

        return super.onTouchEvent(ev);
    }

    public void setOnRefreshListener(RefreshListener listener) {
        // In weak mode the view holds only a WeakReference, so the caller must keep the listener
        // reachable or callbacks stop and the getter returns null.
        if (useWeakListener) {
            weakRefreshListener = new WeakReference<>(listener);
        } else {
            this.refreshListener = listener;
        }
    }

    public RefreshListener getOnRefreshListener() {
        if (useWeakListener) {
            return weakRefreshListener != null ? weakRefreshListener.get() : null;
        } else {
            return refreshListener;
        }
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Every status change goes through here so that the loading animation follows the status.
     */
    protected void setStatus(int newStatus) {
        status = newStatus;
        trackScrollOffset();
    }

    /**
     * Returns false when there is no layout manager or no adapter, or when a layout manager of
     * another type is in use.
     */
    private boolean isAtTop() {
        int firstPosition = -1;
        boolean atTop = false;
        LayoutManager layoutManager = getLayoutManager();

        if (layoutManager != null && adapter != null) {
            if (layoutManager instanceof LinearLayoutManager) {
                firstPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                int[] positions = ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(null);
                // Takes the smallest valid position across the spans. Example: [2, 0] gives 0, so
                // the list is at its top; if every span reports NO_POSITION, the value stays
                // MAX_VALUE and the list counts as not at its top.
                firstPosition = Integer.MAX_VALUE;
                for (int pos : positions) {
                    if (pos != RecyclerView.NO_POSITION && pos < firstPosition) {
                        firstPosition = pos;
                    }
                }
            }
            if (firstPosition == 0) {
                atTop = true;
            }
        }
        return atTop;
    }

    /**
     * Dereferences adapter, so a status change needs an adapter to be set. Statuses 2 and 3 do
     * nothing here.
     */
    protected void trackScrollOffset() {
        switch (status) {
            case 1:
                if (adapter.getLoadingHeader() != null) {
                    adapter.getLoadingHeader().startLoading();
                }
                lastRefreshTime = System.currentTimeMillis();
                break;
            case 4:
                if (adapter.getLoadingHeader() != null) {
                    adapter.getLoadingHeader().stopLoading();
                }
                break;
        }
    }

    /**
     * Example: in status 1 with 500 ms since the refresh began, it re-checks every 200 ms until
     * 800 ms have passed. In status 3 it keeps re-checking for as long as the status stays 3.
     */
    public void finishRefreshing() {
        long now = System.currentTimeMillis();
        // Keeps the refreshing header shown for at least 800 ms before collapsing.
        if (status == 3 || (status == 1 && now - lastRefreshTime < 800)) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishRefreshing();
                }
            }, 200);
        } else {
            animateHeaderTo(4);
        }
    }

    /**
     * Does nothing without an adapter or header, in which case the status is not changed either.
     * Targets other than 1 and 4 animate to height 0.
     */
    protected void animateHeaderTo(final int targetStatus) {
        if (adapter == null) return;

        LoadingHeader header = adapter.getLoadingHeader();
        if (header == null) return;

        int targetHeight = 0;
        switch (targetStatus) {
            case 1:
                targetHeight = refreshThreshold;
                break;
            case 4:
                targetHeight = 1;
                break;
        }

        int currentHeight = header.getLayoutParams().height;
        HeightAnimation animation = new HeightAnimation(header);
        animation.setHeightRange(currentHeight, targetHeight);
        // About 3 px per millisecond with a 300 ms floor. Example: 180 to 1 px gives 59 ms, raised
        // to 300 ms; 1200 to 1 px gives 399 ms.
        int duration = (int) (Math.abs(currentHeight - targetHeight) * 1.0 / 3);
        animation.setDuration(duration < 300 ? 300 : duration);
        animation.setInterpolator(new DecelerateInterpolator());
        startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // When collapsing, loading stops and the header is hidden as soon as the animation
                // starts, and onRefreshStart is called at that point.
                if (targetStatus == 4) {
                    if (adapter.getLoadingHeader() != null) {
                        adapter.getLoadingHeader().stopLoading();
                        adapter.getLoadingHeader().setVisibility(View.GONE);
                    }
                    RefreshListener listener = getOnRefreshListener();
                    if (listener != null) {
                        listener.onRefreshStart();
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (targetStatus == 4) {
                    RefreshListener listener = getOnRefreshListener();
                    if (listener != null) {
                        listener.onRefreshFinish();
                    }
                }
                // The status changes only when the animation ends, so during the collapse the
                // status keeps its old value.
                setStatus(targetStatus);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    /**
     * Shows a hidden header as soon as a drag moves it.
     */
    protected void moveHeader(float deltaY) {
        LoadingHeader header = adapter.getLoadingHeader();
        if (header == null) return;

        if (header.getVisibility() == View.GONE) {
            header.setVisibility(View.VISIBLE);
        }

        ViewGroup.LayoutParams params = header.getLayoutParams();
        int currentHeight = params.height;
        // Drag resistance grows as the header approaches its maximum height.
        double scale = 1.0 - currentHeight * 1.0 / maxHeaderHeight;
        // Example: a height of 150 px with a 750 px maximum gives a scale of 0.8, so a 50 px drag
        // adds 40 px and the height becomes 190.
        int newHeight = currentHeight + (int) (float) (deltaY * scale);
        // The floor of 1 px matches the collapsed height that animateHeaderTo(4) uses; the ceiling
        // is maxHeaderHeight.
        newHeight = Math.max(newHeight, 1);
        newHeight = Math.min(newHeight, maxHeaderHeight);

        // Continuing the example, 190 px is at or past a 180 px threshold, so status 2 becomes 3.
        // Shrinking below the threshold turns 3 back into 2.
        if (newHeight >= refreshThreshold && status == 2) {
            setStatus(3);
        } else if (newHeight < refreshThreshold && status == 3) {
            setStatus(2);
        }

        params.height = newHeight;
        // The listener receives the clamped height before it is applied to the header.
        if (refreshHeightChangeListener != null) {
            refreshHeightChangeListener.onHeightChanged(newHeight);
        }
        header.setLayoutParams(params);
    }

    public CanPullRefreshListener getCanPullRefreshListener() {
        return canPullRefreshListener;
    }

    public void setCanPullRefreshListener(CanPullRefreshListener listener) {
        this.canPullRefreshListener = listener;
    }

    public void setOnRefreshHeightChangeListener(RefreshHeightChangeListener listener) {
        this.refreshHeightChangeListener = listener;
    }

    /**
     * Ignored when no adapter is set.
     */
    public void setLoadingViewShowEnable(boolean enabled) {
        if (adapter != null) {
            adapter.setLoadingImageShown(enabled);
        }
    }
}
