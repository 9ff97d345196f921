package com.valdanor.foundation.basekit.slider;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.valdanor.pinduoduo.widget.CustomViewPager;

import java.lang.ref.WeakReference;

/**
 * Auto-advances every 4 s while attached, while there is more than one page, and while the user is
 * not touching it.
 */
public class SlideViewPager extends CustomViewPager {

    private boolean autoSlideEnabled = true;
    private boolean userTouching = false;
    private boolean attached = false;

    private int lastTouchX = 0;

    private final Handler handler = new PagerHandler(this);


    /**
     * Holds the pager weakly so a pending delayed message does not keep a detached pager alive.
     * Runs on the main looper; what == 0 means advance.
     */
    static class PagerHandler extends Handler {

        WeakReference<SlideViewPager> pagerRef;

        public PagerHandler(SlideViewPager pager) {
            super(Looper.getMainLooper());
            pagerRef = new WeakReference<>(pager);
        }

        @Override
        public void handleMessage(Message msg) {
            SlideViewPager pager = pagerRef.get();
            if (pager == null) {
                return;
            }
            if (msg.what == 0) {
                pager.advanceSlide();
            }
        }
    }

    private void advanceSlide() {
        if (userTouching || !autoSlideEnabled) {
            return;
        }
        int current = getCurrentItem();

        PagerAdapter adapter = getAdapter();
        int count = adapter != null ? adapter.getCount() : 0;
        if (count == 0) {
            return;
        }

        // Wraps to 0 after the last page. E.g. count 300, current 299 gives next 0, which jumps
        // without animation instead of scrolling back across every page.
        int next = (current + 1) % count;
        // 如果越界到 0 则不播放动画直接复位
        if (next == 0) {
            setCurrentItem(next, false);
        } else {
            setCurrentItem(next, true);
        }
        // Each advance schedules the next one, which keeps the cycle going.
        scheduleNextSlide();
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null) {
            // Any data change restarts the 4 s countdown.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    scheduleNextSlide();
                }
            });
        }
    }


    public SlideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = (int) ev.getX();
        } else if (Math.abs((int) ev.getX() - lastTouchX) > 1) {
            return true;
        } else {
            lastTouchX = (int) ev.getX();
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void scheduleNextSlide() {
        if (!attached) {
            return;
        }
        // A null adapter passes the check below and still schedules. advanceSlide then stops at
        // count 0.
        PagerAdapter adapter = getAdapter();

        // 当图片个数大于一时，才需要开始滚播
        if (adapter != null && adapter.getCount() <= 1) {
            return;
        }
        // Clearing first keeps at most one pending advance, however often this is called.
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
        handler.sendEmptyMessageDelayed(0, 4000);
    }

    public void cancelScheduledSlide() {
        handler.removeMessages(0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        scheduleNextSlide();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled before detaching so no advance fires on a detached view.
        cancelScheduledSlide();
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                userTouching = true;
                cancelScheduledSlide();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                userTouching = false;
                scheduleNextSlide();
                break;
        }
        return super.onTouchEvent(ev);
    }

}
