/*
 * Describes the contacts popup: the permissions it covers, its icon, and its title and body
 * strings.
 */
package com.valdanor.pinduoduo.permission.popup;

import com.valdanor.deliver.R;

import java.util.Arrays;
import java.util.List;

public class ContactsPopupBean extends PopupBean {
    @Override
    protected List<String> getPermissions() {
        // A needed request for any of these three, including GET_ACCOUNTS, selects this bean.
        return Arrays.asList(
                "android.permission.READ_CONTACTS",
                "android.permission.WRITE_CONTACTS",
                "android.permission.GET_ACCOUNTS"
        );
    }

    @Override
    protected int getIconRes() {
        return R.drawable.permission_popup_contacts;
    }

    @Override
    int getTitleRes() {
        return R.string.permission_popup_contacts_title;
    }

    @Override
    int getContentRes() {
        return R.string.permission_popup_contacts_content;
    }
}
