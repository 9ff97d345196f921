// Stand-in for the in-house web kernel's WebView API, which ships inside the downloaded native kernel
// and which no registry serves. The kernel is not available here: construction fails.
package meco.webkit;

public class HttpAuthHandler extends android.os.Handler {
    public HttpAuthHandler() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean useHttpAuthUsernamePassword() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void cancel() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void proceed(String username, String password) {
        throw new UnsupportedOperationException("kernel not available");
    }
}
