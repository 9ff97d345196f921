// Stand-in for the in-house web kernel's WebView API, which ships inside the downloaded native kernel
// and which no registry serves. The kernel is not available here: construction fails.
package meco.webkit;

public class WebViewClient {

    public WebViewClient() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean shouldOverrideUrlLoading(meco.webkit.WebView view, String url) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean shouldOverrideUrlLoading(meco.webkit.WebView view, android.webkit.WebResourceRequest request) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onPageStarted(meco.webkit.WebView view, String url, android.graphics.Bitmap favicon) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onPageFinished(meco.webkit.WebView view, String url) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onLoadResource(meco.webkit.WebView view, String url) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onPageCommitVisible(meco.webkit.WebView view, String url) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public android.webkit.WebResourceResponse shouldInterceptRequest(meco.webkit.WebView view, String url) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public android.webkit.WebResourceResponse shouldInterceptRequest(meco.webkit.WebView view, android.webkit.WebResourceRequest request) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onTooManyRedirects(meco.webkit.WebView view, android.os.Message cancelMsg, android.os.Message continueMsg) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onReceivedError(meco.webkit.WebView view, int errorCode, String description, String failingUrl) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onReceivedError(meco.webkit.WebView view, android.webkit.WebResourceRequest request, meco.webkit.WebResourceError error) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onReceivedHttpError(meco.webkit.WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceResponse errorResponse) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onFormResubmission(meco.webkit.WebView view, android.os.Message dontResend, android.os.Message resend) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void doUpdateVisitedHistory(meco.webkit.WebView view, String url, boolean isReload) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onReceivedSslError(meco.webkit.WebView view, meco.webkit.SslErrorHandler handler, android.net.http.SslError error) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onReceivedClientCertRequest(meco.webkit.WebView view, android.webkit.ClientCertRequest request) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onReceivedHttpAuthRequest(meco.webkit.WebView view, meco.webkit.HttpAuthHandler handler, String host, String realm) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean shouldOverrideKeyEvent(meco.webkit.WebView view, android.view.KeyEvent event) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onUnhandledKeyEvent(meco.webkit.WebView view, android.view.KeyEvent event) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onScaleChanged(meco.webkit.WebView view, float oldScale, float newScale) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onReceivedLoginRequest(meco.webkit.WebView view, String realm, String account, String args) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean onRenderProcessGone(meco.webkit.WebView view, android.webkit.RenderProcessGoneDetail detail) {
        throw new UnsupportedOperationException("kernel not available");
    }
}
