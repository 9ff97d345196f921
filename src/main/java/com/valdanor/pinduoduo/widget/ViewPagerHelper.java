package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.tencent.mars.xlog.PLog;

import java.lang.reflect.Field;

/**
 * Gives a pager a slower, decelerating page change, so an automatic slide glides instead of
 * jumping.
 */
public class ViewPagerHelper {
    private static final String TAG = "ViewPagerHelper";
    private static final int SLIDE_DURATION_MS = 600;

    public static void setup(ViewPager viewPager) {
        if (viewPager == null) {
            return;
        }
        try {
            // ViewPager keeps its scroller in a private field; it has no setter.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(viewPager, new FixedDurationScroller(viewPager.getContext()));
        } catch (Exception e) {
            PLog.e(TAG, "setup scroller failed: " + e);
        }
    }

    private static class FixedDurationScroller extends Scroller {

        FixedDurationScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, SLIDE_DURATION_MS);
        }
    }
}
