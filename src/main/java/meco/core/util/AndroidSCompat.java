package meco.core.util;

import meco.core.MecoCoreManager;

/**
 * Whether the Meco kernel may run on Android 12 (S) and later, by experiment ab_use_meco_on_android_s.
 */
public class AndroidSCompat {

    public static boolean isUseMecoOnAndroidS() {
        return Boolean.parseBoolean(MecoCoreManager.getInstance().getAbConfig().b("ab_use_meco_on_android_s", "false"));
    }
}
