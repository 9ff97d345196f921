/*
 * Countdown callbacks with empty defaults; subclasses override only onTick or onFinish.
 */
package com.valdanor.foundation.uikit.widgets;

public abstract class CountDownListener {
    public void onTick(long targetTime, long nowTime) {

    }

    public void onFinish() {

    }
}
