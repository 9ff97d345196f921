/*
 * A mutable 2D float point, also used as a vector. Static operations return a new point, while
 * instance operations change this point and return it for chaining. Multiply and divide act on
 * each component separately. A divisor whose magnitude is below precision is treated as zero: the
 * operation is skipped and an error is logged.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util;

import com.valdanor.core.log.Logger2;

public class XmMCPoint implements Cloneable {

    /**
     * Dividing by (2, 0.000001) counts as division by zero, since 0.000001 < 0.00001.
     */
    static float precision = 1.e-5f;

    public static final float length(float x, float y) {
        return (float) Math.sqrt(x * x + y * y);
    }

    public XmMCPoint() {
        this.x = 0.f;
        this.y = 0.f;
    }

    public XmMCPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public XmMCPoint(XmMCPoint p) {
        this(p.x, p.y);
    }

    public void setXY(float xx, float yy) {
        this.x = xx;
        this.y = yy;
    }

    public float x;
    public float y;

    /**
     * Copies only x and y; returns null only if super.clone throws.
     */
    @Override
    public Object clone() {
        XmMCPoint o = null;
        try {
            o = (XmMCPoint) super.clone();
        } catch (Exception e) {
            Logger2.logException("XmMCPoint", e);
        }
        return o;
    }

    /**
     * 两个点坐标相加
     */
    public static XmMCPoint add(XmMCPoint p1, XmMCPoint p2) {
        return new XmMCPoint(p1.x + p2.x, p1.y + p2.y);
    }

    public XmMCPoint add(XmMCPoint v) {
        x += v.x;
        y += v.y;
        return this;
    }

    /**
     * Adds the same scalar to both components: (1, 2).add(3) becomes (4, 5).
     */
    public XmMCPoint add(float v) {
        x += v;
        y += v;
        return this;
    }

    /**
     * 两个点坐标相减
     */
    public static XmMCPoint subtract(XmMCPoint p1, XmMCPoint p2) {
        return new XmMCPoint(p1.x - p2.x, p1.y - p2.y);
    }

    public XmMCPoint subtract(XmMCPoint p2) {
        x -= p2.x;
        y -= p2.y;
        return this;
    }

    public XmMCPoint subtract(float v) {
        x -= v;
        y -= v;
        return this;
    }

    /**
     * 两个点坐标相乘
     */
    public static XmMCPoint multiply(XmMCPoint p1, XmMCPoint p2) {
        return new XmMCPoint(p1.x * p2.x, p1.y * p2.y);
    }

    public XmMCPoint multiply(XmMCPoint p2) {
        x *= p2.x;
        y *= p2.y;
        return this;
    }

    public XmMCPoint multiply(float v) {
        x *= v;
        y *= v;
        return this;
    }

    /**
     * 两个点坐标相除
     */
    public static XmMCPoint divide(XmMCPoint p1, XmMCPoint p2) {
        if (Math.abs(p2.x) < precision || Math.abs(p2.y) < precision) {
            Logger2.error("PDDMCPoint", "Divisor cannot be zero ！！！");
            // Returns a copy of p1, never p1 itself, so the caller always gets a new point.
            return new XmMCPoint(p1);
        }
        return new XmMCPoint(p1.x / p2.x, p1.y / p2.y);
    }

    public XmMCPoint divide(XmMCPoint p2) {
        if (Math.abs(p2.x) < precision || Math.abs(p2.y) < precision) {
            Logger2.error("PDDMCPoint", "Divisor cannot be zero ！！！");
            // The whole division is skipped if either component is near zero: (4, 6) divided by
            // (2, 0) stays (4, 6).
            return this;
        }
        x /= p2.x;
        y /= p2.y;
        return this;
    }

    public XmMCPoint divide(float v) {
        if (Math.abs(v) < precision) {
            Logger2.error("PDDMCPoint", "Divisor cannot be zero ！！！");
            return this;
        }
        x /= v;
        y /= v;
        return this;
    }

    /**
     * 点坐标长度
     */
    public final float length() {
        return length(x, y);
    }

    /**
     * 两点坐标距离
     */
    public static final float distance(XmMCPoint p1, XmMCPoint p2) {
        return length(p1.x - p2.x, p1.y - p2.y);
    }

    public final float distance(XmMCPoint p) {
        return distance(this, p);
    }


    /**
     * Linear interpolation, with no clamping of mixRate: (0, 0) mixed with (10, 20) at 0.25
     * becomes (2.5, 5), 0 keeps this point and 1 copies other.
     */
    public XmMCPoint mix(XmMCPoint other, float mixRate) {
        x = x * (1f - mixRate) + other.x * mixRate;
        y = y * (1f - mixRate) + other.y * mixRate;
        return this;
    }
}
