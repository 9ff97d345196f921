// Stand-in for the in-house web kernel's WebView API, which ships inside the downloaded native kernel
// and which no registry serves. The kernel is not available here: construction fails.
package meco.webkit;

public class WebChromeClient {
    public WebChromeClient() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onProgressChanged(meco.webkit.WebView view, int newProgress) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onReceivedTitle(meco.webkit.WebView view, String title) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onReceivedIcon(meco.webkit.WebView view, android.graphics.Bitmap icon) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onReceivedTouchIconUrl(meco.webkit.WebView view, String url, boolean precomposed) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onShowCustomView(android.view.View view, meco.webkit.WebChromeClient.CustomViewCallback callback) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onShowCustomView(android.view.View view, int requestedOrientation, meco.webkit.WebChromeClient.CustomViewCallback callback) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onHideCustomView() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean onCreateWindow(meco.webkit.WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onRequestFocus(meco.webkit.WebView view) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onCloseWindow(meco.webkit.WebView window) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean onJsAlert(meco.webkit.WebView view, String url, String message, meco.webkit.JsResult result) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean onJsConfirm(meco.webkit.WebView view, String url, String message, meco.webkit.JsResult result) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean onJsPrompt(meco.webkit.WebView view, String url, String message, String defaultValue, meco.webkit.JsPromptResult result) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean onJsBeforeUnload(meco.webkit.WebView view, String url, String message, meco.webkit.JsResult result) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onGeolocationPermissionsHidePrompt() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onPermissionRequest(android.webkit.PermissionRequest request) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onPermissionRequestCanceled(android.webkit.PermissionRequest request) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean onJsTimeout() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public android.graphics.Bitmap getDefaultVideoPoster() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public android.view.View getVideoLoadingProgressView() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void getVisitedHistory(android.webkit.ValueCallback<String[]> callback) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean onShowFileChooser(meco.webkit.WebView webView, android.webkit.ValueCallback<android.net.Uri[]> filePathCallback, meco.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public static interface CustomViewCallback {
        void onCustomViewHidden();
    }

    public static abstract class FileChooserParams {

        public FileChooserParams() {
            throw new UnsupportedOperationException("kernel not available");
        }

        public abstract int getMode();

        public abstract String[] getAcceptTypes();

        public abstract boolean isCaptureEnabled();

        public abstract CharSequence getTitle();

        public abstract String getFilenameHint();

        public abstract android.content.Intent createIntent();
    }
}
