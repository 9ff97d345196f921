// Stand-in for the maker's Kenit patch loader library, which no registry serves.
package xmg.mobilebase.kenit.entry;

import android.app.Application;
import android.content.Intent;

/**
 * The app's real application logic, created by the Kenit loader application with the loader's
 * result.
 */
public abstract class ApplicationLike {
    private final Application application;
    private final long applicationStartElapsedTime;
    private final long applicationStartMillisTime;
    private final Intent tinkerResultIntent;

    public ApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag,
                           long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
        this.application = application;
        this.applicationStartElapsedTime = applicationStartElapsedTime;
        this.applicationStartMillisTime = applicationStartMillisTime;
        this.tinkerResultIntent = tinkerResultIntent;
    }

    public Application getApplication() {
        return application;
    }

    public long getApplicationStartElapsedTime() {
        return applicationStartElapsedTime;
    }

    public long getApplicationStartMillisTime() {
        return applicationStartMillisTime;
    }

    /**
     * What the loader did at this start; null when it didn't run.
     */
    public Intent getTinkerResultIntent() {
        return tinkerResultIntent;
    }
}
