// Stand-in for the maker's Kenit patch loader library, which no registry serves.
package xmg.mobilebase.kenit.entry;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

/**
 * ApplicationLike receiving the host application's lifecycle; subclasses override what they need.
 */
public class DefaultApplicationLike extends ApplicationLike {

    public DefaultApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag,
                                  long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }

    public void onBaseContextAttached(Context base) {
    }

    public void onCreate() {
    }
}
