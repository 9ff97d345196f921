/*
 * Holds a process-wide enabled flag and Application reference in static fields; setters store
 * them, getters read them, and reads before any setter return false or null.
 */
package com.valdanor.foundation.basekit.application;

import android.app.Application;

class AppContext {
    private static boolean enabled;
    private static Application application;

    static void setEnabled(boolean enabled) {
        AppContext.enabled = enabled;
    }

    static void setApplication(Application application) {
        AppContext.application = application;
    }

    static boolean isEnabled() {
        return enabled;
    }

    static Application getApplication() {
        return application;
    }
}
