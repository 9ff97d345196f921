/*
 * Face-specific frame settings. FaceDetector compares mCurrentFps with 15 to choose adaptive mode,
 * and the dense-point and attribute flags decide which output tags it parses.
 */
package com.valdanor.algorithm.detect_param;

public class FaceDetectParam extends DetectParam {
    public int mCurrentFps = 30;
    public int mCurDetectScene = 1001;
    public int mCurDetectTrigger = 0;

    public boolean mNeed240DenseFacePoints = false;
    /** 是否需要启动人脸属性算法 */
    public boolean mNeedFaceAttr = false;

    public int     hasFaceDetFreq   = -1;
    public int     hasNoFaceDetFreq = -1;

    public int mColorSpace = -1;

}
