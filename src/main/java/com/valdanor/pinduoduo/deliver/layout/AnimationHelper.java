/*
 * Shared animation helpers for this layout package: one fast-out-slow-in interpolator instance and
 * whole-number linear interpolation between two values.
 */
package com.valdanor.pinduoduo.deliver.layout;

import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.animation.Interpolator;

class AnimationHelper {

    static final Interpolator interpolator = new FastOutSlowInInterpolator();

    /**
     * Linear interpolation between <code>startValue</code> and <code>endValue</code> by
     * <code>fraction</code>.
     */
    static int lerp(int startValue, int endValue, float fraction) {
        // The scaled difference is rounded so the result is a whole pixel. For example, lerp(10,
        // 20, 0.25f) gives 10 + round(2.5) = 13, and fractions 0 and 1 return the start and end
        // values exactly.
        return startValue + Math.round(fraction * (endValue - startValue));
    }
}
