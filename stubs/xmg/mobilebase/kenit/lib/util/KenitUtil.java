// Stand-in for the maker's Kenit patch loader library, which no registry serves.
package xmg.mobilebase.kenit.lib.util;

import android.content.Context;

import xmg.mobilebase.kenit.loader.shareutil.KenitSpUtils;

/**
 * State of the Kenit patch installer.
 */
public class KenitUtil {
    static final String KEY_INSTALLING = "patch_installing_since";
    /**
     * An install older than this is taken as dead (its process was killed).
     */
    private static final long INSTALL_TIMEOUT_MS = 10 * 60 * 1000L;

    /**
     * Result of a patch install.
     */
    public interface Listener {
        void onInstallResult(boolean success, String patchPath, int code);
    }

    /**
     * True while a patch install is running, so a new patch must wait.
     */
    public static boolean shouldIntercept(Context context) {
        long since = KenitSpUtils.getLong(context, KEY_INSTALLING, 0);
        return since > 0 && System.currentTimeMillis() - since < INSTALL_TIMEOUT_MS;
    }

    public static void setInstalling(Context context, boolean installing) {
        KenitSpUtils.putLong(context, KEY_INSTALLING, installing ? System.currentTimeMillis() : 0);
    }
}
