package garnolix.webkit;

/**
 * The app's page-load callbacks, called by the kernel wrapper with the garnolix WebView. The
 * defaults do what the platform WebViewClient does.
 */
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
    }

    public boolean shouldOverrideUrlLoading(garnolix.webkit.WebView view, String url) {
        return false;
    }

    public boolean shouldOverrideUrlLoading(garnolix.webkit.WebView view, android.webkit.WebResourceRequest request) {
        return false;
    }

    public void onPageStarted(garnolix.webkit.WebView view, String url, android.graphics.Bitmap favicon) {}

    public void onPageFinished(garnolix.webkit.WebView view, String url) {}

    public void onLoadResource(garnolix.webkit.WebView view, String url) {}

    public void onPageCommitVisible(garnolix.webkit.WebView view, String url) {}

    public android.webkit.WebResourceResponse shouldInterceptRequest(garnolix.webkit.WebView view, String url) {
        return null;
    }

    public android.webkit.WebResourceResponse shouldInterceptRequest(garnolix.webkit.WebView view, android.webkit.WebResourceRequest request) {
        return null;
    }

    public void onTooManyRedirects(garnolix.webkit.WebView view, android.os.Message cancelMsg, android.os.Message continueMsg) {}

    public void onReceivedError(garnolix.webkit.WebView view, int errorCode, String description, String failingUrl) {}

    public void onReceivedError(garnolix.webkit.WebView view, android.webkit.WebResourceRequest request, garnolix.webkit.WebResourceError error) {}

    public void onReceivedHttpError(garnolix.webkit.WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceResponse errorResponse) {}

    public void onFormResubmission(garnolix.webkit.WebView view, android.os.Message dontResend, android.os.Message resend) {}

    public void doUpdateVisitedHistory(garnolix.webkit.WebView view, String url, boolean isReload) {}

    public void onReceivedSslError(garnolix.webkit.WebView view, garnolix.webkit.SslErrorHandler handler, android.net.http.SslError error) {
        handler.cancel();
    }

    public void onReceivedClientCertRequest(garnolix.webkit.WebView view, android.webkit.ClientCertRequest request) {}

    public void onReceivedHttpAuthRequest(garnolix.webkit.WebView view, garnolix.webkit.HttpAuthHandler handler, String host, String realm) {
        handler.cancel();
    }

    public boolean shouldOverrideKeyEvent(garnolix.webkit.WebView view, android.view.KeyEvent event) {
        return false;
    }

    public void onUnhandledKeyEvent(garnolix.webkit.WebView view, android.view.KeyEvent event) {}

    public void onUnhandledInputEvent(garnolix.webkit.WebView view, android.view.InputEvent event) {}

    public void onScaleChanged(garnolix.webkit.WebView view, float oldScale, float newScale) {}

    public void onReceivedLoginRequest(garnolix.webkit.WebView view, String realm, String account, String args) {}

    public boolean onRenderProcessGone(garnolix.webkit.WebView view, android.webkit.RenderProcessGoneDetail detail) {
        return false;
    }

    public void onSafeBrowsingHit(garnolix.webkit.WebView view, android.webkit.WebResourceRequest request, int threatType, android.webkit.SafeBrowsingResponse callback) {}

    /**
     * SSL error as the Meco kernel reports it, with its debug message; by default handled like
     * onReceivedSslError.
     */
    public void onReceivedSslErrorMeco(garnolix.webkit.WebView view, garnolix.webkit.SslErrorHandler handler, android.net.http.SslError error, String debugMsg) {
        onReceivedSslError(view, handler, error);
    }

    /**
     * Lets the client replace a request before the Meco kernel sends it; null keeps the request.
     */
    public android.webkit.WebResourceRequest shouldOverrideRequest(garnolix.webkit.WebView view, android.webkit.WebResourceRequest request) {
        return null;
    }
}
