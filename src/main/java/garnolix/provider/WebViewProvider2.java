/*
 * Declares what a WebView backend offers the garnolix WebView layer: scrolling and touch, page
 * loading and history, JavaScript bridging, find, zoom, capture, printing, saved state, settings
 * and lifecycle. Clients, settings and callbacks use garnolix types rather than android.webkit
 * ones, while platform values such as WebBackForwardList, SslCertificate and Message pass through
 * unchanged. Four message and dark-mode members have default bodies, so an implementation may
 * leave them out; every other member must be supplied.
 */
package garnolix.provider;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.print.PrintDocumentAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;

import java.util.Map;

import meco.webkit.WebMessage;
import meco.webkit.WebMessagePort;

import garnolix.webkit.TouchEventDelegate;
import garnolix.webkit.WebChromeClient;
import garnolix.webkit.WebSettings;
import garnolix.webkit.WebView;
import garnolix.webkit.WebViewClient;
import garnolix.webkit.extension.OnScrollChangeListener;

public interface WebViewProvider2 {
    boolean getRendererPriorityWaivedWhenNotVisible();

    int getRendererRequestedPriority();

    void setRendererPriorityPolicy(int rendererRequestedPriority, boolean priority);

    int computeHorizontalScrollRange();

    int computeHorizontalScrollOffset();

    int computeVerticalScrollRange();

    int computeVerticalScrollOffset();

    int computeVerticalScrollExtent();

    int computeHorizontalScrollExtent();

    void flingScroll(int vx, int vy);

    /**
     * onScrollChanged, onOverScrolled, computeScroll, onTouchEvent, dispatchTouchEvent,
     * onInterceptTouchEvent and overScrollBy each have a super_ counterpart further down.
     */
    void onScrollChanged(int l, int t, int oldl, int oldt);

    void scrollTo(int x, int y);

    void computeScroll();

    boolean dispatchTouchEvent(MotionEvent event);

    boolean onInterceptTouchEvent(MotionEvent event);

    boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent);

    void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);

    void setOnTouchListener(View.OnTouchListener l);

    void addJavascriptInterface(Object object, String name);

    void removeJavascriptInterface(String name);

    void freeMemory();

    /**
     * Hands its result to the callback, unlike the two capture methods below, which return a
     * Picture directly.
     */
    void captureWholePicture(WebView.CapturePictureCallback capturePictureCallback);

    Picture capturePicture();

    Picture captureViewportPicture();

    void setInitialScale(int scaleInPercent);

    boolean onTouchEvent(MotionEvent event);

    void loadUrl(String url, Map<String, String> additionalHttpHeaders);

    void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback);

    void saveWebArchive(String filename);

    void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback);

    void stopLoading();

    void loadUrl(String url);

    void postUrl(String url, byte[] postData);

    void loadData(String data, String mimeType, String encoding);

    void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl);

    boolean canGoBack();

    void goBack();

    boolean canGoForward();

    void goForward();

    /**
     * steps counts history entries, negative for back and positive for forward, as in
     * android.webkit.WebView.
     */
    boolean canGoBackOrForward(int steps);

    void goBackOrForward(int steps);

    void reload();

    WebBackForwardList saveState(Bundle outState);

    WebBackForwardList restoreState(Bundle inState);

    WebSettings getSettings();

    /**
     * Returns the c type, separate from the garnolix WebSettings returned by getSettings.
     */
    com.android.a.a.e.c getMecoSettings();

    void setNetworkAvailable(boolean networkUp);

    WebBackForwardList copyBackForwardList();

    void clearCache(boolean includeDiskFiles);

    void clearFormData();

    void clearHistory();

    void clearSslPreferences();

    void clearView();

    SslCertificate getCertificate();

    void setCertificate(SslCertificate certificate);

    void onPause();

    void onResume();

    void pauseTimers();

    void resumeTimers();

    void setDownloadListener(DownloadListener listener);

    void onChildViewAdded(View parent, View child);

    void onChildViewRemoved(View p, View child);

    void onGlobalFocusChanged(View oldFocus, View newFocus);

    void setMapTrackballToArrowKeys(boolean setMap);

    void documentHasImages(Message response);

    void setWebViewClient(WebViewClient client);

    WebViewClient getWebViewClient();

    void setWebChromeClient(WebChromeClient client);

    WebChromeClient getWebChromeClient();

    void evaluateJavascript(String script, ValueCallback<String> resultCallback);

    void requestImageRef(Message msg);

    String getUrl();

    String getOriginalUrl();

    String getTitle();

    Bitmap getFavicon();

    WebView.HitTestResult getHitTestResult();

    void requestFocusNodeHref(Message hrefMsg);

    String[] getHttpAuthUsernamePassword(String host, String realm);

    void savePassword(String host, String username, String password);

    void setHttpAuthUsernamePassword(String host, String realm, String username, String password);

    boolean showFindDialog(String text, boolean showIme);

    int findAll(String find);

    void findNext(boolean forward);

    void clearMatches();

    void setFindListener(WebView.FindListener listener);

    int getProgress();

    boolean overlayHorizontalScrollbar();

    boolean overlayVerticalScrollbar();

    void setHorizontalScrollbarOverlay(boolean overlay);

    void setVerticalScrollbarOverlay(boolean overlay);

    void findAllAsync(String s);

    Looper getWebViewLooper();

    void setOnLongClickListener(View.OnLongClickListener getLongClick);

    void setOnScrollChangeListener(OnScrollChangeListener l);

    int getCacheImage(String url, CacheImageCallback callback);

    /**
     * The super_ methods mirror the superXxx methods of InternalWebViewImpl. They reach the base
     * view behaviour directly, so code that handles the plain method can fall back without
     * recursing into itself.
     */
    void super_onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);

    void super_onScrollChanged(int l, int t, int oldl, int oldt);

    int getContentWidth();

    int getContentHeight();

    boolean pageUp(boolean draw);

    boolean pageDown(boolean draw);

    void setPictureListener(WebView.PictureListener listener);

    void zoomBy(float concreteFactor);

    boolean zoomIn();

    boolean zoomOut();

    boolean canZoomIn();

    boolean canZoomOut();

    void invokeZoomPicker();

    boolean super_onTouchEvent(MotionEvent event);

    boolean super_dispatchTouchEvent(MotionEvent event);

    void setTouchEventDelegate(TouchEventDelegate touchEventDelegate);

    void destroy();

    com.android.meco.base.WebViewType getWebViewType();

    boolean isPrivateBrowsingEnabled();

    boolean super_onInterceptTouchEvent(MotionEvent ev);

    boolean super_overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent);

    void super_computeScroll();

    float getScale();

    int getWebScrollX();

    int getWebScrollY();

    void scrollBy(int x, int y);

    void setBackgroundColor(int color);

    /**
     * Default: drops the message without posting it.
     */
    default void postWebMessage(WebMessage message, Uri targetOrigin) {}

    /**
     * Default: a zero-length array, never null, so callers can iterate without a null check.
     */
    default WebMessagePort[] createWebMessageChannel() {
        return new WebMessagePort[0];
    }

    /**
     * Default: 1, the same value InternalWebViewImpl.getForceDark returns when its reflective call
     * fails.
     */
    default int getForceDark() {
        return 1;
    }

    /**
     * Default: ignores the setting, so getForceDark keeps returning 1 unless both are overridden.
     */
    default void setForceDark(int forceDark) {

    }

    /**
     * Both print adapter methods are abstract, so every implementation must supply them.
     */
    PrintDocumentAdapter createPrintDocumentAdapter();

    PrintDocumentAdapter createPrintDocumentAdapter(String name);
}
