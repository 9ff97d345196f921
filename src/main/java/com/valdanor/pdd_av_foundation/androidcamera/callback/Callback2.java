/*
 * Declares an empty interface that has no methods to implement.
 */
package com.valdanor.pdd_av_foundation.androidcamera.callback;

public interface Callback2 {
}
