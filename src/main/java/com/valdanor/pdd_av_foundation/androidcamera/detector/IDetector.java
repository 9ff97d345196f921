/*
 * Declares an empty nested annotation type, AlgoType, inside an otherwise empty interface.
 */
package com.valdanor.pdd_av_foundation.androidcamera.detector;

public interface IDetector {
    public @interface AlgoType {
    }
}
