package com.valdanor.pinduoduo.permission.popup;

import com.valdanor.deliver.R;

import java.util.Arrays;
import java.util.List;

public class StoragePopupBean extends PopupBean {
    @Override
    protected List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        );
    }

    @Override
    protected int getIconRes() {
        return R.drawable.permission_popup_storage;
    }

    @Override
    int getTitleRes() {
        return R.string.permission_popup_storage_title;
    }

    @Override
    int getContentRes() {
        return R.string.permission_popup_storage_content;
    }
}
