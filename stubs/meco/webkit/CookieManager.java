// Stand-in for the in-house web kernel's WebView API, which ships inside the downloaded native kernel
// and which no registry serves. The kernel is not available here: construction fails.
package meco.webkit;

public abstract class CookieManager {
    public CookieManager() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public abstract void setAcceptCookie(boolean p0);

    public abstract boolean acceptCookie();

    public abstract void setAcceptThirdPartyCookies(meco.webkit.WebView p0, boolean p1);

    public abstract boolean acceptThirdPartyCookies(meco.webkit.WebView p0);

    public abstract void setCookie(String p0, String p1);

    public abstract void setCookie(String p0, String p1, android.webkit.ValueCallback<java.lang.Boolean> p2);

    public abstract String getCookie(String p0);

    public abstract String getCookie(String p0, boolean p1);

    public abstract void removeSessionCookie();

    public abstract void removeSessionCookies(android.webkit.ValueCallback<java.lang.Boolean> p0);

    public abstract void removeAllCookie();

    public abstract void removeAllCookies(android.webkit.ValueCallback<java.lang.Boolean> p0);

    public abstract boolean hasCookies();

    public abstract boolean hasCookies(boolean p0);

    public abstract void removeExpiredCookie();

    public abstract void flush();

    public static boolean allowFileSchemeCookies() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public static void setAcceptFileSchemeCookies(boolean accept) {
        throw new UnsupportedOperationException("kernel not available");
    }
}
