/*
 * Declares no methods; it only types the argument of setRealTriggerDetectCallback.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

public interface RealTriggerDetectCallback {
}
