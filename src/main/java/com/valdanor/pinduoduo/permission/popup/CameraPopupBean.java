/*
 * Default camera popup, matched by CAMERA. findPopupBean checks for this type to swap in a
 * scene-specific subclass, and each subclass overrides only getContentRes.
 */
package com.valdanor.pinduoduo.permission.popup;

import com.valdanor.deliver.R;

import java.util.Arrays;
import java.util.List;

public class CameraPopupBean extends PopupBean {
    @Override
    protected List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.CAMERA"
        );
    }

    @Override
    protected int getIconRes() {
        return R.drawable.permission_popup_camera;
    }

    @Override
    int getTitleRes() {
        return R.string.permission_popup_camera_title;
    }

    @Override
    int getContentRes() {
        return R.string.permission_popup_camera_comment_content;
    }
}
