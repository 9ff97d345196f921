/*
 * Only binds the given camera state to the inherited state field.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

public class CameraResetOperation extends XCameraHolder {

    public CameraResetOperation(XCameraState cameraState) {
        super();
        state = cameraState;
    }
}
