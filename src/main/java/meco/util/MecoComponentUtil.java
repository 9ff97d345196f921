/*
 * Reports version strings of the core component held by MecoCoreManager, returning fixed
 * placeholder versions when there is none. The Context parameters are not read.
 */
package meco.util;

import android.content.Context;

import meco.core.MecoCoreManager;
import meco.core.component.MecoComponent;

public class MecoComponentUtil {

    private static final String TAG = "Meco.MecoComponentUtil";

    /**
     * Returns 0 on every call and takes no measurement.
     */
    public static long initTime() {
        return 0L;
    }

    public static String getCoreVersion(Context context) {
        MecoComponent component = MecoCoreManager.getInstance().getComponent();
        if (component != null) {
            return component.getVersion();
        } else {
            return "0.0.0.0";
        }
    }

    public static String getChromiumVersion(Context context) {
        MecoComponent component = MecoCoreManager.getInstance().getComponent();
        if (component != null) {
            return component.getChromiumVersion();
        } else {
            return "0.0.0";
        }
    }

    /**
     * Returns false on every call; nothing here inspects the component.
     */
    public static boolean isNewMecoComponent() {
        return false;
    }

}
