/*
 * Builds a new PnnManagerImpl from the class registered in ImplRegistry on every call, returning
 * null when no class is registered or construction throws.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.util.Log;

public class PnnManagerShell {

    public static PnnManagerImpl createPnnManager() {
        if (ImplRegistry.pnnManagerImpl != null) {
            try {
                return (PnnManagerImpl) ImplRegistry.pnnManagerImpl.newInstance();
            } catch (Exception e) {
                PddLogger.getInstance().logFormat("PnnManagerShell", "newInstance exception: %s", Log.getStackTraceString(e));
            }
        }
        // Logged in both failure cases, after any exception log.
        PddLogger.getInstance().logWarn("PnnManagerShell", "sHorizonCompatCls is null");
        return null;
    }
}
