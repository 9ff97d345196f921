/*
 * Gesture-specific frame settings on top of DetectParam, with public mutable defaults.
 */
package com.valdanor.algorithm.detect_param;

public class GestureDetectParam extends DetectParam {
    public int mScenarioID = 1001;
    public int mTriggerEnableStatus = 0;
    public boolean mEnableFrameJump = false;
}
