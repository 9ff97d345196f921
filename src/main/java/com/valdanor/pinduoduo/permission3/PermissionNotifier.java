/*
 * One static method that takes a foreground flag and a permission change type and returns nothing.
 */
package com.valdanor.pinduoduo.permission3;

import com.valdanor.pinduoduo.permission.change.PermissionChange;

public class PermissionNotifier {

    public static void notifyPermissionChange(boolean fromForeground, PermissionChange.ChangeType changeType) {
    }

}
