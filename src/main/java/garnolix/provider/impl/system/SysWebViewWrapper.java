/*
 * Adapts the garnolix WebView provider interfaces onto one platform android.webkit.WebView
 * subclass, SysWebViewImpl, which is created per wrapper from the garnolix view's context. Most
 * calls forward unchanged. Calls that need a newer API level check Build.VERSION.SDK_INT first; on
 * older devices they log a warning and return a fallback such as 0, false, -1, null or an empty
 * value. Client objects, listeners and settings are wrapped in anonymous adapters that translate
 * between platform and garnolix types and put the garnolix webView in place of the platform view
 * argument. The touch delegate and scroll-change listener are stored here as well as on the
 * platform view, because the touch and scroll methods near the end route through them when they
 * are set.
 */
package garnolix.provider.impl.system;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.print.PrintDocumentAdapter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;

import com.android.a.a.e.c;
import com.android.meco.base.util.ReflectUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import meco.logger.MLog;
import meco.webkit.WebMessage;
import meco.webkit.WebMessagePort;

import garnolix.provider.CacheImageCallback;
import garnolix.provider.WebViewProvider2;
import garnolix.provider.WebViewProvider3;
import garnolix.provider.impl.SysWebViewImpl;
import garnolix.predicate.FalsePredicate;
import garnolix.webkit.TouchEventDelegate;
import garnolix.webkit.WebChromeClient;
import garnolix.webkit.WebSettings;
import garnolix.webkit.WebView;
import garnolix.webkit.WebViewClient;
import garnolix.webkit.extension.OnScrollChangeListener;

/**
 * systemwebview的真正功能实现类
 */
public class SysWebViewWrapper implements WebViewProvider2, WebViewProvider3 {
    /**
     * The garnolix view seen by callers. Every client and listener callback receives this instead of
     * the platform view.
     */
    private final WebView webView;
    /**
     * The platform view that receives every forwarded call. getView hands it out, and the touch
     * delegate and scroll-change listener are given this view rather than webView.
     */
    private final SysWebViewImpl sysWebView;
    /**
     * Null means plain platform handling. When set, computeScroll, onTouchEvent,
     * dispatchTouchEvent, onInterceptTouchEvent, overScrollBy and onOverScrolled hand control to
     * it instead of the platform view, and onScrollChanged does so when no scroll listener is set.
     */
    private TouchEventDelegate touchEventDelegate;
    /**
     * Kept only so getWebViewClient can return it. The adapter installed on sysWebView captures
     * the client parameter directly, so assigning this field alone would not change which client
     * receives callbacks.
     */
    private WebViewClient webViewClient;
    /**
     * Kept only for getWebChromeClient. As with webViewClient, dispatch goes through the adapter's
     * captured parameter, not through this field.
     */
    private WebChromeClient webChromeClient;

    /**
     * Read by onScrollChanged to choose a route. setOnScrollChangeListener also installs it on
     * sysWebView, so it is held in two places.
     */
    private OnScrollChangeListener scrollChangeListener;


    /**
     * The platform view is built from the garnolix view's context, one per wrapper.
     */
    private SysWebViewWrapper(WebView webView){
        this.webView = webView;
        this.sysWebView =new SysWebViewImpl(webView.getContext());
    }

    /**
     * The constructor is private, so this is the only way to build a wrapper. The result is typed
     * as WebViewProvider3, and asWebViewProvider returns the same object as WebViewProvider2.
     */
    public static WebViewProvider3 create(WebView webView){
        return new SysWebViewWrapper(webView);
    }

    @Override
    public <T extends View> T getView() {
        // Unchecked cast. Because of erasure, a T that SysWebViewImpl does not extend fails with
        // ClassCastException at the caller's assignment, not here.
        return (T)sysWebView;
    }

    /** WebView ##################################################################################################*/
    @Override
    public void setHorizontalScrollbarOverlay(boolean overlay) {
        sysWebView.setHorizontalScrollbarOverlay(overlay);
    }

    @Override
    public void setVerticalScrollbarOverlay(boolean overlay) {
        sysWebView.setVerticalScrollbarOverlay(overlay);
    }

    @Override
    public boolean overlayHorizontalScrollbar() {
        return sysWebView.overlayHorizontalScrollbar();
    }

    @Override
    public boolean overlayVerticalScrollbar() {
        return sysWebView.overlayVerticalScrollbar();
    }

    @Override
    public void setTouchEventDelegate(TouchEventDelegate delegate) {
        touchEventDelegate = delegate;
        // The delegate is stored in the field for the routing methods below and is also given to
        // sysWebView. Passing null clears both places.
        sysWebView.setTouchEventDelegate(delegate);
    }

    @Override
    public SslCertificate getCertificate() {
        return sysWebView.getCertificate();
    }

    @Override
    public void setCertificate(SslCertificate certificate) {
        // Forwards unchanged. getCertificate then reports whatever the platform view holds.
        sysWebView.setCertificate(certificate);

    }

    @Override
    public void savePassword(String host, String username, String password) {
        sysWebView.savePassword(host,username,password);
    }

    @Override
    public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
        sysWebView.setHttpAuthUsernamePassword(host,realm,username,password);
    }

    @Override
    public String[] getHttpAuthUsernamePassword(String host, String realm) {
        return sysWebView.getHttpAuthUsernamePassword(host,realm);
    }

    @Override
    public void destroy() {
        // Only the platform view is destroyed. The stored clients, delegate and listener fields
        // keep their references after this call.
        sysWebView.destroy();
    }

    @Override
    public void setNetworkAvailable(boolean networkUp) {
        sysWebView.setNetworkAvailable(networkUp);
    }

    @Override
    public WebBackForwardList saveState(Bundle outState) {
        // The platform WebBackForwardList is returned as is; no garnolix wrapper type is used for
        // history here or in restoreState and copyBackForwardList.
        return sysWebView.saveState(outState);
    }

    @Override
    public WebBackForwardList restoreState(Bundle inState) {
        return sysWebView.restoreState(inState);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // The load methods here and below forward URL, headers, post body and data unchanged. This
        // class does no checking or rewriting of what is loaded.
        sysWebView.loadUrl(url,additionalHttpHeaders);
    }

    @Override
    public void loadUrl(String url) {
        sysWebView.loadUrl(url);
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        sysWebView.postUrl(url,postData);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        sysWebView.loadData(data,mimeType,encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        sysWebView.loadDataWithBaseURL(baseUrl,data,mimeType,encoding,historyUrl);
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        // evaluateJavascript needs API 19. Below that the script is not run and resultCallback is
        // never invoked, so a caller waiting on the callback gets no answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            sysWebView.evaluateJavascript(script,resultCallback);
        } else {
            MLog.w("Meco.SysWebViewWrapper","evaluateJavascript: do not support under KITKAT");
        }
    }

    @Override
    public WebMessagePort[] createWebMessageChannel() {
        // The system kernel path has no message channels. It returns an empty array rather than
        // null, so a caller that loops over the ports simply does nothing.
        MLog.w("Meco.SysWebViewWrapper","createWebMessageChannel: do not support system kernel");
        return new WebMessagePort[0];
    }

    @Override
    public void postWebMessage(WebMessage message, Uri targetOrigin) {
        // The message and target origin are dropped after the warning; nothing reaches the page.
        MLog.w("Meco.SysWebViewWrapper","postWebMessage: do not support system kernel");

    }

    @Override
    public void saveWebArchive(String filename) {
        // Both saveWebArchive overloads forward unchanged; the callback variant reports through
        // the platform's ValueCallback.
        sysWebView.saveWebArchive(filename);
    }

    @Override
    public void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
        sysWebView.saveWebArchive(basename,autoname,callback);
    }

    @Override
    public void stopLoading() {
        sysWebView.stopLoading();
    }

    @Override
    public void reload() {
        sysWebView.reload();
    }

    @Override
    public boolean canGoBack() {
        return sysWebView.canGoBack();
    }

    @Override
    public void goBack() {
        sysWebView.goBack();
    }

    @Override
    public boolean canGoForward() {
        return sysWebView.canGoForward();
    }

    @Override
    public void goForward() {
        sysWebView.goForward();
    }

    @Override
    public boolean canGoBackOrForward(int steps) {
        // canGoBackOrForward and goBackOrForward take a signed step count, negative for back, and
        // pass it straight to the platform history.
        return sysWebView.canGoBackOrForward(steps);
    }

    @Override
    public void goBackOrForward(int steps) {
        sysWebView.goBackOrForward(steps);
    }

    @Override
    public boolean isPrivateBrowsingEnabled() {
        return sysWebView.isPrivateBrowsingEnabled();
    }

    @Override
    public boolean pageUp(boolean top) {
        return sysWebView.pageUp(top);
    }

    @Override
    public boolean pageDown(boolean bottom) {
        return sysWebView.pageDown(bottom);
    }

    @Override
    public void postVisualStateCallback(long requestId, final WebView.VisualStateCallback visualStateCallback) {
        // Needs API 23. The platform callback is wrapped so visualStateCallback gets the same
        // requestId. Because the null check runs at completion time, a null callback is accepted
        // and the request is still posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            sysWebView.postVisualStateCallback(requestId, new android.webkit.WebView.VisualStateCallback(){
                @Override
                public void onComplete(long requestId) {
                    if (visualStateCallback != null){
                        visualStateCallback.onComplete(requestId);
                    }
                }
            });
        } else {
            // Below API 23 no request is posted and the callback is never called.
            MLog.w("Meco.SysWebViewWrapper","postVisualStateCallback: do not support under M");
        }
    }

    @Override
    public void clearView() {
        sysWebView.clearView();
    }

    @Override
    public Picture capturePicture() {
        return sysWebView.capturePicture();
    }

    @Override
    public Picture captureViewportPicture() {
        // Reuses capturePicture, so viewport and full captures give the same result on this path.
        return capturePicture();
    }

    @Override
    public void captureWholePicture(WebView.CapturePictureCallback callback) {
        if (callback != null){
            // The system kernel path has no whole-page capture. The callback is told
            // synchronously, with null as the picture, before this method returns. A null callback
            // is ignored.
            callback.endCapture(null);
        }
    }

    @Override
    public PrintDocumentAdapter createPrintDocumentAdapter() {
        // The unnamed adapter needs API 19. On older devices control falls through to the null
        // return below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return sysWebView.createPrintDocumentAdapter();
        } else {
            MLog.w("Meco.SysWebViewWrapper","createPrintDocumentAdapter: do not support under KITKAT");
        }
        return null;
    }

    @Override
    public PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        // The named variant is gated at API 21, a higher level than the unnamed variant above, so
        // between 19 and 20 only the unnamed one returns an adapter.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            return sysWebView.createPrintDocumentAdapter(documentName);
        } else {
            MLog.w("Meco.SysWebViewWrapper","createPrintDocumentAdapter: do not support under LOLLIPOP");
        }
        return null;
    }

    @Override
    public float getScale() {
        return sysWebView.getScale();
    }

    @Override
    public void setInitialScale(int scaleInPercent) {
        // The percentage is passed unchanged; this class does not range-check or convert it.
        sysWebView.setInitialScale(scaleInPercent);
    }

    @Override
    public void invokeZoomPicker() {
        sysWebView.invokeZoomPicker();
    }

    /**
     * Copies type and extra into a new garnolix result. Later changes to the platform result are not
     * reflected in it.
     */
    @Override
    public WebView.HitTestResult getHitTestResult() {
        android.webkit.WebView.HitTestResult  hitTestResult = sysWebView.getHitTestResult();
        WebView.HitTestResult wrapperResult = new WebView.HitTestResult();
        wrapperResult.setExtra(hitTestResult.getExtra());
        wrapperResult.setType(hitTestResult.getType());
        return wrapperResult;
    }

    @Override
    public void requestFocusNodeHref(Message hrefMsg) {
        // Both request methods forward the caller's Message, and the platform replies through that
        // Message.
        sysWebView.requestFocusNodeHref(hrefMsg);
    }

    @Override
    public void requestImageRef(Message msg) {
        sysWebView.requestImageRef(msg);
    }

    @Override
    public String getUrl() {
        return sysWebView.getUrl();
    }

    @Override
    public String getOriginalUrl() {
        return sysWebView.getOriginalUrl();
    }

    @Override
    public String getTitle() {
        return sysWebView.getTitle();
    }

    @Override
    public Bitmap getFavicon() {
        return sysWebView.getFavicon();
    }

    @Override
    public int getProgress() {
        return sysWebView.getProgress();
    }

    @Override
    public int getContentHeight() {
        // Reads the platform content height directly, unlike getContentWidth below, which has to
        // go through reflection.
        return sysWebView.getContentHeight();
    }

    @Override
    public int getContentWidth() {
        // The width is fetched by looking up getContentWidth by name on android.webkit.WebView and
        // invoking it through ReflectUtil on sysWebView. Every exception, including
        // ClassNotFoundException from the lookup, is logged and gives 0, so 0 means either an
        // empty width or that the value could not be read.
        try {
            Class webviewCls = Class.forName("android.webkit.WebView");
            Object result = ReflectUtil.invokeMethod(sysWebView, webviewCls, "getContentWidth", null, null);
            // Any result that is not an Integer, null included, also falls through to 0. For
            // example, a boxed 980 is unboxed and returned as 980.
            if (result instanceof Integer) {
                return (int) result;
            }
        } catch (Exception vve){
            MLog.e("Meco.SysWebViewWrapper","getContentWidth", vve);
        }
        return 0;
    }

    @Override
    public void pauseTimers() {
        sysWebView.pauseTimers();
    }

    @Override
    public void resumeTimers() {
        sysWebView.resumeTimers();
    }

    @Override
    public void onPause() {
        sysWebView.onPause();
    }

    @Override
    public void onResume() {
        sysWebView.onResume();
    }

    @Override
    public void freeMemory() {
        // freeMemory, the clear calls and the timer calls below forward unchanged; pauseTimers and
        // resumeTimers are not tied to this wrapper's onPause and onResume.
        sysWebView.freeMemory();
    }

    @Override
    public void clearCache(boolean includeDiskFiles) {
        sysWebView.clearCache(includeDiskFiles);
    }

    @Override
    public void clearFormData() {
        sysWebView.clearFormData();
    }

    @Override
    public void clearHistory() {
        sysWebView.clearHistory();
    }

    @Override
    public void clearSslPreferences() {
        sysWebView.clearSslPreferences();
    }

    @Override
    public WebBackForwardList copyBackForwardList() {
        return sysWebView.copyBackForwardList();
    }

    @Override
    public void setFindListener(final WebView.FindListener findListener) {
        // Needs API 16. Below that no adapter is installed, so any listener set earlier stays
        // active. Unlike setPictureListener, a null findListener still installs an adapter, and
        // that adapter drops every result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            android.webkit.WebView.FindListener find = new android.webkit.WebView.FindListener(){

                @Override
                public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                    if (findListener != null){
                        findListener.onFindResultReceived(activeMatchOrdinal,numberOfMatches,isDoneCounting);
                    }
                }
            };
            sysWebView.setFindListener(find);
        } else {
            MLog.w("Meco.SysWebViewWrapper","setFindListener: do not support under JELLY_BEAN");
        }
    }

    @Override
    public void findNext(boolean forward) {
        sysWebView.findNext(forward);
    }

    @Override
    public int findAll(String find) {
        // findAll is synchronous and returns the platform's match count. findAllAsync instead
        // reports through the listener set by setFindListener.
        return sysWebView.findAll(find);
    }

    @Override
    public void findAllAsync(String find) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Below API 16 no search starts and no find results are reported.
            sysWebView.findAllAsync(find);
        } else {
            MLog.w("Meco.SysWebViewWrapper","findAllAsync: do not support under JELLY_BEAN");
        }
    }

    @Override
    public boolean showFindDialog(String text, boolean showIme) {
        // Returns the platform's answer directly; true means the find UI was shown.
        return sysWebView.showFindDialog(text,showIme);
    }

    @Override
    public void clearMatches() {
        sysWebView.clearMatches();
    }

    @Override
    public void documentHasImages(Message response) {
        // The response Message is forwarded, and the platform answers through it.
        sysWebView.documentHasImages(response);
    }

    /**
     * Each call builds a fresh adapter and installs it on sysWebView, replacing any earlier one.
     * Every callback drops the platform view argument and passes webView instead, so clients only
     * ever see the garnolix view.
     */
    @Override
    public void setWebViewClient(final WebViewClient client) {
        webViewClient = client;
        android.webkit.WebViewClient  baseWebViewClient = new android.webkit.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                // Both shouldOverrideUrlLoading overloads are forwarded, so the client sees
                // whichever one the platform calls, and the boolean goes back unchanged.
                return client.shouldOverrideUrlLoading(webView,url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
                return client.shouldOverrideUrlLoading(webView,request);
            }

            @Override
            public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                client.onPageStarted(webView,url,favicon);
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                client.onPageFinished(webView,url);
            }

            @Override
            public void onLoadResource(android.webkit.WebView view, String url) {
                client.onLoadResource(webView,url);
            }

            @Override
            public void onPageCommitVisible(android.webkit.WebView view, String url) {
                client.onPageCommitVisible(webView,url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
                // The client's WebResourceResponse goes back as is. Null from the client lets the
                // platform load the resource normally.
                return client.shouldInterceptRequest(webView,url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
                return client.shouldInterceptRequest(webView,request);
            }

            @Override
            public void onTooManyRedirects(android.webkit.WebView view, Message cancelMsg, Message continueMsg) {
                client.onTooManyRedirects(webView,cancelMsg,continueMsg);
            }

            @Override
            public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
                client.onReceivedError(webView,errorCode,description,failingUrl);
            }

            @Override
            public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
                // Only the error is converted, through wrapResourceError. The request stays the
                // platform WebResourceRequest.
                client.onReceivedError(webView,request,wrapResourceError(error));

            }

            @Override
            public void onReceivedHttpError(android.webkit.WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // The HTTP error response is passed through as the platform WebResourceResponse;
                // no conversion is needed.
                client.onReceivedHttpError(webView,request,errorResponse);
            }

            @Override
            public void onFormResubmission(android.webkit.WebView view, Message dontResend, Message resend) {
                client.onFormResubmission(webView,dontResend,resend);
            }

            @Override
            public void doUpdateVisitedHistory(android.webkit.WebView view, String url, boolean isReload) {
                client.doUpdateVisitedHistory(webView,url,isReload);
            }

            @Override
            public void onReceivedSslError(android.webkit.WebView view, final SslErrorHandler handler, SslError error) {
                // The platform handler is wrapped so the client works with the garnolix type.
                // proceed, cancel and the Handler methods all forward to the same platform
                // handler, so the client's choice takes effect directly.
                client.onReceivedSslError(webView, new garnolix.webkit.SslErrorHandler() {
                    @Override
                    public void proceed() {
                        handler.proceed();
                    }

                    @Override
                    public void cancel() {
                        handler.cancel();
                    }

                    @Override
                    public void handleMessage(Message msg) {
                        handler.handleMessage(msg);
                    }

                    @Override
                    public void dispatchMessage(Message msg) {
                        handler.dispatchMessage(msg);
                    }

                    @Override
                    public String getMessageName(Message message) {
                        return handler.getMessageName(message);
                    }

                    @Override
                    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                        return handler.sendMessageAtTime(msg,uptimeMillis);
                    }

                    @Override
                    public String toString() {
                        return handler.toString();
                    }
                },error);
            }

            @Override
            public void onReceivedClientCertRequest(android.webkit.WebView view, ClientCertRequest request) {
                // ClientCertRequest is passed raw, so the client answers the platform object
                // directly.
                client.onReceivedClientCertRequest(webView,request);
            }

            @Override
            public void onReceivedHttpAuthRequest(android.webkit.WebView view, final HttpAuthHandler handler, String host, String realm) {
                // The HTTP auth handler is wrapped like the SSL handler. proceed passes the
                // username and password through unchanged, and the client's choice reaches the
                // platform handler directly.
                client.onReceivedHttpAuthRequest(webView, new garnolix.webkit.HttpAuthHandler() {
                    @Override
                    public boolean useHttpAuthUsernamePassword() {
                        return handler.useHttpAuthUsernamePassword();
                    }

                    @Override
                    public void cancel() {
                        handler.cancel();
                    }

                    @Override
                    public void proceed(String username, String password) {
                        handler.proceed(username,password);
                    }

                    @Override
                    public void handleMessage(Message msg) {
                        handler.handleMessage(msg);
                    }

                    @Override
                    public void dispatchMessage(Message msg) {
                        handler.dispatchMessage(msg);
                    }

                    @Override
                    public String getMessageName(Message message) {
                        return handler.getMessageName(message);
                    }

                    @Override
                    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                        return handler.sendMessageAtTime(msg,uptimeMillis);
                    }

                    @Override
                    public String toString() {
                        return handler.toString();
                    }
                },host,realm);
            }

            @Override
            public boolean shouldOverrideKeyEvent(android.webkit.WebView view, KeyEvent event) {
                // The client's boolean goes back unchanged. True keeps the key from the page.
                return client.shouldOverrideKeyEvent(webView,event);
            }

            @Override
            public void onUnhandledKeyEvent(android.webkit.WebView view, KeyEvent event) {
                client.onUnhandledKeyEvent(webView,event);
            }

            @Override
            public void onScaleChanged(android.webkit.WebView view, float oldScale, float newScale) {
                client.onScaleChanged(webView,oldScale,newScale);
            }

            @Override
            public void onReceivedLoginRequest(android.webkit.WebView view, String realm, String account, String args) {
                client.onReceivedLoginRequest(webView,realm,account,args);
            }

            @Override
            public boolean onRenderProcessGone(android.webkit.WebView view, RenderProcessGoneDetail detail) {
                // The client's answer goes back to the platform unchanged, so the client alone
                // decides how a lost renderer is handled.
                return client.onRenderProcessGone(webView,detail);
            }

            @Override
            public void onSafeBrowsingHit(android.webkit.WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
                // Unlike the SSL and auth handlers, SafeBrowsingResponse is passed as the platform
                // type with no wrapper.
                client.onSafeBrowsingHit(webView, request, threatType, callback);
            }
        };
        // Installing replaces the previous adapter on sysWebView, so only the most recent client
        // receives callbacks.
        sysWebView.setWebViewClient(baseWebViewClient);
    }

    @Override
    public WebViewClient getWebViewClient() {
        return webViewClient;
    }

    @Override
    public void setDownloadListener(DownloadListener listener) {
        sysWebView.setDownloadListener(listener);
    }

    /**
     * Creates a new FalsePredicate on every call; no instance is kept here.
     */
    @Override
    public c getMecoSettings() {
        return new FalsePredicate();
    }

    @Override
    public void setWebChromeClient( final WebChromeClient client) {
        webChromeClient = client;
        // Built the same way as the WebViewClient adapter. Each call makes a new adapter, captures
        // client, and replaces the previous one when installed at the end of the method.
        android.webkit.WebChromeClient baseWebChromeClient = new android.webkit.WebChromeClient() {
            @Override
            public void onProgressChanged(android.webkit.WebView view, int newProgress) {
                client.onProgressChanged(webView,newProgress);
            }

            @Override
            public void onReceivedTitle(android.webkit.WebView view, String title) {
                client.onReceivedTitle(webView,title);
            }

            @Override
            public void onReceivedIcon(android.webkit.WebView view, Bitmap icon) {
                client.onReceivedIcon(webView,icon);
            }

            @Override
            public void onReceivedTouchIconUrl(android.webkit.WebView view, String url, boolean precomposed) {
                client.onReceivedTouchIconUrl(webView,url, precomposed);
            }

            @Override
            public void onShowCustomView(View view,  final CustomViewCallback callback) {
                // The custom view is passed unchanged because it is the full-screen content, not
                // the web view. Only the hide callback is wrapped, and it forwards to the platform
                // callback.
                client.onShowCustomView(view, new WebChromeClient.CustomViewCallback() {
                    @Override
                    public void onCustomViewHidden() {
                        callback.onCustomViewHidden();
                    }
                });
            }

            @Override
            public void onShowCustomView(View view, int requestedOrientation, final CustomViewCallback callback) {
                // Same as the two-argument form, with requestedOrientation passed through
                // unchanged.
                client.onShowCustomView(view, requestedOrientation, new WebChromeClient.CustomViewCallback() {
                    @Override
                    public void onCustomViewHidden() {
                        callback.onCustomViewHidden();
                    }
                });
            }

            @Override
            public void onHideCustomView() {
                client.onHideCustomView();
            }

            @Override
            public boolean onCreateWindow(android.webkit.WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // resultMsg is forwarded untouched. The client is responsible for sending it back
                // through the platform.
                return client.onCreateWindow(webView,isDialog,isUserGesture,resultMsg);
            }

            @Override
            public void onRequestFocus(android.webkit.WebView view) {
                client.onRequestFocus(webView);
            }

            @Override
            public void onCloseWindow(android.webkit.WebView window) {
                // The platform window argument is replaced by webView, like the view argument in
                // the other callbacks.
                client.onCloseWindow(webView);
            }

            @Override
            public boolean onJsAlert(android.webkit.WebView view, String url, String message, JsResult result) {
                // Each JS dialog callback builds a fresh adapter through wrapJsResult, and the
                // client's boolean goes back to the platform unchanged.
                return client.onJsAlert(webView,url,message,wrapJsResult(result));
            }

            @Override
            public boolean onJsConfirm(android.webkit.WebView view, String url, String message, JsResult result) {
                return client.onJsConfirm(webView,url,message,wrapJsResult(result));
            }

            @Override
            public boolean onJsPrompt(android.webkit.WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // Prompts use wrapJsPromptResult, so the client can answer with a string through
                // confirm(value).
                return client.onJsPrompt(webView,url,message,defaultValue,wrapJsPromptResult(result));
            }

            @Override
            public boolean onJsBeforeUnload(android.webkit.WebView view, String url, String message, JsResult result) {
                return client.onJsBeforeUnload(webView,url,message,wrapJsResult(result));
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // The quota and storage callbacks involve no view. Their QuotaUpdater stays the
                // platform type, so the client replies through it directly.
                client.onExceededDatabaseQuota(url,databaseIdentifier,quota,estimatedDatabaseSize,totalQuota,quotaUpdater);
            }

            @Override
            public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
                client.onReachedMaxAppCacheSize(requiredStorage,quota,quotaUpdater);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // The geolocation and permission objects are passed as platform types; the client
                // grants or denies through them.
                client.onGeolocationPermissionsShowPrompt(origin,callback);
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                client.onGeolocationPermissionsHidePrompt();
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                client.onPermissionRequest(request);
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                client.onPermissionRequestCanceled(request);
            }

            @Override
            public boolean onJsTimeout() {
                return client.onJsTimeout();
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                client.onConsoleMessage(message,lineNumber,sourceID);
            }

            // Both console overloads forward; only this one returns a value, and that value goes
            // back to the platform.
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return client.onConsoleMessage(consoleMessage);
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                return client.getDefaultVideoPoster();
            }

            @Override
            public View getVideoLoadingProgressView() {
                return client.getVideoLoadingProgressView();
            }

            @Override
            public void getVisitedHistory(ValueCallback<String[]> callback) {
                client.getVisitedHistory(callback);
            }


            @Override
            public boolean onShowFileChooser(android.webkit.WebView view, ValueCallback<Uri[]> filePathCallback, final android.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
                // filePathCallback is passed raw so the client can deliver chosen URIs to the
                // platform. The parameters are wrapped, and each getter checks the API level again
                // on every call.
                return client.onShowFileChooser(webView,filePathCallback, new WebChromeClient.FileChooserParams(){

                    @Override
                    public int getMode() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                            return fileChooserParams.getMode();
                        } else {
                            MLog.w("Meco.SysWebViewWrapper","getMode: do not support under LOLLIPOP");
                        }
                        // The fallbacks used below API 21 are mode -1, an empty accept-types
                        // array, capture false, an empty title, an empty filename hint and a null
                        // intent.
                        return -1;
                    }

                    @Override
                    public String[] getAcceptTypes() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                            return fileChooserParams.getAcceptTypes();
                        } else {
                            MLog.w("Meco.SysWebViewWrapper","getAcceptTypes: do not support under LOLLIPOP");
                        }
                        return new String[0];
                    }

                    @Override
                    public boolean isCaptureEnabled() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                            return fileChooserParams.isCaptureEnabled();
                        } else {
                            MLog.w("Meco.SysWebViewWrapper","isCaptureEnabled: do not support under LOLLIPOP");
                        }
                        return false;
                    }

                    @Override
                    public CharSequence getTitle() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                            return fileChooserParams.getTitle();
                        } else {
                            MLog.w("Meco.SysWebViewWrapper","getTitle: do not support under LOLLIPOP");
                        }
                        return "";
                    }

                    @Override
                    public String getFilenameHint() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                            return fileChooserParams.getFilenameHint();
                        } else {
                            MLog.w("Meco.SysWebViewWrapper","getFilenameHint: do not support under LOLLIPOP");
                        }
                        return "";
                    }

                    @Override
                    public Intent createIntent() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                            return fileChooserParams.createIntent();
                        } else {
                            MLog.w("Meco.SysWebViewWrapper","createIntent: do not support under LOLLIPOP");
                        }
                        return null;
                    }
                });
            }
        };
        sysWebView.setWebChromeClient(baseWebChromeClient);
    }

    @Override
    public WebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    /**
     * A null listener clears the platform one. The platform view argument is replaced by webView.
     */
    @Override
    public void setPictureListener( final WebView.PictureListener listener) {
        // The adapter is always built but only installed when listener is non-null, so its
        // listener.onNewPicture call never runs with a null listener.
        android.webkit.WebView.PictureListener pictureListener = new android.webkit.WebView.PictureListener() {
            @Override
            public void onNewPicture(android.webkit.WebView view, Picture picture) {
                listener.onNewPicture(webView,picture);
            }
        };
        sysWebView.setPictureListener(listener != null ? pictureListener : null);
    }

    @Override
    public void addJavascriptInterface(Object object, String name) {
        sysWebView.addJavascriptInterface(object,name);
    }

    @Override
    public void removeJavascriptInterface(String interfaceName) {
        sysWebView.removeJavascriptInterface(interfaceName);
    }

    @Override
    public  WebSettings getSettings() {
        // Every call returns a new anonymous object over the same platform settings. Two results
        // compare unequal but share all state, so a change made through one shows through the
        // other.
        final android.webkit.WebSettings baseSettings = sysWebView.getSettings();
        return new WebSettings() {
            @Override
            public void setSupportZoom(boolean support) {
                baseSettings.setSupportZoom(support);
            }

            @Override
            public boolean supportZoom() {
                return baseSettings.supportZoom();
            }

            @Override
            public void setMediaPlaybackRequiresUserGesture(boolean require) {
                // The gesture setting is gated at API 17. Below that the setter is a no-op with a
                // warning and the getter returns false.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                    baseSettings.setMediaPlaybackRequiresUserGesture(require);
                } else {
                    MLog.w("Meco.SysWebViewWrapper","setMediaPlaybackRequiresUserGesture: do not support under JELLY_BEAN_MR1");
                }
            }

            @Override
            public boolean getMediaPlaybackRequiresUserGesture() {
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                    return baseSettings.getMediaPlaybackRequiresUserGesture();
                } else {
                    MLog.w("Meco.SysWebViewWrapper","getMediaPlaybackRequiresUserGesture: do not support under JELLY_BEAN_MR1");
                }
                return false;
            }

            @Override
            public void setBuiltInZoomControls(boolean enabled) {
                baseSettings.setBuiltInZoomControls(enabled);
            }

            @Override
            public boolean getBuiltInZoomControls() {
                return baseSettings.getBuiltInZoomControls();
            }

            @Override
            public void setDisplayZoomControls(boolean enabled) {
                baseSettings.setDisplayZoomControls(enabled);
            }

            @Override
            public boolean getDisplayZoomControls() {
                return baseSettings.getDisplayZoomControls();
            }

            @Override
            public void setAllowFileAccess(boolean allow) {
                baseSettings.setAllowFileAccess(allow);
            }

            @Override
            public boolean getAllowFileAccess() {
                return baseSettings.getAllowFileAccess();
            }

            @Override
            public void setAllowContentAccess(boolean allow) {
                baseSettings.setAllowContentAccess(allow);
            }

            @Override
            public boolean getAllowContentAccess() {
                return baseSettings.getAllowContentAccess();
            }

            @Override
            public void setLoadWithOverviewMode(boolean overview) {
                baseSettings.setLoadWithOverviewMode(overview);
            }

            @Override
            public boolean getLoadWithOverviewMode() {
                return baseSettings.getLoadWithOverviewMode();
            }

            @Override
            public void setEnableSmoothTransition(boolean enable) {
                baseSettings.setEnableSmoothTransition(enable);
            }

            @Override
            public boolean enableSmoothTransition() {
                return baseSettings.enableSmoothTransition();
            }

            @Override
            public void setSaveFormData(boolean save) {
                baseSettings.setSaveFormData(save);
            }

            @Override
            public boolean getSaveFormData() {
                return baseSettings.getSaveFormData();
            }

            @Override
            public void setSavePassword(boolean save) {
                baseSettings.setSavePassword(save);
            }

            @Override
            public boolean getSavePassword() {
                return baseSettings.getSavePassword();
            }

            @Override
            public void setTextZoom(int textZoom) {
                // The text zoom percentage goes through unchanged; no clamping happens here.
                baseSettings.setTextZoom(textZoom);
            }

            @Override
            public int getTextZoom() {
                return baseSettings.getTextZoom();
            }

            @Override
            public void setDefaultZoom(ZoomDensity zoom) {
                // Maps by ordinal, so garnolix ZoomDensity and the platform ZoomDensity must declare
                // their constants in the same order. For example, ordinal 1 here selects
                // values()[1] there. An ordinal past the platform's last constant throws
                // ArrayIndexOutOfBoundsException.
                baseSettings.setDefaultZoom(android.webkit.WebSettings.ZoomDensity.values()[zoom.ordinal()]);
            }

            @Override
            public ZoomDensity getDefaultZoom() {
                // Reverse mapping by ordinal, with the same rule: both enums keep the same order,
                // and a platform constant beyond the garnolix range throws.
                return ZoomDensity.values()[baseSettings.getDefaultZoom().ordinal()];
            }

            @Override
            public void setLightTouchEnabled(boolean enabled) {
                baseSettings.setLightTouchEnabled(enabled);
            }

            @Override
            public boolean getLightTouchEnabled() {
                return baseSettings.getLightTouchEnabled();
            }

            @Override
            public void setUseWideViewPort(boolean use) {
                baseSettings.setUseWideViewPort(use);
            }

            @Override
            public boolean getUseWideViewPort() {
                return baseSettings.getUseWideViewPort();
            }

            @Override
            public void setSupportMultipleWindows(boolean support) {
                baseSettings.setSupportMultipleWindows(support);
            }

            @Override
            public boolean supportMultipleWindows() {
                return baseSettings.supportMultipleWindows();
            }

            @Override
            public void setLayoutAlgorithm(LayoutAlgorithm l) {
                // Uses the same ordinal mapping as ZoomDensity, so both LayoutAlgorithm enums must
                // declare their constants in the same order.
                baseSettings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.values()[l.ordinal()]);
            }

            @Override
            public LayoutAlgorithm getLayoutAlgorithm() {
                // Reverse ordinal mapping. A platform constant beyond the garnolix range throws
                // ArrayIndexOutOfBoundsException.
                return LayoutAlgorithm.values()[baseSettings.getLayoutAlgorithm().ordinal()];
            }

            @Override
            public void setStandardFontFamily(String font) {
                baseSettings.setStandardFontFamily(font);
            }

            @Override
            public String getStandardFontFamily() {
                return baseSettings.getStandardFontFamily();
            }

            @Override
            public void setFixedFontFamily(String font) {
                baseSettings.setFixedFontFamily(font);
            }

            @Override
            public String getFixedFontFamily() {
                return baseSettings.getFixedFontFamily();
            }

            @Override
            public void setSansSerifFontFamily(String font) {
                baseSettings.setSansSerifFontFamily(font);
            }

            @Override
            public String getSansSerifFontFamily() {
                return baseSettings.getSansSerifFontFamily();
            }

            @Override
            public void setSerifFontFamily(String font) {
                baseSettings.setSerifFontFamily(font);
            }

            @Override
            public String getSerifFontFamily() {
                return baseSettings.getSerifFontFamily();
            }

            @Override
            public void setCursiveFontFamily(String font) {
                baseSettings.setCursiveFontFamily(font);
            }

            @Override
            public String getCursiveFontFamily() {
                return baseSettings.getCursiveFontFamily();
            }

            @Override
            public void setFantasyFontFamily(String font) {
                baseSettings.setFantasyFontFamily(font);
            }

            @Override
            public String getFantasyFontFamily() {
                return baseSettings.getFantasyFontFamily();
            }

            @Override
            public void setMinimumFontSize(int size) {
                baseSettings.setMinimumFontSize(size);
            }

            @Override
            public int getMinimumFontSize() {
                return baseSettings.getMinimumFontSize();
            }

            @Override
            public void setMinimumLogicalFontSize(int size) {
                baseSettings.setMinimumLogicalFontSize(size);
            }

            @Override
            public int getMinimumLogicalFontSize() {
                return baseSettings.getMinimumLogicalFontSize();
            }

            @Override
            public void setDefaultFontSize(int size) {
                baseSettings.setDefaultFontSize(size);
            }

            @Override
            public int getDefaultFontSize() {
                return baseSettings.getDefaultFontSize();
            }

            @Override
            public void setDefaultFixedFontSize(int size) {
                baseSettings.setDefaultFixedFontSize(size);
            }

            @Override
            public int getDefaultFixedFontSize() {
                return baseSettings.getDefaultFixedFontSize();
            }

            @Override
            public void setLoadsImagesAutomatically(boolean flag) {
                baseSettings.setLoadsImagesAutomatically(flag);
            }

            @Override
            public boolean getLoadsImagesAutomatically() {
                return baseSettings.getLoadsImagesAutomatically();
            }

            @Override
            public void setBlockNetworkImage(boolean flag) {
                baseSettings.setBlockNetworkImage(flag);
            }

            @Override
            public boolean getBlockNetworkImage() {
                return baseSettings.getBlockNetworkImage();
            }

            @Override
            public void setBlockNetworkLoads(boolean flag) {
                baseSettings.setBlockNetworkLoads(flag);
            }

            @Override
            public boolean getBlockNetworkLoads() {
                return baseSettings.getBlockNetworkLoads();
            }

            @Override
            public void setJavaScriptEnabled(boolean flag) {
                baseSettings.setJavaScriptEnabled(flag);
            }

            @Override
            public void setAllowUniversalAccessFromFileURLs(boolean flag) {
                // Needs API 16. On older devices the flag is not applied and the matching getter
                // further down returns false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    baseSettings.setAllowUniversalAccessFromFileURLs(flag);
                } else {
                    MLog.w("Meco.SysWebViewWrapper","setAllowUniversalAccessFromFileURLs: do not support under JELLY_BEAN");
                }
            }

            @Override
            public void setAllowFileAccessFromFileURLs(boolean flag) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    baseSettings.setAllowFileAccessFromFileURLs(flag);
                } else {
                    MLog.w("Meco.SysWebViewWrapper","setAllowFileAccessFromFileURLs: do not support under JELLY_BEAN");
                }
            }

            @Override
            public void setPluginState(PluginState state) {
                // Ordinal mapping again: both PluginState enums must list their constants in the
                // same order.
                baseSettings.setPluginState(android.webkit.WebSettings.PluginState.values()[state.ordinal()]);
            }

            @Override
            public void setDatabasePath(String databasePath) {
                baseSettings.setDatabasePath(databasePath);
            }

            @Override
            public void setGeolocationDatabasePath(String databasePath) {
                baseSettings.setGeolocationDatabasePath(databasePath);
            }

            @Override
            public void setAppCacheEnabled(boolean flag) {
                // At API 33 and above, this setter and the other two app cache setters return
                // before calling the platform, and unlike the other version checks they log no
                // warning.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    return;
                }
                baseSettings.setAppCacheEnabled(flag);
            }

            @Override
            public void setAppCachePath(String appCachePath) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    return;
                }
                baseSettings.setAppCachePath(appCachePath);
            }

            @Override
            public void setAppCacheMaxSize(long appCacheMaxSize) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    return;
                }
                baseSettings.setAppCacheMaxSize(appCacheMaxSize);
            }

            @Override
            public void setDatabaseEnabled(boolean flag) {
                baseSettings.setDatabaseEnabled(flag);
            }

            @Override
            public void setDomStorageEnabled(boolean flag) {
                baseSettings.setDomStorageEnabled(flag);
            }

            @Override
            public boolean getDomStorageEnabled() {
                return baseSettings.getDomStorageEnabled();
            }

            @Override
            public String getDatabasePath() {
                return baseSettings.getDatabasePath();
            }

            @Override
            public boolean getDatabaseEnabled() {
                return baseSettings.getDatabaseEnabled();
            }

            @Override
            public void setGeolocationEnabled(boolean flag) {
                baseSettings.setGeolocationEnabled(flag);
            }

            @Override
            public boolean getJavaScriptEnabled() {
                return baseSettings.getJavaScriptEnabled();
            }

            @Override
            public boolean getAllowUniversalAccessFromFileURLs() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    return baseSettings.getAllowUniversalAccessFromFileURLs();
                } else {
                    MLog.w("Meco.SysWebViewWrapper","getAllowUniversalAccessFromFileURLs: do not support under JELLY_BEAN");
                }
                return false;
            }

            @Override
            public boolean getAllowFileAccessFromFileURLs() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    return baseSettings.getAllowFileAccessFromFileURLs();
                } else {
                    MLog.w("Meco.SysWebViewWrapper","getAllowFileAccessFromFileURLs: do not support under JELLY_BEAN");
                }
                return false;
            }

            @Override
            public PluginState getPluginState() {
                // Reverse PluginState mapping with the same ordinal rule.
                return PluginState.values()[baseSettings.getPluginState().ordinal()];
            }

            @Override
            public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) {
                baseSettings.setJavaScriptCanOpenWindowsAutomatically(flag);
            }

            @Override
            public boolean getJavaScriptCanOpenWindowsAutomatically() {
                return baseSettings.getJavaScriptCanOpenWindowsAutomatically();
            }

            @Override
            public void setDefaultTextEncodingName(String encoding) {
                baseSettings.setDefaultTextEncodingName(encoding);
            }

            @Override
            public String getDefaultTextEncodingName() {
                return baseSettings.getDefaultTextEncodingName();
            }

            @Override
            public void setUserAgentString(String ua) {
                baseSettings.setUserAgentString(ua);
            }

            @Override
            public String getUserAgentString() {
                return baseSettings.getUserAgentString();
            }

            @Override
            public void setNeedInitialFocus(boolean flag) {
                baseSettings.setNeedInitialFocus(flag);
            }

            @Override
            public void setRenderPriority(RenderPriority priority) {
                // RenderPriority is mapped by ordinal as well; there is no matching getter in this
                // adapter.
                baseSettings.setRenderPriority(android.webkit.WebSettings.RenderPriority.values()[priority.ordinal()]);
            }

            @Override
            public void setCacheMode(int mode) {
                // The cache mode is a raw platform int constant, passed both ways without
                // translation.
                baseSettings.setCacheMode(mode);
            }

            @Override
            public int getCacheMode() {
                return baseSettings.getCacheMode();
            }

            @Override
            public void setMixedContentMode(int mode) {
                // Needs API 21. Below that the setter only logs, and getMixedContentMode returns
                // 0.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    baseSettings.setMixedContentMode(mode);
                }else {
                    MLog.w("Meco.SysWebViewWrapper","setMixedContentMode: do not support under LOLLIPOP");
                }
            }

            @Override
            public int getMixedContentMode() {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    return baseSettings.getMixedContentMode();
                }else {
                    MLog.w("Meco.SysWebViewWrapper","getMixedContentMode: do not support under LOLLIPOP");
                }
                return 0;
            }

            @Override
            public void setOffscreenPreRaster(boolean enabled) {
                // Needs API 23. Below that the setter only logs, and getOffscreenPreRaster returns
                // false.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    baseSettings.setOffscreenPreRaster(enabled);
                }else {
                    MLog.w("Meco.SysWebViewWrapper","setOffscreenPreRaster: do not support under M");
                }
            }

            @Override
            public boolean getOffscreenPreRaster() {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    return baseSettings.getOffscreenPreRaster();
                }else {
                    MLog.w("Meco.SysWebViewWrapper","getOffscreenPreRaster: do not support under M");
                }
                return false;
            }

            @Override
            public void setSafeBrowsingEnabled(boolean enabled) {
                // Needs API 26. Below that the setter only logs, and getSafeBrowsingEnabled
                // returns false.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    baseSettings.setSafeBrowsingEnabled(enabled);
                }else {
                    MLog.w("Meco.SysWebViewWrapper","setSafeBrowsingEnabled: do not support under O");
                }
            }

            @Override
            public boolean getSafeBrowsingEnabled() {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    return baseSettings.getSafeBrowsingEnabled();
                }else {
                    MLog.w("Meco.SysWebViewWrapper","getSafeBrowsingEnabled: do not support under O");
                }
                return false;
            }

            @Override
            public void setDisabledActionModeMenuItems(int menuItems) {
                // Needs API 24. Below that the setter only logs, and
                // getDisabledActionModeMenuItems returns 0.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    baseSettings.setDisabledActionModeMenuItems(menuItems);
                }else {
                    MLog.w("Meco.SysWebViewWrapper","setDisabledActionModeMenuItems: do not support under N");
                }
            }

            @Override
            public int getDisabledActionModeMenuItems() {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    return baseSettings.getDisabledActionModeMenuItems();
                }else {
                    MLog.w("Meco.SysWebViewWrapper","getDisabledActionModeMenuItems: do not support under N");
                }
                return 0;
            }
        };
    }
    /** End of WebView ##################################################################################################*/


    /** ViewGroup ##################################################################################################*/
    @Override
    public void onChildViewAdded(View parent, View child) {
        // The ViewGroup hierarchy and focus hooks forward to the platform view with the caller's
        // views unchanged.
        sysWebView.onChildViewAdded(parent,child);
    }

    @Override
    public void onChildViewRemoved(View p, View child) {
        sysWebView.onChildViewRemoved(p,child);
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        sysWebView.onGlobalFocusChanged(oldFocus,newFocus);
    }

    /** End of ViewGroup ##################################################################################################*/


    /** AbsoluteLayout ##################################################################################################*/
    @Override
    public void setMapTrackballToArrowKeys(boolean setMap) {
        sysWebView.setMapTrackballToArrowKeys(setMap);
    }

    @Override
    public void flingScroll(int vx, int vy) {
        sysWebView.flingScroll(vx,vy);
    }

    @Override
    public boolean canZoomIn() {
        return sysWebView.canZoomIn();
    }

    @Override
    public boolean canZoomOut() {
        return sysWebView.canZoomOut();
    }

    @Override
    public void zoomBy(float zoomFactor) {
        // zoomBy needs API 21; below that the factor is ignored. zoomIn and zoomOut are available
        // on every level and report through their return value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sysWebView.zoomBy(zoomFactor);
        } else {
            MLog.w("Meco.SysWebViewWrapper","zoomBy: do not support under LOLLIPOP");
        }

    }

    @Override
    public boolean zoomIn() {
        return sysWebView.zoomIn();
    }

    @Override
    public boolean zoomOut() {
        return sysWebView.zoomOut();
    }

    @Override
    public void setRendererPriorityPolicy(int rendererRequestedPriority, boolean waivedWhenNotVisible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Needs API 26. Below that the policy is not applied, getRendererRequestedPriority
            // returns -1 and the waived flag reads false.
            sysWebView.setRendererPriorityPolicy(rendererRequestedPriority,waivedWhenNotVisible);
        } else {
            MLog.w("Meco.SysWebViewWrapper","setRendererPriorityPolicy: do not support under O");
        }
    }

    @Override
    public int getRendererRequestedPriority() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return sysWebView.getRendererRequestedPriority();
        } else {
            MLog.w("Meco.SysWebViewWrapper","getRendererPriorityPolicy: do not support under O");
        }
        return -1;
    }

    @Override
    public boolean getRendererPriorityWaivedWhenNotVisible() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return sysWebView.getRendererPriorityWaivedWhenNotVisible();
        } else {
            MLog.w("Meco.SysWebViewWrapper","getRendererPriorityWaivedWhenNotVisible: do not support under O");
        }
        return false;
    }

    @Override
    public Looper getWebViewLooper() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Needs API 28. Below that callers get null and must not rely on a Looper.
            return sysWebView.getWebViewLooper();
        } else {
            MLog.w("Meco.SysWebViewWrapper","getWebViewLooper: do not support under P");
        }
        return null;
    }


    @Override
    public void computeScroll() {
        // With a delegate set, the platform computeScroll is not called here; the delegate
        // receives sysWebView to act on.
        if (touchEventDelegate != null) {
            touchEventDelegate.computeScroll(sysWebView);
        } else {
            sysWebView.computeScroll();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The delegate's boolean is returned as is. Without a delegate the platform view handles
        // the event.
        if (touchEventDelegate != null) {
            return touchEventDelegate.onTouchEvent(ev,sysWebView);
        }
        return sysWebView.onTouchEvent(ev);
    }

    @Override
    public void setBackgroundColor(int color) {
        sysWebView.setBackgroundColor(color);
    }

    /**
     * Each getter reads the platform error on every call. Below API 23, where those getters are
     * missing, the wrapper returns 0 and an empty description instead.
     */
    private garnolix.webkit.WebResourceError wrapResourceError(final WebResourceError error){
        return new garnolix.webkit.WebResourceError() {
            @Override
            public int getErrorCode() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    return error.getErrorCode();
                }else {
                    MLog.w("Meco.SysWebViewWrapper","getErrorCode: do not support under M");
                    return 0;
                }
            }

            @Override
            public CharSequence getDescription() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    return error.getDescription();
                }else {
                    MLog.w("Meco.SysWebViewWrapper","getDescription: do not support under M");
                    return "";
                }
            }
        };
    }

    /**
     * Adapter that exposes the platform result as the garnolix type. The super constructor receives
     * null. cancel and confirm forward to the platform result, so the page's dialog stays pending
     * until the client calls one of them.
     */
    private garnolix.webkit.JsResult wrapJsResult(final JsResult result) {
        return new garnolix.webkit.JsResult(null) {
            @Override
            public void cancel() {
               // cancel and confirm forward directly, so the client's answer settles the page's
               // dialog.
               result.cancel();
            }

            @Override
            public void confirm() {
                result.confirm();
            }

            @Override
            public boolean getResult() {
                try {
                    // getResult is looked up by name through ReflectUtil and invoked on result.
                    // Each of the three checked reflection exceptions is logged and gives false.
                    return (Boolean) ReflectUtil.invokeMethod(result,JsPromptResult.class,"getResult",null,null);
                } catch (NoSuchMethodException e) {
                    MLog.e("Meco.SysWebViewWrapper","getResult: ",e);
                } catch (InvocationTargetException e) {
                    MLog.e("Meco.SysWebViewWrapper","getResult: ",e);
                } catch (IllegalAccessException e) {
                    MLog.e("Meco.SysWebViewWrapper","getResult: ",e);
                }
                return false;
            }
        };
    }
    private garnolix.webkit.JsPromptResult wrapJsPromptResult(final JsPromptResult result) {
        // Same pattern as wrapJsResult, with a null super argument, plus confirm(value) and
        // getStringResult for prompt answers.
        return new garnolix.webkit.JsPromptResult(null) {
            @Override
            public void cancel() {
                result.cancel();
            }

            @Override
            public void confirm() {
                result.confirm();
            }

            @Override
            public boolean getResult() {
                try {
                    return (Boolean) ReflectUtil.invokeMethod(result,JsPromptResult.class,"getResult",null,null);
                } catch (NoSuchMethodException e) {
                    MLog.e("Meco.SysWebViewWrapper","getResult: ",e);
                } catch (InvocationTargetException e) {
                    MLog.e("Meco.SysWebViewWrapper","getResult: ",e);
                } catch (IllegalAccessException e) {
                    MLog.e("Meco.SysWebViewWrapper","getResult: ",e);
                }
                return false;
            }

            @Override
            public void confirm(String value) {
                // Confirms the prompt with the client's text, which the platform returns to the
                // page.
                result.confirm(value);
            }

            @Override
            public String getStringResult() {
                try {
                    // Read reflectively like getResult. A reflection failure is logged and returns
                    // null, so null means either no answer or an unreadable one.
                    return (String)ReflectUtil.invokeMethod(result,JsPromptResult.class,"getStringResult",null,null);
                } catch (NoSuchMethodException e) {
                    MLog.e("Meco.SysWebViewWrapper","getStringResult: ",e);
                } catch (InvocationTargetException e) {
                    MLog.e("Meco.SysWebViewWrapper","getStringResult: ",e);
                } catch (IllegalAccessException e) {
                    MLog.e("Meco.SysWebViewWrapper","getStringResult: ",e);
                }
                return null;
            }
        };
    }


    @Override
    public int computeHorizontalScrollRange() {
        // The scroll range, offset and extent values below come straight from the platform view,
        // in its pixel units.
        return sysWebView.computeHorizontalScrollRange();
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return sysWebView.computeHorizontalScrollOffset();
    }

    @Override
    public int computeVerticalScrollRange() {
        return sysWebView.computeVerticalScrollRange();
    }

    @Override
    public int computeVerticalScrollOffset() {
        return sysWebView.computeVerticalScrollOffset();
    }

    @Override
    public int computeVerticalScrollExtent() {
        return sysWebView.computeVerticalScrollExtent();
    }

    @Override
    public int computeHorizontalScrollExtent() {
        return sysWebView.computeHorizontalScrollExtent();
    }

    @Override
    public int getWebScrollX() {
        // getWebScrollX and getWebScrollY use the View scroll position of the platform view.
        return sysWebView.getScrollX();
    }

    @Override
    public int getWebScrollY() {
        return sysWebView.getScrollY();
    }

    /**
     * Three routes. If a scroll-change listener is set, it is told first and the platform view
     * then handles the change as well, which hands it to the delegate when one is set. With no
     * listener, a touch delegate replaces the platform handling completely and the method returns
     * early. With neither, only the platform view handles it.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (scrollChangeListener != null){
            scrollChangeListener.onScrollChange(sysWebView,l,t,oldl,oldt);
        } else if (touchEventDelegate != null){
            touchEventDelegate.onScrollChanged(l,t,oldl,oldt,sysWebView);
            // Example with no listener and a delegate set: a scroll from (0,0) to (0,120) calls
            // the delegate with 0,120,0,0 and sysWebView, then returns, so
            // sysWebView.onScrollChanged is skipped.
            return;
        }
        sysWebView.onScrollChanged(l,t,oldl,oldt);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchEventDelegate != null) {
            // dispatchTouchEvent, onInterceptTouchEvent and overScrollBy follow the same rule: a
            // set delegate gets the arguments plus sysWebView, and its result is returned in place
            // of the platform's.
            return touchEventDelegate.dispatchTouchEvent(ev,sysWebView);
        }
        return sysWebView.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchEventDelegate != null) {
            return touchEventDelegate.onInterceptTouchEvent(ev,sysWebView);
        }
        return sysWebView.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (touchEventDelegate != null) {
            return touchEventDelegate.overScrollBy(deltaX,deltaY,scrollX,scrollY,scrollRangeX,scrollRangeY,maxOverScrollX,maxOverScrollY,isTouchEvent,sysWebView);
        }
        return sysWebView.overScrollBy(deltaX,deltaY,scrollX,scrollY,scrollRangeX,scrollRangeY,maxOverScrollX,maxOverScrollY,isTouchEvent);
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if (touchEventDelegate != null) {
            // The platform onOverScrolled runs only when no delegate is set.
            touchEventDelegate.onOverScrolled(scrollX,scrollY,clampedX,clampedY,sysWebView);
            return;
        }
        sysWebView.onOverScrolled(scrollX,scrollY,clampedX,clampedY);
    }

    @Override
    public void super_onScrollChanged(int l, int t, int oldl, int oldt) {
        // The super_ methods never check touchEventDelegate or scrollChangeListener here; they
        // call the super-prefixed methods of sysWebView directly.
        sysWebView.superOnScrollChanged(l,t,oldl,oldt);
    }

    @Override
    public boolean super_onTouchEvent(MotionEvent event) {
        return sysWebView.superOnTouchEvent(event);
    }

    @Override
    public void super_onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        sysWebView.superOnOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public void super_computeScroll() {
        sysWebView.superComputeScroll();
    }

    @Override
    public boolean super_onInterceptTouchEvent(MotionEvent ev) {
        return sysWebView.superOnInterceptTouchEvent(ev);
    }

    @Override
    public boolean super_dispatchTouchEvent(MotionEvent ev) {
        return sysWebView.superDispatchTouchEvent(ev);
    }

    @Override
    public boolean super_overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return sysWebView.superOverScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public void scrollBy(int x, int y) {
        sysWebView.scrollBy(x, y);
    }

    @Override
    public void scrollTo(int x, int y) {
        sysWebView.scrollTo(x, y);
    }

    @Override
    public int getCacheImage(String imageurl, CacheImageCallback callback) {
        // There is no image cache on this path. The callback is invoked synchronously with -1,
        // false, the given URL and null before the method returns the same -1. A null callback
        // throws NullPointerException.
        callback.onResult(-1,false,imageurl,null);
        return -1;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        // The touch and long-click listeners go only to the platform view and are not stored here,
        // so they play no part in the delegate routing.
        sysWebView.setOnTouchListener(l);
    }

    @Override
    public void setOnScrollChangeListener(OnScrollChangeListener l) {
        // The listener is stored for onScrollChanged routing and installed on sysWebView too. Its
        // view argument is sysWebView, not webView.
        scrollChangeListener = l;
        sysWebView.setOnScrollChangeListener(l);
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        sysWebView.setOnLongClickListener(l);
    }


    /** end of AbsoluteLayout ##################################################################################################*/

    @Override
    public com.android.meco.base.WebViewType getWebViewType() {
        // The constant tells callers that this provider is backed by the system kernel.
        return com.android.meco.base.WebViewType.SYSTEM;
    }

    @Override
    public void setForceDark(int forceDarkMode) {
        // Uses the platform settings directly instead of the wrapper from getSettings. Below API
        // 29 the setter does nothing and logs nothing, and getForceDark returns 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sysWebView.getSettings().setForceDark(forceDarkMode);
        }
    }

    @Override
    public int getForceDark() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return sysWebView.getSettings().getForceDark();
        } else {
            return 0;
        }
    }

    @Override
    public WebViewProvider2 asWebViewProvider() {
        // The same instance serves both interfaces, so the two views of it share all fields and
        // the platform view.
        return this;
    }
}
