package meco.core.crash;

import java.lang.reflect.Method;

import meco.logger.MLog;

/**
 * Crash-report facts of the kernel: the process type, and the exception info the loaded kernel
 * keeps.
 */
public class VersionComparator {
    private static final String KERNEL_DELEGATE = "com.android.meco.chromium.delegate.MecoCoreDelegate";

    public enum ProcessType {
        BROWSER_PROCESS("browser"),
        RENDER_PROCESS("render");

        public final String value;

        ProcessType(String value) {
            this.value = value;
        }
    }

    /**
     * Asks the kernel loaded by the given class loader; empty when it can't tell.
     */
    public static String getExceptionInfo(ClassLoader kernelClassLoader) {
        try {
            Class<?> delegate = Class.forName(KERNEL_DELEGATE, true, kernelClassLoader);
            Method method = delegate.getDeclaredMethod("getExceptionInfo");
            method.setAccessible(true);
            return String.valueOf(method.invoke(null));
        } catch (Throwable t) {
            MLog.w("Meco.VersionComparator", "getExceptionInfo: ", t);
            return "";
        }
    }
}
