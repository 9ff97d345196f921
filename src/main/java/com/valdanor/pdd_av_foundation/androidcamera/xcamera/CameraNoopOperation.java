/*
 * Holds a camera state and defines no operations of its own.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

public class CameraNoopOperation extends XCameraHolder {

    public CameraNoopOperation(XCameraState cameraState) {
        super();
        state = cameraState;
    }

}
