/*
 * Declares a second set of native entry points backed by the same crashAvoid library. Its own
 * static loader lets this class be used even if AvoidHelper was never initialized. A failed load
 * is only logged and leaves loaded false, and the natives then throw UnsatisfiedLinkError when
 * called.
 */
package com.valdanor.pinduoduo.apm.avoid;

import com.valdanor.foundation.basekit.utils.SoLoaderUtil;
import com.valdanor.pinduoduo.apm.common.ApmLogger;

public class MiscInlineFix {

    private static boolean loaded = false;
    static {
        try {
            SoLoaderUtil.loadSo("crashAvoid");
            loaded = true;
        } catch (Throwable th) {
            ApmLogger.warn("Papm.MiscInlineFix", "crashAvoid load failed", th);
        }
    }

    static native void nFixApplyProxy();
    static native void nFixArtThreadDumpCrash();

    static native void nFixDecStrongCrash();

    static native void nSetIdealFootprint(long idealSize);
    static native boolean nSetIdealFootprintInit();

    static native void nEnableJVMTI();
    static native void nSetJVMTIAllowed(boolean allowed);
    static native void nCheckGcForNative(int isSemi, int total, int isFormat);
    static native void nLogSwapBuffer();

    static native void nSetNativeThreadSuspendTimeoutLogLevel();

    static native void nFixThreadExitCallbackCrash();

    static native void nFixAddLiveBytesAndScanRefCrash();

    static native String nDumpThreadState(long threadAddress);

    static native void nDisableJitCompileTask();
}
