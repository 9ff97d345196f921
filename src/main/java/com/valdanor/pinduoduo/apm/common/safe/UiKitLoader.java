/*
 * Looks up an Android system service by name through the guard wrapper; it returns null when the
 * application is not yet set or the lookup throws, and callers cast the result.
 */
package com.valdanor.pinduoduo.apm.common.safe;

import android.app.Application;

import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.apm.common.ApmContext;

public class UiKitLoader {

    public static Object getUiKitObject(String type) {
        Application application = ApmContext.getInstance().getApplication();
        Object object = null;
        if (application == null) {
            return null;
        }
        try {
            object = SensitiveApiGuard.getSystemService(application, type);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return object;
    }
}
