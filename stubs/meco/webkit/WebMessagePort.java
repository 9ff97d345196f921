// Stand-in for the in-house web kernel's WebView API, which ships inside the downloaded native kernel
// and which no registry serves. The kernel is not available here: construction fails.
package meco.webkit;

public abstract class WebMessagePort {
    public WebMessagePort() {
        throw new UnsupportedOperationException("kernel not available");
    }
}
