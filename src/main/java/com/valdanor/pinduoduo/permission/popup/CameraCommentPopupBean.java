/*
 * Camera popup used for the "camera" scene; only its content text changes.
 */
package com.valdanor.pinduoduo.permission.popup;

import com.valdanor.deliver.R;

public class CameraCommentPopupBean extends CameraPopupBean {

    @Override
    int getContentRes() {
        return R.string.permission_popup_camera_comment_content;
    }
}
