/*
 * Checks a runtime permission through ContextCompat and turns any exception into a logged denial.
 */
package com.valdanor.pinduoduo.permission2;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.valdanor.core.log.Logger2;

public class PermissionChecker {
    public static int checkSelfPermission(Context context, String permission) {
        try {
            return ContextCompat.checkSelfPermission(context, permission);
        } catch (Exception e) {
            Logger2.infoThrowable("SafePermissionCheck", e);
            // -1 equals PackageManager.PERMISSION_DENIED, so callers see a failed check as not
            // granted.
            return -1;
        }
    }
}
