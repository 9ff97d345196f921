/*
 * Camera popup used for the "face_verify" scene; only its content text changes.
 */
package com.valdanor.pinduoduo.permission.popup;

import com.valdanor.deliver.R;

public class CameraFaceVerifyPopupBean extends CameraPopupBean {

    @Override
    int getContentRes() {
        return R.string.permission_popup_camera_face_verify_content;
    }
}
