/*
 * Describes the calendar permission popup: the permissions it covers, its icon, and its title and
 * body strings.
 */
package com.valdanor.pinduoduo.permission.popup;

import com.valdanor.deliver.R;

import java.util.Arrays;
import java.util.List;

public class CalendarPopupBean extends PopupBean {
    @Override
    protected List<String> getPermissions() {
        // A needed request for either permission selects this bean in
        // PermissionPopup.findPopupBean.
        return Arrays.asList(
                "android.permission.READ_CALENDAR",
                "android.permission.WRITE_CALENDAR");
    }

    @Override
    protected int getIconRes() {
        return R.drawable.permission_popup_calendar;
    }

    @Override
    int getTitleRes() {
        return R.string.permission_popup_calendar_title;
    }

    @Override
    int getContentRes() {
        return R.string.permission_popup_calendar_content;
    }
}
