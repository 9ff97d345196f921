package com.valdanor.foundation.basekit.pickerview.wheel;

/**
 * Called when a wheel's current item changes.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
