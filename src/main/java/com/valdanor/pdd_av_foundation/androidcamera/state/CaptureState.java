/*
 * Abstract base holding zoom, frame size and orientation, which subclasses set and resetState
 * returns to zero.
 */
package com.valdanor.pdd_av_foundation.androidcamera.state;

public abstract class CaptureState {


    protected float zoom;
    protected int width;
    protected int height;
    protected int orientation;

    public void resetState() {
        zoom = 0;
        width = 0;
        height = 0;
        orientation = 0;
    }
}
