package garnolix.webkit;

import android.webkit.ValueCallback;

import garnolix.webviewbridge.WebViewWrapperProvider;

/**
 * Cookies of the current kernel. getInstance returns an adapter over the chosen kernel's cookie
 * manager, or null while no kernel has been chosen.
 */
public abstract class CookieManager {

    public static CookieManager getInstance() {
        return WebViewWrapperProvider.getCookieManager();
    }

    public static boolean allowFileSchemeCookies() {
        CookieManager manager = getInstance();
        return manager != null && manager.allowFileSchemeCookiesImpl();
    }

    public static void setAcceptFileSchemeCookies(boolean accept) {
        CookieManager manager = getInstance();
        if (manager != null) {
            manager.setAcceptFileSchemeCookiesImpl(accept);
        }
    }

    public abstract void setAcceptCookie(boolean accept);

    public abstract boolean acceptCookie();

    public abstract void setAcceptThirdPartyCookies(WebView webView, boolean accept);

    public abstract boolean acceptThirdPartyCookies(WebView webView);

    protected abstract boolean allowFileSchemeCookiesImpl();

    protected abstract void setAcceptFileSchemeCookiesImpl(boolean accept);

    public abstract void setCookie(String url, String value);

    public abstract void setCookie(String url, String value, ValueCallback<Boolean> callback);

    public abstract String getCookie(String url);

    public abstract String getCookie(String url, boolean secure);

    public abstract void removeSessionCookie();

    public abstract void removeSessionCookies(ValueCallback<Boolean> callback);

    public abstract void removeAllCookie();

    public abstract void removeAllCookies(ValueCallback<Boolean> callback);

    public abstract boolean hasCookies();

    public abstract boolean hasCookies(boolean privateBrowsing);

    public abstract void removeExpiredCookie();

    public abstract void flush();
}
