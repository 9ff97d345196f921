package meco.core;

import java.lang.reflect.Method;

import meco.logger.MLog;

/**
 * Class loader of the system WebView provider, or null when the platform doesn't tell.
 */
public class SystemWebViewLoader {

    public static ClassLoader getClassLoader() {
        try {
            Method getProviderClass = Class.forName("android.webkit.WebViewFactory").getDeclaredMethod("getProviderClass");
            getProviderClass.setAccessible(true);
            return ((Class<?>) getProviderClass.invoke(null)).getClassLoader();
        } catch (Throwable t) {
            MLog.w("Meco.SystemWebViewLoader", "getClassLoader: ", t);
            return null;
        }
    }
}
