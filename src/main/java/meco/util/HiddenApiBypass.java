package meco.util;

import android.os.Build;

import java.lang.reflect.Method;

import meco.logger.MLog;

/**
 * Exempts hidden platform APIs from the runtime's access checks, through the runtime's own
 * setHiddenApiExemptions reached by reflection on the reflection API itself.
 */
public final class HiddenApiBypass {
    private static final String TAG = "Meco.HiddenApiBypass";
    private static volatile boolean fixAndroidB;

    /**
     * From Android 16 (B) the runtime also checks the caller of getDeclaredMethod, so the lookup
     * itself is done through a reflected getDeclaredMethod.
     */
    public static void setFixAndroidB() {
        fixAndroidB = true;
    }

    public static boolean addHiddenApiExemptions(String... signaturePrefixes) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return true;
        }
        try {
            Method forName = Class.class.getDeclaredMethod("forName", String.class);
            Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
            Class<?> vmRuntimeClass = (Class<?>) forName.invoke(null, "dalvik.system.VMRuntime");
            Method getRuntime;
            Method setExemptions;
            if (fixAndroidB) {
                getRuntime = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "getRuntime", new Class[0]);
                setExemptions = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "setHiddenApiExemptions",
                        new Class[]{String[].class});
            } else {
                getRuntime = vmRuntimeClass.getDeclaredMethod("getRuntime");
                setExemptions = vmRuntimeClass.getDeclaredMethod("setHiddenApiExemptions", String[].class);
            }
            Object runtime = getRuntime.invoke(null);
            setExemptions.invoke(runtime, new Object[]{signaturePrefixes});
            return true;
        } catch (Throwable t) {
            MLog.e(TAG, "addHiddenApiExemptions", t);
            return false;
        }
    }
}
