package com.valdanor.pinduoduo.permission.popup;

import java.util.List;

/**
 * What the permission explanation popup shows for one group of permissions: the permissions it
 * covers, its icon, title and content text.
 */
public abstract class PopupBean {

    protected abstract List<String> getPermissions();

    protected abstract int getIconRes();

    abstract int getTitleRes();

    abstract int getContentRes();
}
