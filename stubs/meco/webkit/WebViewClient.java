// Stand-in for the in-house web kernel's WebView API, which ships inside the downloaded native kernel
// and which no registry serves. The kernel is not available here: construction fails.
package meco.webkit;

public class WebViewClient {
    public static final int ERROR_UNKNOWN = -1;

    public static final int ERROR_HOST_LOOKUP = -2;

    public static final int ERROR_UNSUPPORTED_AUTH_SCHEME = -3;

    public static final int ERROR_AUTHENTICATION = -4;

    public static final int ERROR_PROXY_AUTHENTICATION = -5;

    public static final int ERROR_CONNECT = -6;

    public static final int ERROR_IO = -7;

    public static final int ERROR_TIMEOUT = -8;

    public static final int ERROR_REDIRECT_LOOP = -9;

    public static final int ERROR_UNSUPPORTED_SCHEME = -10;

    public static final int ERROR_FAILED_SSL_HANDSHAKE = -11;

    public static final int ERROR_BAD_URL = -12;

    public static final int ERROR_FILE = -13;

    public static final int ERROR_FILE_NOT_FOUND = -14;

    public static final int ERROR_TOO_MANY_REQUESTS = -15;

    public static final int ERROR_UNSAFE_RESOURCE = -16;

    public static final int SAFE_BROWSING_THREAT_UNKNOWN = 0;

    public static final int SAFE_BROWSING_THREAT_MALWARE = 1;

    public static final int SAFE_BROWSING_THREAT_PHISHING = 2;

    public static final int SAFE_BROWSING_THREAT_UNWANTED_SOFTWARE = 3;

    public static final int SAFE_BROWSING_THREAT_BILLING = 4;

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

    public void onUnhandledInputEvent(meco.webkit.WebView view, android.view.InputEvent event) {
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

    public void onSafeBrowsingHit(meco.webkit.WebView view, android.webkit.WebResourceRequest request, int threatType, android.webkit.SafeBrowsingResponse callback) {
        throw new UnsupportedOperationException("kernel not available");
    }
}
