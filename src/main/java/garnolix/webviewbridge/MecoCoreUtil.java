package garnolix.webviewbridge;

/**
 * Which kernel serves the app's WebViews, for reports and hooks.
 */
public class MecoCoreUtil {

    public static boolean isMecoCore() {
        return WebViewBridge.getImpl().isMecoWebView();
    }

    /**
     * Version of the Meco kernel in use; empty when the system kernel is in use.
     */
    public static String getCoreVersion() {
        return isMecoCore() ? WebViewBridge.getImpl().getMecoCoreVersion() : "";
    }
}
