/*
 * Declares an empty interface with no methods.
 */
package com.valdanor.pdd_av_foundation.androidcamera.gesture.listener;

public interface GestureCallback {
}
