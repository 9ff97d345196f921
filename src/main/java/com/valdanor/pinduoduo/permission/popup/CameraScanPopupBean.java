/*
 * Camera popup for the "scan" scene, replacing only the content text.
 */
package com.valdanor.pinduoduo.permission.popup;

import com.valdanor.deliver.R;

public class CameraScanPopupBean extends CameraPopupBean {

    @Override
    int getContentRes() {
        return R.string.permission_popup_camera_scan_content;
    }
}
