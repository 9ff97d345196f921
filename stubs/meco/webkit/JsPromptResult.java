// Stand-in for the in-house web kernel's WebView API, which ships inside the downloaded native kernel
// and which no registry serves. The kernel is not available here: construction fails.
package meco.webkit;

public class JsPromptResult extends meco.webkit.JsResult {
    public void confirm(String result) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public JsPromptResult(meco.webkit.JsResult.ResultReceiver receiver) {
        super(receiver);
        throw new UnsupportedOperationException("kernel not available");
    }

    public String getStringResult() {
        throw new UnsupportedOperationException("kernel not available");
    }
}
