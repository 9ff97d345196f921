// Stand-in for the maker's hidden-API library, which no registry serves.
package xmg.mobilebase.utils.dokodoor.task;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Lifts the hidden-API restriction for this process (Android 9+), so later reflection on
 * framework internals works. The VMRuntime methods are reached through reflection on
 * Class.getDeclaredMethod, which the framework treats as a platform caller.
 */
public class DokodoorTask {
    private static final String TAG = "DokodoorTask";

    public static boolean start(Application application) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return true;
        }
        try {
            Method forName = Class.class.getDeclaredMethod("forName", String.class);
            Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
            Class<?> vmRuntime = (Class<?>) forName.invoke(null, "dalvik.system.VMRuntime");
            Method getRuntime = (Method) getDeclaredMethod.invoke(vmRuntime, "getRuntime", null);
            Method setExemptions = (Method) getDeclaredMethod.invoke(vmRuntime, "setHiddenApiExemptions",
                    new Class[]{String[].class});
            setExemptions.invoke(getRuntime.invoke(null), new Object[]{new String[]{"L"}});
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "start failed", t);
            return false;
        }
    }
}
