/*
 * Loads the crashAvoid native library once, when the class is initialized, and declares the native
 * entry points it provides. A failed load is only logged and leaves loaded false, and calling any
 * of these natives then throws UnsatisfiedLinkError.
 */
package com.valdanor.pinduoduo.apm.avoid;

import com.valdanor.foundation.basekit.utils.SoLoaderUtil;
import com.valdanor.pinduoduo.apm.common.ApmLogger;

public class AvoidHelper {
    private static boolean loaded = false;

    static {
        try {
            SoLoaderUtil.loadSo("crashAvoid");
            loaded = true;
        } catch (Throwable e) {
            ApmLogger.warn("Papm.Aovid", "load crashAvoid fail.", e);
        }
    }

    static native void checkHook();

    static native void enableHookeEglCreateWindowSurface();

    static native void enableHookLogHeapCorruption();

    static native void enableHookAssertNoErrors();

    static native void enableHookPthreadExit();

    static native void enableHookEglSetDamageRegionKHR();

    static native void enableHookUnsafeLogFatalForThreadSuspendAllTimeout(long[] symbols);

    static native long[] obtainSymbols();

    static native void enableHookCompileMethod();

    static native void enableHookJitCompileMethod_();
}
