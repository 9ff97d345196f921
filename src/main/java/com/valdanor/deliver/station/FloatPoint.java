/*
 * Value holder for a float x,y pair, compared by exact coordinate equality and printed as (x,y).
 */
package com.valdanor.deliver.station;

public class FloatPoint {

    // X座标
    private float posX;

    // Y座标
    private float posY;

    // 水平距离
    public final float getPosX() {
        return this.posX;
    }

    // 垂直距离
    public final float getPosY() {
        return this.posY;
    }


    @Override
    public final boolean equals(Object other) {
        return other instanceof FloatPoint
                && posX == ((FloatPoint) other).posX
                && posY == ((FloatPoint) other).posY;
    }

    @Override
    public final int hashCode() {
        // Multiplying the x bits by 31 makes the hash depend on order, so swapping x and y
        // generally changes it.
        return Float.floatToIntBits(this.posX) * 31 + Float.floatToIntBits(this.posY);
    }

    @Override
    public final String toString() {
        return "(" + this.posX + "," + this.posY + ")";
    }
}
