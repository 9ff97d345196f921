/*
 * Hooks for CommonShell whose defaults give a null Context and treat all permissions as granted.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.content.Context;

public interface CommonShellImpl {

    default Context getContext() {
        return null;
    }

    default boolean checkPermissions(Context context, String... permissions) {
        return true;
    }
}
