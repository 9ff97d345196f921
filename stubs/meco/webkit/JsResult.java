// Stand-in for the in-house web kernel's WebView API, which ships inside the downloaded native kernel
// and which no registry serves. The kernel is not available here: construction fails.
package meco.webkit;

public class JsResult {
    public void cancel() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void confirm() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public JsResult(meco.webkit.JsResult.ResultReceiver receiver) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean getResult() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public static interface ResultReceiver {
    }
}
