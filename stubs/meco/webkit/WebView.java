// Stand-in for the in-house web kernel's WebView API, which ships inside the downloaded native kernel
// and which no registry serves. The kernel is not available here: construction fails.
package meco.webkit;

public class WebView extends android.widget.AbsoluteLayout {

    public WebView(android.content.Context context) {
        super(context);
        throw new UnsupportedOperationException("kernel not available");
    }

    public WebView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context);
        throw new UnsupportedOperationException("kernel not available");
    }

    public WebView(android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr) {
        super(context);
        throw new UnsupportedOperationException("kernel not available");
    }

    public WebView(android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context);
        throw new UnsupportedOperationException("kernel not available");
    }

    public void setHorizontalScrollbarOverlay(boolean overlay) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void setVerticalScrollbarOverlay(boolean overlay) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean overlayHorizontalScrollbar() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean overlayVerticalScrollbar() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public android.net.http.SslCertificate getCertificate() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void setCertificate(android.net.http.SslCertificate certificate) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void savePassword(String host, String username, String password) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public String[] getHttpAuthUsernamePassword(String host, String realm) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void destroy() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void setNetworkAvailable(boolean networkUp) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public android.webkit.WebBackForwardList saveState(android.os.Bundle outState) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public android.webkit.WebBackForwardList restoreState(android.os.Bundle inState) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void loadUrl(String url, java.util.Map<String, String> additionalHttpHeaders) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void loadUrl(String url) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void postUrl(String url, byte[] postData) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void loadData(String data, String mimeType, String encoding) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void evaluateJavascript(String script, android.webkit.ValueCallback<String> resultCallback) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void saveWebArchive(String filename) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void saveWebArchive(String basename, boolean autoname, android.webkit.ValueCallback<String> callback) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void stopLoading() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void reload() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean canGoBack() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void goBack() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean canGoForward() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void goForward() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean canGoBackOrForward(int steps) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void goBackOrForward(int steps) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean isPrivateBrowsingEnabled() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean pageUp(boolean top) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean pageDown(boolean bottom) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void postVisualStateCallback(long requestId, meco.webkit.WebView.VisualStateCallback callback) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void clearView() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public android.graphics.Picture capturePicture() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public android.print.PrintDocumentAdapter createPrintDocumentAdapter() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public android.print.PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public float getScale() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void setInitialScale(int scaleInPercent) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void invokeZoomPicker() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public meco.webkit.WebView.HitTestResult getHitTestResult() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void requestFocusNodeHref(android.os.Message hrefMsg) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void requestImageRef(android.os.Message msg) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public String getUrl() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public String getOriginalUrl() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public String getTitle() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public android.graphics.Bitmap getFavicon() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public int getProgress() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public int getContentHeight() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public int getContentWidth() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void pauseTimers() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void resumeTimers() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onPause() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onResume() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void freeMemory() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void clearCache(boolean includeDiskFiles) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void clearFormData() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void clearHistory() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void clearSslPreferences() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public android.webkit.WebBackForwardList copyBackForwardList() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void setFindListener(meco.webkit.WebView.FindListener listener) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void findNext(boolean forward) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public int findAll(String find) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void findAllAsync(String find) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean showFindDialog(String text, boolean showIme) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void clearMatches() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void documentHasImages(android.os.Message response) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void setWebViewClient(meco.webkit.WebViewClient client) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void setDownloadListener(android.webkit.DownloadListener listener) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void setWebChromeClient(meco.webkit.WebChromeClient client) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void setPictureListener(meco.webkit.WebView.PictureListener listener) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void addJavascriptInterface(Object object, String name) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void removeJavascriptInterface(String name) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public meco.webkit.WebSettings getSettings() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public static void setDataDirectorySuffix(String suffix) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onChildViewAdded(android.view.View parent, android.view.View child) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onChildViewRemoved(android.view.View p, android.view.View child) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onGlobalFocusChanged(android.view.View oldFocus, android.view.View newFocus) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void setMapTrackballToArrowKeys(boolean setMap) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void flingScroll(int vx, int vy) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean canZoomIn() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean canZoomOut() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void zoomBy(float zoomFactor) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean zoomIn() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean zoomOut() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void setRendererPriorityPolicy(int rendererRequestedPriority, boolean waivedWhenNotVisible) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public int getRendererRequestedPriority() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean getRendererPriorityWaivedWhenNotVisible() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public static java.lang.ClassLoader getWebViewClassLoader() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public android.os.Looper getWebViewLooper() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public meco.webkit.WebViewProvider getWebViewProvider() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void setLayoutParams(android.view.ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void setScrollBarStyle(int style) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void computeScroll() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean onTouchEvent(android.view.MotionEvent event) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onWindowFocusChanged(boolean hasWindowFocus) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean requestFocus(int direction, android.graphics.Rect previouslyFocusedRect) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public boolean requestChildRectangleOnScreen(android.view.View child, android.graphics.Rect rect, boolean immediate) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void setBackgroundColor(int color) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void setLayerType(int layerType, android.graphics.Paint paint) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public android.os.Handler getHandler() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public android.view.WindowInsets onApplyWindowInsets(android.view.WindowInsets insets) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public static class HitTestResult {

        public HitTestResult() {
            throw new UnsupportedOperationException("kernel not available");
        }

        public int getType() {
            throw new UnsupportedOperationException("kernel not available");
        }

        public String getExtra() {
            throw new UnsupportedOperationException("kernel not available");
        }
    }

    public static abstract class VisualStateCallback {
        public VisualStateCallback() {
            throw new UnsupportedOperationException("kernel not available");
        }

        public abstract void onComplete(long p0);
    }

    public static interface FindListener {
        void onFindResultReceived(int p0, int p1, boolean p2);
    }

    public static interface PictureListener {
        void onNewPicture(meco.webkit.WebView p0, android.graphics.Picture p1);
    }

    public com.android.a.a.e.c getMecoSettings() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public com.android.a.a.e.a_2 getMecoExtension() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public android.graphics.Picture captureViewportPicture() {
        throw new UnsupportedOperationException("kernel not available");
    }

    public void captureWholePicture(meco.webkit.WebView.CapturePictureCallback callback) {
        throw new UnsupportedOperationException("kernel not available");
    }

    public interface CapturePictureCallback {
        void beginCapture(android.view.View v);

        void endCapture(android.graphics.Picture picture);
    }
}
