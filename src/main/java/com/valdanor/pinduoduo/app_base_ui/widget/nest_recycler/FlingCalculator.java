/*
 * Converts between fling velocity and fling distance with a spline deceleration curve, and can
 * also invert it. Both directions scale by friction times physicalCoeff. physicalCoeff is static
 * and set in the constructor, so an instance must be built before any method is called. Each new
 * instance overwrites that shared value with its own display density.
 */
package com.valdanor.pinduoduo.app_base_ui.widget.nest_recycler;

import android.content.Context;
import android.view.ViewConfiguration;

public class FlingCalculator {
    private static final float INFLEXION = 0.35f;
    /**
     * ln(0.78)/ln(0.9) ≈ 2.358, so distance grows as speed to the power 2.358/1.358 ≈ 1.736.
     */
    private static final float DECELERATION_RATE = (float) (Math.log(0.78) / Math.log(0.9));
    private static float friction = ViewConfiguration.getScrollFriction();
    private static float physicalCoeff;

    public FlingCalculator(Context context) {
        float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
        physicalCoeff = 386.0878f * ppi * 0.84f;
    }

    private double getSplineDeceleration(int velocity) {
        return Math.log(INFLEXION * Math.abs(velocity) / (friction * physicalCoeff));
    }

    private double getSplineDecelerationFromDistance(double distance) {
        return Math.log(distance / (friction * physicalCoeff)) * (DECELERATION_RATE - 1.0) / DECELERATION_RATE;
    }

    public double getSplineFlingDistance(int velocity) {
        final double l = getSplineDeceleration(velocity);
        final double decelMinusOne = DECELERATION_RATE - 1.0;
        return friction * physicalCoeff * Math.exp(DECELERATION_RATE / decelMinusOne * l);
    }

    /**
     * Inverts getSplineFlingDistance: with k = friction*physicalCoeff, velocity =
     * k*(d/k)^(1.358/2.358)/0.35. The result is always non-negative.
     */
    public int getVelocityFromDistance(double distance) {
        return Math.abs((int) (Math.exp(getSplineDecelerationFromDistance(distance)) * friction * physicalCoeff / INFLEXION));
    }
}
