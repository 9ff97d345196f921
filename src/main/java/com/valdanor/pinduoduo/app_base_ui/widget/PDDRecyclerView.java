/*
 * RecyclerView that records how far it has scrolled and notifies recycled ViewHolders. The
 * constructor registers a scroll listener that sums dx and dy into offsetX and offsetY, which
 * onDetachedFromWindow resets to zero. It also registers a recycler listener that calls recycle on
 * any holder implementing Recyclable.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class PDDRecyclerView extends RecyclerView {

    /**
     * Running sum of scroll deltas since construction or the last detach, e.g. scrolling 30 down
     * and then 10 up gives 20.
     */
    private int offsetY;
    private int offsetX;

    public PDDRecyclerView(Context context, AttributeSet attrs) {
        // Delegates with defStyleAttr 0, so both constructors register the listeners.
        this(context, attrs, 0);
    }

    public PDDRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setRecyclerListener(context);
        trackScrollOffset();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the sums, so offsets measured after reattaching start again from zero.
        offsetY = 0;
        offsetX = 0;
    }


    @Override
    public boolean fling(int velocityX, int velocityY) {
        return super.fling(velocityX, velocityY);
    }

    /**
     * Implemented by ViewHolders that need a callback when RecyclerView recycles them.
     */
    public interface Recyclable {

        void recycle();
    }

    public void setSpeedMode(boolean speedMode) {
    }

    public void setSlowFlingMode(boolean slowFlingMode) {
    }

    public void setChildrenCacheEnabled(boolean childrenCacheEnabled) {
    }

    public void setCacheEnabled(boolean cacheEnabled) {

    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setLoadWhenScrollSlow(boolean bLoadWhenScrollSlow) {

    }

    private void setRecyclerListener(Context context) {
        // RecyclerView keeps a single recycler listener. A later setRecyclerListener call from
        // outside replaces this one, and Recyclable holders then stop being notified.
        this.setRecyclerListener(new RecyclerListener() {
            @Override
            public void onViewRecycled(ViewHolder holder) {
                if (holder == null) {
                    return;
                }
                if (holder instanceof Recyclable) {
                    Recyclable recyclable = (Recyclable) holder;
                    if (recyclable != null) {
                        recyclable.recycle();
                    }
                }
            }
        });
    }

    private void trackScrollOffset() {
        this.addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Accumulated on every scroll callback, including programmatic scrolls that report
                // deltas.
                offsetX += dx;
                offsetY += dy;
            }
        });
    }


    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public void setThresholdScale(float v) {
    }
}
