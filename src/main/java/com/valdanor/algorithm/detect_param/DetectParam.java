/*
 * Mutable per-frame settings. FaceDetector forwards format, size, rotation and mirror.
 */
package com.valdanor.algorithm.detect_param;

public class DetectParam {
    public int mAlgoType;
    public int mVideoFormat;
    public int mWidth;
    public int mHeight;
    public int mRotation;
    public boolean mMirror;
}
