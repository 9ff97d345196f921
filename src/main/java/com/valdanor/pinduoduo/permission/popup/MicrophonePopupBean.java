/*
 * Describes the microphone popup, which covers RECORD_AUDIO, with its icon, title and body
 * strings.
 */
package com.valdanor.pinduoduo.permission.popup;

import com.valdanor.deliver.R;

import java.util.Arrays;
import java.util.List;

public class MicrophonePopupBean extends PopupBean {
    @Override
    protected List<String> getPermissions() {
        return Arrays.asList("android.permission.RECORD_AUDIO");
    }

    @Override
    protected int getIconRes() {
        return R.drawable.permission_popup_microphone;
    }

    @Override
    int getTitleRes() {
        return R.string.permission_popup_microphone_title;
    }

    @Override
    int getContentRes() {
        return R.string.permission_popup_microphone_content;
    }
}
