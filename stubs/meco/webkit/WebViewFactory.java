// Stand-in for the in-house web kernel's WebView API, which ships inside the downloaded native kernel
// and which no registry serves. The kernel is not available here.
package meco.webkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Entry to the loaded kernel. No kernel is loaded here: there is no provider and no class loader.
 */
public final class WebViewFactory {

    public static Provider getProvider() {
        return null;
    }

    public static ClassLoader getProviderClassLoader() {
        return null;
    }

    public static String getDataDirectorySuffix() {
        return null;
    }

    public interface Provider {

        CookieManager getCookieManager();

        WebViewDatabase getWebViewDatabase(Context context);

        Statics getStatics();

        String getChromiumVersion();
    }

    public interface Statics {

        Uri[] parseFileChooserResult(int resultCode, Intent intent);
    }
}
