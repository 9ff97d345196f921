// Stand-in for the in-house web kernel's WebView API, which ships inside the downloaded native kernel
// and which no registry serves. The kernel is not available here: construction fails.
package meco.webkit;

public abstract class WebViewDatabase {
    public WebViewDatabase() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public abstract boolean hasUsernamePassword();

    public abstract void clearUsernamePassword();

    public abstract boolean hasHttpAuthUsernamePassword();

    public abstract void clearHttpAuthUsernamePassword();

    public abstract void setHttpAuthUsernamePassword(String p0, String p1, String p2, String p3);

    public abstract String[] getHttpAuthUsernamePassword(String p0, String p1);

    public abstract boolean hasFormData();

    public abstract void clearFormData();
}
