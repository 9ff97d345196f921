package garnolix.webkit;

/**
 * The app's browser-UI callbacks (title, JS dialogs, file chooser, ...), called by the kernel
 * wrapper with the garnolix WebView. The defaults do what the platform WebChromeClient does.
 */
public class WebChromeClient {
    public WebChromeClient() {
    }

    public void onProgressChanged(garnolix.webkit.WebView view, int newProgress) {}

    public void onReceivedTitle(garnolix.webkit.WebView view, String title) {}

    public void onReceivedIcon(garnolix.webkit.WebView view, android.graphics.Bitmap icon) {}

    public void onReceivedTouchIconUrl(garnolix.webkit.WebView view, String url, boolean precomposed) {}

    public void onShowCustomView(android.view.View view, garnolix.webkit.WebChromeClient.CustomViewCallback callback) {}

    public void onShowCustomView(android.view.View view, int requestedOrientation, garnolix.webkit.WebChromeClient.CustomViewCallback callback) {}

    public void onHideCustomView() {}

    public boolean onCreateWindow(garnolix.webkit.WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
        return false;
    }

    public void onRequestFocus(garnolix.webkit.WebView view) {}

    public void onCloseWindow(garnolix.webkit.WebView window) {}

    public boolean onJsAlert(garnolix.webkit.WebView view, String url, String message, garnolix.webkit.JsResult result) {
        return false;
    }

    public boolean onJsConfirm(garnolix.webkit.WebView view, String url, String message, garnolix.webkit.JsResult result) {
        return false;
    }

    public boolean onJsPrompt(garnolix.webkit.WebView view, String url, String message, String defaultValue, garnolix.webkit.JsPromptResult result) {
        return false;
    }

    public boolean onJsBeforeUnload(garnolix.webkit.WebView view, String url, String message, garnolix.webkit.JsResult result) {
        return false;
    }

    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, android.webkit.WebStorage.QuotaUpdater quotaUpdater) {}

    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, android.webkit.WebStorage.QuotaUpdater quotaUpdater) {}

    public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {}

    public void onGeolocationPermissionsHidePrompt() {}

    public void onPermissionRequest(android.webkit.PermissionRequest request) {}

    public void onPermissionRequestCanceled(android.webkit.PermissionRequest request) {}

    public boolean onJsTimeout() {
        return false;
    }

    public void onConsoleMessage(String message, int lineNumber, String sourceID) {}

    public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
        return false;
    }

    public android.graphics.Bitmap getDefaultVideoPoster() {
        return null;
    }

    public android.view.View getVideoLoadingProgressView() {
        return null;
    }

    public void getVisitedHistory(android.webkit.ValueCallback<String[]> callback) {}

    public boolean onShowFileChooser(garnolix.webkit.WebView webView, android.webkit.ValueCallback<android.net.Uri[]> filePathCallback, garnolix.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
        return false;
    }

    public void openFileChooser(android.webkit.ValueCallback<android.net.Uri> uploadFile, String acceptType, String capture) {}

    public static interface CustomViewCallback {
        void onCustomViewHidden();
    }

    public static abstract class FileChooserParams {
        public static final int MODE_OPEN = 0;

        public static final int MODE_OPEN_MULTIPLE = 1;

        public static final int MODE_OPEN_FOLDER = 2;

        public static final int MODE_SAVE = 3;

        public FileChooserParams() {
        }

        public static android.net.Uri[] parseResult(int resultCode, android.content.Intent data) {
            return null;
        }

        public abstract int getMode();

        public abstract String[] getAcceptTypes();

        public abstract boolean isCaptureEnabled();

        public abstract CharSequence getTitle();

        public abstract String getFilenameHint();

        public abstract android.content.Intent createIntent();
    }
}
