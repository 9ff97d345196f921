/*
 * Callback for raw MotionEvents, press and release, and changes of enabled state, reset and
 * destroy.
 */
package com.valdanor.pdd_av_foundation.androidcamera.gesture.listener;

import android.view.MotionEvent;

public interface GestureListener {
    void onTouch(MotionEvent e);

    void onUp();

    void onDown();

    void onEnabledChanged(boolean enabled);

    void onReset();

    void onDestroy();
}
