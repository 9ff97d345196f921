/*
 * Gets the native draw function tables, one for software and one for GL drawing, from the system
 * WebView's Chromium GraphicsUtils class. Each method takes the system WebView class loader, loads
 * the class by name and calls the named static method with no arguments, unboxing the result to
 * long. A null loader throws IllegalAccessException, and errors from loading or invocation
 * propagate to the caller.
 */
package meco.delegate;

import com.android.base.common.util.ReflectUtils;

import meco.core.SystemWebViewLoader;

public class MecoGraphicsUtilsDelegate {

    public static final String CHROMIUM_GRAPHICSUTILS = "com.android.webview.chromium.GraphicsUtils";
    public static final String NATIVE_GET_DRAW_SW_FUNCTION_TABLE = "nativeGetDrawSWFunctionTable";
    public static final String NATIVE_GET_DRAW_GL_FUNCTION_TABLE = "nativeGetDrawGLFunctionTable";
    private static final String TAG = "Meco.MecoGraphicsUtilsDelegate";

    public static long getDrawSWFunctionTable() throws Exception {
        ClassLoader classLoader = SystemWebViewLoader.getClassLoader();
        if (classLoader == null) {
            throw new IllegalAccessException("Can't get System WebView ClassLoader");
        } else {
            Class<?> graphicsUtilsClass = classLoader.loadClass(CHROMIUM_GRAPHICSUTILS);
            // The receiver is null because the method is static. A null result would fail the
            // unboxing cast with NullPointerException.
            return (long) ReflectUtils.invokeMethod(null, graphicsUtilsClass, NATIVE_GET_DRAW_SW_FUNCTION_TABLE, null, null);
        }
    }

    public static long getDrawGLFunctionTable() throws Exception {
        ClassLoader classLoader = SystemWebViewLoader.getClassLoader();
        if (classLoader == null) {
            throw new IllegalAccessException("Can't get System WebView ClassLoader");
        } else {
            Class<?> graphicsUtilsClass = classLoader.loadClass(CHROMIUM_GRAPHICSUTILS);
            return (long) ReflectUtils.invokeMethod(null, graphicsUtilsClass, NATIVE_GET_DRAW_GL_FUNCTION_TABLE, null, null);
        }
    }
}
