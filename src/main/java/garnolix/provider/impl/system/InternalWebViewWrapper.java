/*
 * Adapts a core web view, held as impl, to the garnolix WebViewProvider2 and WebViewProvider3
 * interfaces. Most calls from the outer garnolix WebView go straight to impl with the same
 * arguments. Clients and listeners passed in are wrapped in adapters of the core's types; these
 * adapters turn each core callback into garnolix types and replace the core view argument with the
 * outer view. create builds one wrapper per outer view, and the constructor creates impl, gives
 * impl a reference back to this wrapper, and then wraps impl's settings. Web messaging and image
 * download reach the core's provider by reflection, and settings go through a WebSettingsWrapper
 * that is created on first use.
 */
package garnolix.provider.impl.system;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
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
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;

import com.android.base.common.util.ReflectUtils;

import java.util.List;
import java.util.Map;

import meco.logger.MLog;
import meco.logger.MecoShell;
import meco.webkit.HttpAuthHandler;
import meco.webkit.JsPromptResult;
import meco.webkit.JsResult;
import meco.webkit.MecoImageDownloadCallback;
import meco.webkit.SslErrorHandler;
import meco.webkit.WebMessage;
import meco.webkit.WebMessagePort;
import meco.webkit.WebResourceError;
import meco.webkit.WebViewProvider;

import garnolix.predicate.DelegatingPredicate;
import garnolix.stats.MecoCrashStats;
import garnolix.provider.CacheImageCallback;
import garnolix.provider.WebViewProvider2;
import garnolix.provider.WebViewProvider3;
import garnolix.provider.impl.InternalWebViewImpl;
import garnolix.webkit.TouchEventDelegate;
import garnolix.webkit.WebChromeClient;
import garnolix.webkit.WebSettings;
import garnolix.webkit.WebView;
import garnolix.webkit.WebViewClient;
import garnolix.webkit.extension.OnScrollChangeListener;

/**
 * Internal WebView wrapper
 */
public class InternalWebViewWrapper implements WebViewProvider2, WebViewProvider3 {

  /**
   * The outer garnolix view. Every client callback receives this instead of the core's view.
   */
  private final WebView webView;

  /**
   * The core view that does the work. getView hands this object out as the provider's view, so
   * outer code holds the core view itself and not a wrapper around it.
   */
  private final InternalWebViewImpl impl;

  /**
   * These are the last garnolix clients passed to the setters, kept only so the two getters can
   * return them. impl holds the adapters built around them, not these objects, so assigning these
   * fields alone changes nothing in the core.
   */
  private WebViewClient webViewClient;
  private WebChromeClient webChromeClient;

  /**
   * impl's settings are wrapped once in the constructor. The field is final, so it refers to that
   * one object for the life of the wrapper.
   */
  private final DelegatingPredicate mecoSettings;

  /**
   * The order matters. impl must exist before setWrapper and before its settings are read, and
   * setWrapper runs before the settings are wrapped, so impl has its wrapper from the start.
   */
  private InternalWebViewWrapper(WebView webView) {
    this.webView = webView;
    this.impl = new InternalWebViewImpl(webView.getContext());
    impl.setWrapper(this);
    mecoSettings = new DelegatingPredicate(impl.getMecoSettings());
  }

  /**
   * create WebViewProvider instance
   * @param webView the owner
   * @return WebViewProvider instance
   */
  public static WebViewProvider3 create(WebView webView) {
    // The constructor is private, so this is the only way to get a wrapper. Each call creates a
    // new core view bound to the given outer view's context.
    return new InternalWebViewWrapper(webView);
  }

  @Override
  public <T extends View> T getView() {
    // This is an unchecked cast, and the caller's T is not checked here. Asking for a type that
    // impl is not an instance of fails with ClassCastException where the result is assigned, not
    // inside this method.
    return (T) impl;
  }

  /**
   * From here on, methods without their own note forward straight to impl with the same arguments
   * and return its result unchanged. Only methods that adapt types, check threads or add fallbacks
   * carry extra logic.
   */
  @Override
  public void setHorizontalScrollbarOverlay(boolean overlay) {
    impl.setHorizontalScrollbarOverlay(overlay);
  }

  @Override
  public void setVerticalScrollbarOverlay(boolean overlay) {
    impl.setVerticalScrollbarOverlay(overlay);
  }

  @Override
  public boolean overlayHorizontalScrollbar() {
    return impl.overlayHorizontalScrollbar();
  }

  @Override
  public boolean overlayVerticalScrollbar() {
    return impl.overlayVerticalScrollbar();
  }

  @Override
  public void setTouchEventDelegate(TouchEventDelegate delegate) {
    impl.setTouchEventDelegate(delegate);
  }

  @Override
  public SslCertificate getCertificate() {
    return impl.getCertificate();
  }

  @Override
  public void setCertificate(SslCertificate certificate) {
    impl.setCertificate(certificate);
  }

  @Override
  public void savePassword(String host, String username, String password) {
    impl.savePassword(host, username, password);
  }

  @Override
  public void setHttpAuthUsernamePassword(String host, String realm, String username,
      String password) {
    impl.setHttpAuthUsernamePassword(host, realm, username, password);
  }

  @Override
  public String[] getHttpAuthUsernamePassword(String host, String realm) {
    return impl.getHttpAuthUsernamePassword(host, realm);
  }

  /**
   * Only impl is destroyed. The stored clients, the cached settings wrapper and the reflected
   * provider stay referenced by this wrapper afterwards.
   */
  @Override
  public void destroy() {
    impl.destroy();
  }

  @Override
  public void setNetworkAvailable(boolean networkUp) {
    impl.setNetworkAvailable(networkUp);
  }

  /**
   * The Bundle is handed to impl as it is, so saving and restoring state both go through the
   * core's own format.
   */
  @Override
  public WebBackForwardList saveState(Bundle outState) {
    return impl.saveState(outState);
  }

  @Override
  public WebBackForwardList restoreState(Bundle inState) {
    return impl.restoreState(inState);
  }

  @Override
  public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
    // The header map goes to impl unchanged; this wrapper adds, removes and copies no headers.
    impl.loadUrl(url, additionalHttpHeaders);
  }

  @Override
  public void loadUrl(String url) {
    impl.loadUrl(url);
  }

  @Override
  public void postUrl(String url, byte[] postData) {
    impl.postUrl(url, postData);
  }

  @Override
  public void loadData(String data, String mimeType, String encoding) {
    impl.loadData(data, mimeType, encoding);
  }

  @Override
  public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
      String historyUrl) {
    impl.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
  }

  @Override
  public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
    // The callback goes to impl without wrapping, because ValueCallback is the platform type on
    // both sides.
    impl.evaluateJavascript(script, resultCallback);
  }


  /**
   * Caches the core's provider. It stays null until the first reflective read that returns a
   * non-null value, so a failed read is tried again on the next call.
   */
  private WebViewProvider webViewProvider;
  // Reads the core's provider from the private mProvider field by reflection
  private WebViewProvider getWebViewProvider() {
    if (webViewProvider != null) {
      return webViewProvider;
    }
    try {
      // The assignment inside the return stores the result even when it is null. In that case the
      // next call reflects again instead of using a cached value.
      return webViewProvider = (WebViewProvider) ReflectUtils.getField(meco.webkit.WebView.class, "mProvider", impl);
    } catch (Exception e) {
      // The failure is logged and not rethrown, so every caller of this method must handle a null
      // return.
      MLog.e("Meco.InternalWebViewWrapper", "error in get WebViewProvider", e.getMessage());
    }
    return null;
  }

  /**
   * Works only on the main thread. From any other thread, or when the provider can't be read, it
   * returns a zero-length array, never null, so callers can check the length without a null check.
   */
  @Override
  public WebMessagePort[] createWebMessageChannel() {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      WebViewProvider provider = getWebViewProvider();
      return provider != null ? provider.createWebMessageChannel() : new WebMessagePort[0];
    } else {
      return new WebMessagePort[0];
    }
  }

  /**
   * Follows the same main-thread rule as createWebMessageChannel. A message posted from another
   * thread, or when the provider is null, is dropped with no log and no exception, so the caller
   * cannot tell it was not sent.
   */
  @Override
  public void postWebMessage(WebMessage message, Uri targetOrigin) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      WebViewProvider provider = getWebViewProvider();
      if (provider != null) {
        // The core call always targets the main frame, and the message and origin go to it
        // unchanged.
        provider.postMessageToMainFrame(message, targetOrigin);
      }
    }

  }

  @Override
  public void saveWebArchive(String filename) {
    impl.saveWebArchive(filename);
  }

  @Override
  public void saveWebArchive(String filename, boolean autoname, ValueCallback<String> callback) {
    impl.saveWebArchive(filename, autoname, callback);
  }

  @Override
  public void stopLoading() {
    impl.stopLoading();
  }

  @Override
  public void reload() {
    impl.reload();
  }

  @Override
  public boolean canGoBack() {
    return impl.canGoBack();
  }

  @Override
  public void goBack() {
    impl.goBack();
  }

  @Override
  public boolean canGoForward() {
    return impl.canGoForward();
  }

  @Override
  public void goForward() {
    impl.goForward();
  }

  /**
   * steps is passed unchanged, so sign and range handling, for example -2 for two pages back, is
   * left to impl.
   */
  @Override
  public boolean canGoBackOrForward(int steps) {
    return impl.canGoBackOrForward(steps);
  }

  @Override
  public void goBackOrForward(int steps) {
    impl.goBackOrForward(steps);
  }

  @Override
  public boolean isPrivateBrowsingEnabled() {
    return impl.isPrivateBrowsingEnabled();
  }

  @Override
  public boolean pageUp(boolean top) {
    return impl.pageUp(top);
  }

  @Override
  public boolean pageDown(boolean bottom) {
    return impl.pageDown(bottom);
  }

  @Override
  public void postVisualStateCallback(long requestId, final WebView.VisualStateCallback callback) {
    // A core callback is always registered, even when the garnolix callback is null; the check
    // inside then ignores completion. The requestId given to onComplete is the core's value,
    // passed through without change.
    impl.postVisualStateCallback(requestId, new meco.webkit.WebView.VisualStateCallback() {
      @Override
      public void onComplete(long requestId) {
        if (callback != null) {
          callback.onComplete(requestId);
        }
      }
    });
  }

  @Override
  public void clearView() {
    impl.clearView();
  }

  @Override
  public Picture capturePicture() {
    return impl.capturePicture();
  }

  @Override
  public Picture captureViewportPicture() {
    return impl.captureViewportPicture();
  }

  @Override
  public void captureWholePicture(final WebView.CapturePictureCallback callback) {
    // Unlike the find-listener and visual-state adapters, a null callback here means impl is never
    // asked to capture at all, so no capture work starts.
    if (callback != null) {
      // Each capture event goes straight to the garnolix callback. The view passed to beginCapture
      // is the one the core supplies and is not swapped for the outer view.
      impl.captureWholePicture(new meco.webkit.WebView.CapturePictureCallback() {
        @Override
        public void beginCapture(View v) {
          callback.beginCapture(v);
        }

        @Override
        public void endCapture(Picture picture) {
          callback.endCapture(picture);
        }
      });
    }
  }

  @Override
  public PrintDocumentAdapter createPrintDocumentAdapter() {
    return impl.createPrintDocumentAdapter();
  }

  @Override
  public PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
    return impl.createPrintDocumentAdapter(documentName);
  }

  @Override
  public float getScale() {
    return impl.getScale();
  }

  @Override
  public void setInitialScale(int scaleInPercent) {
    impl.setInitialScale(scaleInPercent);
  }

  @Override
  public void invokeZoomPicker() {
    impl.invokeZoomPicker();
  }

  @Override
  public WebView.HitTestResult getHitTestResult() {
    // Only the extra string and the type int cross over. Any other data the core result holds is
    // not available from the returned garnolix object.
    meco.webkit.WebView.HitTestResult hitTestResult = impl.getHitTestResult();
    // A fresh garnolix result is built on every call; only extra and type are copied, so later edits
    // to the returned object never reach the core's result.
    WebView.HitTestResult result = new WebView.HitTestResult();
    result.setExtra(hitTestResult.getExtra());
    result.setType(hitTestResult.getType());
    return result;
  }

  @Override
  public void requestFocusNodeHref(Message hrefMsg) {
    impl.requestFocusNodeHref(hrefMsg);
  }

  @Override
  public void requestImageRef(Message msg) {
    impl.requestImageRef(msg);
  }

  @Override
  public String getUrl() {
    return impl.getUrl();
  }

  @Override
  public String getOriginalUrl() {
    return impl.getOriginalUrl();
  }

  @Override
  public String getTitle() {
    return impl.getTitle();
  }

  @Override
  public Bitmap getFavicon() {
    return impl.getFavicon();
  }

  @Override
  public int getProgress() {
    return impl.getProgress();
  }

  @Override
  public int getContentHeight() {
    return impl.getContentHeight();
  }

  @Override
  public int getContentWidth() {
    return impl.getContentWidth();
  }

  @Override
  public void pauseTimers() {
    impl.pauseTimers();
  }

  @Override
  public void resumeTimers() {
    impl.resumeTimers();
  }

  @Override
  public void onPause() {
    impl.onPause();
  }

  @Override
  public void onResume() {
    impl.onResume();
  }

  @Override
  public void freeMemory() {
    impl.freeMemory();
  }

  @Override
  public void clearCache(boolean includeDiskFiles) {
    impl.clearCache(includeDiskFiles);
  }

  @Override
  public void clearFormData() {
    impl.clearFormData();
  }

  @Override
  public void clearHistory() {
    impl.clearHistory();
  }

  @Override
  public void clearSslPreferences() {
    impl.clearSslPreferences();
  }

  @Override
  public WebBackForwardList copyBackForwardList() {
    return impl.copyBackForwardList();
  }

  /**
   * Every call installs a new core listener and replaces any earlier one. Passing null does not
   * remove the core listener: it installs one that drops every result because of the check inside.
   */
  @Override
  public void setFindListener(final WebView.FindListener findListener) {
    meco.webkit.WebView.FindListener impFindListener = new meco.webkit.WebView.FindListener() {
      @Override
      public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches,
          boolean isDoneCounting) {
        if (findListener != null) {
          // The active match ordinal, the match count and the done flag are passed through
          // unchanged. For example, the second of five matches arrives as 1 and 5 if the core
          // counts from zero, with no conversion done here.
          findListener.onFindResultReceived(activeMatchOrdinal, numberOfMatches, isDoneCounting);
        }
      }
    };
    impl.setFindListener(impFindListener);
  }

  @Override
  public void findNext(boolean forward) {
    impl.findNext(forward);
  }

  @Override
  public int findAll(String find) {
    // Returns impl's count directly; this wrapper does not cache it.
    return impl.findAll(find);
  }

  @Override
  public void findAllAsync(String find) {
    impl.findAllAsync(find);
  }

  @Override
  public boolean showFindDialog(String text, boolean showIme) {
    return impl.showFindDialog(text, showIme);
  }

  @Override
  public void clearMatches() {
    impl.clearMatches();
  }

  @Override
  public void documentHasImages(Message response) {
    impl.documentHasImages(response);
  }

  /**
   * Stores the client for the getter, then builds a new core adapter and installs it in impl,
   * replacing the previous one. The adapter keeps this client, so a later call installs a new
   * adapter instead of changing this one. Every callback ignores the core view it receives.
   */
  @Override
  public void setWebViewClient(final WebViewClient client) {
    webViewClient = client;
    meco.webkit.WebViewClient impClient = new meco.webkit.WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(meco.webkit.WebView view, String url) {
        return client.shouldOverrideUrlLoading(webView, url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(meco.webkit.WebView view, WebResourceRequest request) {
        return client.shouldOverrideUrlLoading(webView, request);
      }

      @Override
      public void onPageStarted(meco.webkit.WebView view, String url, Bitmap favicon) {
        // Crash stats record the URL before the client runs, so the URL is recorded even if the
        // client's onPageStarted throws.
        MecoCrashStats.onPageStarted(url);
        client.onPageStarted(webView, url, favicon);
      }

      @Override
      public void onPageFinished(meco.webkit.WebView view, String url) {
        client.onPageFinished(webView, url);
      }

      @Override
      public void onLoadResource(meco.webkit.WebView view, String url) {
        client.onLoadResource(webView, url);
      }

      @Override
      public void onPageCommitVisible(meco.webkit.WebView view, String url) {
        client.onPageCommitVisible(webView, url);
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(meco.webkit.WebView view, String url) {
        // A null return from the client passes back to the core unchanged, and the core then
        // handles the request itself.
        return client.shouldInterceptRequest(webView, url);
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(meco.webkit.WebView view,
          WebResourceRequest request) {
        return client.shouldInterceptRequest(webView, request);
      }

      @Override
      public void onTooManyRedirects(meco.webkit.WebView view, Message cancelMsg,
          Message continueMsg) {
        client.onTooManyRedirects(webView, cancelMsg, continueMsg);
      }

      @Override
      public void onReceivedError(meco.webkit.WebView view, int errorCode, String description,
          String failingUrl) {
        client.onReceivedError(webView, errorCode, description, failingUrl);
      }

      @Override
      public void onReceivedError(meco.webkit.WebView view, WebResourceRequest request,
          final WebResourceError error) {
        // The core error is wrapped in a garnolix WebResourceError whose getters read from the
        // core object on each call. No code or description is copied when the wrapper is created.
        client.onReceivedError(webView, request, new garnolix.webkit.WebResourceError() {
          @Override
          public int getErrorCode() {
            return error.getErrorCode();
          }

          @Override
          public CharSequence getDescription() {
            return error.getDescription();
          }
        });
      }

      @Override
      public void onReceivedHttpError(meco.webkit.WebView view, WebResourceRequest request,
          WebResourceResponse errorResponse) {
        // The request and the error response are platform types and pass through without
        // adaptation.
        client.onReceivedHttpError(webView, request, errorResponse);
      }

      @Override
      public void onFormResubmission(meco.webkit.WebView view, Message dontResend, Message resend) {
        client.onFormResubmission(webView, dontResend, resend);
      }

      @Override
      public void doUpdateVisitedHistory(meco.webkit.WebView view, String url, boolean isReload) {
        client.doUpdateVisitedHistory(webView, url, isReload);
      }

      @Override
      public void onReceivedSslError(meco.webkit.WebView view, final SslErrorHandler handler,
          SslError error) {
        // The garnolix handler is a forwarding proxy. proceed, cancel and the Handler-style
        // methods all act on the core handler, so whichever the client calls decides the core's
        // outcome. The SslError is passed unwrapped.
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
            // The Handler methods are forwarded as well, so message traffic sent through the proxy
            // goes to the core handler and not to the proxy's own queue.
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
            return handler.sendMessageAtTime(msg, uptimeMillis);
          }

          @Override
          public String toString() {
            // toString also forwards, so logging the proxy prints the core handler.
            return handler.toString();
          }
        }, error);
      }

      @Override
      public void onReceivedClientCertRequest(meco.webkit.WebView view, ClientCertRequest request) {
        // ClientCertRequest is the platform type, so the client answers the core's own request
        // object directly.
        client.onReceivedClientCertRequest(webView, request);
      }

      @Override
      public void onReceivedHttpAuthRequest(meco.webkit.WebView view, final HttpAuthHandler handler,
          String host, String realm) {
        // Uses the same forwarding proxy as the SSL handler. proceed hands the username and
        // password straight to the core handler, and useHttpAuthUsernamePassword reports the core
        // handler's answer.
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
            handler.proceed(username, password);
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
            return handler.sendMessageAtTime(msg, uptimeMillis);
          }

          @Override
          public String toString() {
            return handler.toString();
          }
        }, host, realm);
      }

      @Override
      public boolean shouldOverrideKeyEvent(meco.webkit.WebView view, KeyEvent event) {
        // The client's boolean goes back to the core unchanged, so it decides whether the core
        // handles the key itself.
        return client.shouldOverrideKeyEvent(webView, event);
      }

      @Override
      public void onUnhandledKeyEvent(meco.webkit.WebView view, KeyEvent event) {
        client.onUnhandledKeyEvent(webView, event);
      }

      @Override
      public void onScaleChanged(meco.webkit.WebView view, float oldScale, float newScale) {
        client.onScaleChanged(webView, oldScale, newScale);
      }

      @Override
      public void onReceivedLoginRequest(meco.webkit.WebView view, String realm, String account,
          String args) {
        client.onReceivedLoginRequest(webView, realm, account, args);
      }

      @Override
      public boolean onRenderProcessGone(meco.webkit.WebView view, RenderProcessGoneDetail detail) {
        // The client's return value goes back to the core as it is, and the detail is the platform
        // object.
        return client.onRenderProcessGone(webView, detail);
      }
    };
    // Installing the adapter replaces the previous one in impl. This class keeps no reference to
    // the adapter, so it cannot be removed separately.
    impl.setWebViewClient(impClient);
  }

  @Override
  public WebViewClient getWebViewClient() {
    // Returns the garnolix client last passed in, or null if none has been set. It never returns
    // the core adapter that impl holds.
    return webViewClient;
  }

  @Override
  public void setDownloadListener(DownloadListener listener) {
    // DownloadListener is the platform type, so it needs no adapter.
    impl.setDownloadListener(listener);
  }

  @Override
  public void setWebChromeClient(final WebChromeClient client) {
    // Follows the same pattern as setWebViewClient: the client is stored for the getter, and a new
    // core adapter replaces the previous one in impl.
    this.webChromeClient = client;
    meco.webkit.WebChromeClient impChromeClient = new meco.webkit.WebChromeClient() {
      @Override
      public void onProgressChanged(meco.webkit.WebView view, int newProgress) {
        client.onProgressChanged(webView, newProgress);
      }

      @Override
      public void onReceivedTitle(meco.webkit.WebView view, String title) {
        client.onReceivedTitle(webView, title);
      }

      @Override
      public void onReceivedIcon(meco.webkit.WebView view, Bitmap icon) {
        client.onReceivedIcon(webView, icon);
      }

      @Override
      public void onReceivedTouchIconUrl(meco.webkit.WebView view, String url, boolean precomposed) {
        client.onReceivedTouchIconUrl(webView, url, precomposed);
      }

      @Override
      public void onShowCustomView(View view,
          final meco.webkit.WebChromeClient.CustomViewCallback callback) {
        // The view carries no web view type, so it passes through as it is. Only the hide callback
        // is wrapped, so that the client's onCustomViewHidden reaches the core callback.
        client.onShowCustomView(view, new WebChromeClient.CustomViewCallback() {
          @Override
          public void onCustomViewHidden() {
            callback.onCustomViewHidden();
          }
        });
      }

      @Override
      public void onShowCustomView(View view, int requestedOrientation,
          final meco.webkit.WebChromeClient.CustomViewCallback callback) {
        // Uses the same wrapping as the two-argument form, with requestedOrientation passed
        // through unchanged.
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
      public boolean onCreateWindow(meco.webkit.WebView view, boolean isDialog,
          boolean isUserGesture, Message resultMsg) {
        // resultMsg is the same Message object the core supplied, not a copy, so whatever the
        // client sets on it is seen by the core.
        return client.onCreateWindow(webView, isDialog, isUserGesture, resultMsg);
      }

      @Override
      public void onRequestFocus(meco.webkit.WebView view) {
        client.onRequestFocus(webView);
      }

      @Override
      public void onCloseWindow(meco.webkit.WebView window) {
        // The window argument is the core view, and the outer view is passed in its place just as
        // for every other callback.
        client.onCloseWindow(webView);
      }

      @Override
      public boolean onJsAlert(meco.webkit.WebView view, String url, String message,
          JsResult result) {
        // Alert, confirm and before-unload share wrapJsResult. Each call creates a new wrapper
        // around that call's core result, so no wrapper is reused across dialogs.
        return client.onJsAlert(webView, url, message, wrapJsResult(result));
      }

      @Override
      public boolean onJsConfirm(meco.webkit.WebView view, String url, String message,
          JsResult result) {
        return client.onJsConfirm(webView, url, message, wrapJsResult(result));
      }

      @Override
      public boolean onJsPrompt(meco.webkit.WebView view, String url, String message,
          String defaultValue, final JsPromptResult result) {
        // The prompt result needs its own wrapper because it also forwards the string confirm and
        // getStringResult. The superclass gets null as its constructor argument, and every
        // overridden method acts on the core result.
        return client.onJsPrompt(webView,
            url,
            message,
            defaultValue,
            new garnolix.webkit.JsPromptResult(null) {
              @Override
              public void confirm(String res) {
                result.confirm(res);
              }

              @Override
              public String getStringResult() {
                return result.getStringResult();
              }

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
                return result.getResult();
              }
            });
      }

      @Override
      public boolean onJsBeforeUnload(meco.webkit.WebView view, String url, String message,
          JsResult result) {
        return client.onJsBeforeUnload(webView, url, message, wrapJsResult(result));
      }

      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
          long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // Quota and storage callbacks carry no view, so they forward with all arguments unchanged.
        // The QuotaUpdater is the platform object, and the client answers the core through it
        // directly.
        client.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize,
            totalQuota, quotaUpdater);
      }

      @Override
      public void onReachedMaxAppCacheSize(long requiredStorage, long quota,
          WebStorage.QuotaUpdater quotaUpdater) {
        client.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
      }

      @Override
      public void onGeolocationPermissionsShowPrompt(String origin,
          GeolocationPermissions.Callback callback) {
        // The platform callback passes through, so the client's decision goes to the object the
        // core supplied.
        client.onGeolocationPermissionsShowPrompt(origin, callback);
      }

      @Override
      public void onGeolocationPermissionsHidePrompt() {
        client.onGeolocationPermissionsHidePrompt();
      }

      @Override
      public void onPermissionRequest(PermissionRequest request) {
        // Permission requests are platform objects, so granting or denying them on the client side
        // acts on the core's request.
        client.onPermissionRequest(request);
      }

      @Override
      public void onPermissionRequestCanceled(PermissionRequest request) {
        client.onPermissionRequestCanceled(request);
      }

      @Override
      public boolean onJsTimeout() {
        // The client's boolean is returned to the core unchanged.
        return client.onJsTimeout();
      }

      @Override
      public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        client.onConsoleMessage(message, lineNumber, sourceID);
      }

      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return client.onConsoleMessage(consoleMessage);
      }

      @Override
      public Bitmap getDefaultVideoPoster() {
        // Values the client returns, including null, go back to the core unchanged.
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
      public boolean onShowFileChooser(meco.webkit.WebView webView,
          ValueCallback<Uri[]> filePathCallback,
          final meco.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
        // The webView parameter shadows the field, so the outer view has to be named through
        // InternalWebViewWrapper.this. Using the bare name would hand the client the core view.
        return client.onShowFileChooser(InternalWebViewWrapper.this.webView, filePathCallback,
            new WebChromeClient.FileChooserParams() {
              @Override
              public int getMode() {
                return fileChooserParams.getMode();
              }

              @Override
              public String[] getAcceptTypes() {
                return fileChooserParams.getAcceptTypes();
              }

              @Override
              public boolean isCaptureEnabled() {
                return fileChooserParams.isCaptureEnabled();
              }

              @Override
              public CharSequence getTitle() {
                return fileChooserParams.getTitle();
              }

              @Override
              public String getFilenameHint() {
                return fileChooserParams.getFilenameHint();
              }

              @Override
              public Intent createIntent() {
                return fileChooserParams.createIntent();
              }
            });
      }
    };
    // The adapter keeps the client, so a later setWebChromeClient installs a new adapter rather
    // than changing this one.
    impl.setWebChromeClient(impChromeClient);
  }

  /**
   * Builds a garnolix JsResult with a null constructor argument whose cancel, confirm and
   * getResult all act on the given core result, so the client's answer reaches the core.
   */
  private garnolix.webkit.JsResult wrapJsResult(final JsResult result) {
    return new garnolix.webkit.JsResult(null) {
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
        return result.getResult();
      }
    };
  }

  @Override
  public WebChromeClient getWebChromeClient() {
    // Returns the stored client, or null if none has been set.
    return webChromeClient;
  }

  @Override
  public void setPictureListener(final WebView.PictureListener listener) {
    meco.webkit.WebView.PictureListener impPictureListener = new meco.webkit.WebView.PictureListener() {
      @Override
      public void onNewPicture(meco.webkit.WebView view, Picture picture) {
        listener.onNewPicture(webView, picture);
      }
    };
    // The adapter is built every time but installed only for a non-null listener; otherwise null
    // goes to impl. That way the listener the adapter calls is never null when it runs.
    impl.setPictureListener(listener != null ? impPictureListener : null);
  }

  @Override
  public void addJavascriptInterface(Object object, String name) {
    // The object and name go to impl unchanged; this wrapper keeps no record of the names it has
    // added.
    impl.addJavascriptInterface(object, name);
  }

  @Override
  public void removeJavascriptInterface(String name) {
    impl.removeJavascriptInterface(name);
  }

  /**
   * Created on the first getSettings call from impl's settings and reused afterwards, so every
   * caller shares one wrapper over one core settings object.
   */
  private WebSettingsWrapper webSettings;
  @Override
  public WebSettings getSettings() {
    if (webSettings == null) {
      webSettings = new WebSettingsWrapper(impl.getSettings());
    }
    return webSettings;
  }

  @Override
  public void onChildViewAdded(View parent, View child) {
    // The view hierarchy callbacks forward with the same parent and child views, without replacing
    // any view.
    impl.onChildViewAdded(parent, child);
  }

  @Override
  public void onChildViewRemoved(View p, View child) {
    impl.onChildViewRemoved(p, child);
  }

  @Override
  public void onGlobalFocusChanged(View oldFocus, View newFocus) {
    impl.onGlobalFocusChanged(oldFocus, newFocus);
  }

  @Override
  public void setMapTrackballToArrowKeys(boolean setMap) {
    impl.setMapTrackballToArrowKeys(setMap);
  }

  @Override
  public void flingScroll(int vx, int vy) {
    impl.flingScroll(vx, vy);
  }

  @Override
  public boolean canZoomIn() {
    return impl.canZoomIn();
  }

  @Override
  public boolean canZoomOut() {
    return impl.canZoomOut();
  }

  @Override
  public void zoomBy(float zoomFactor) {
    // zoomFactor is passed unchanged, so range checks are left to impl.
    impl.zoomBy(zoomFactor);
  }

  @Override
  public boolean zoomIn() {
    return impl.zoomIn();
  }

  @Override
  public boolean zoomOut() {
    return impl.zoomOut();
  }

  @Override
  public void setRendererPriorityPolicy(int rendererRequestedPriority,
      boolean waivedWhenNotVisible) {
    // The priority int and the flag pass unchanged, so garnolix and core priority values must
    // match.
    impl.setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible);
  }

  @Override
  public int getRendererRequestedPriority() {
    return impl.getRendererRequestedPriority();
  }

  @Override
  public boolean getRendererPriorityWaivedWhenNotVisible() {
    return impl.getRendererPriorityWaivedWhenNotVisible();
  }

  @Override
  public Looper getWebViewLooper() {
    return impl.getWebViewLooper();
  }

  @Override
  public void computeScroll() {
    impl.computeScroll();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The plain overrides, such as onTouchEvent, dispatchTouchEvent, computeScroll and
    // overScrollBy, go to impl's same-named methods. The super_ group further down maps to impl's
    // separate camel-case methods, so the two groups must not be swapped.
    return impl.onTouchEvent(event);
  }

  @Override
  public void setBackgroundColor(int color) {
    impl.setBackgroundColor(color);
  }

  @Override
  public int computeHorizontalScrollRange() {
    return impl.computeHorizontalScrollRange();
  }

  @Override
  public int computeHorizontalScrollOffset() {
    return impl.computeHorizontalScrollOffset();
  }

  @Override
  public int computeVerticalScrollRange() {
    return impl.computeVerticalScrollRange();
  }

  @Override
  public int computeVerticalScrollOffset() {
    return impl.computeVerticalScrollOffset();
  }

  @Override
  public int computeVerticalScrollExtent() {
    return impl.computeVerticalScrollExtent();
  }

  @Override
  public int computeHorizontalScrollExtent() {
    return impl.computeHorizontalScrollExtent();
  }

  @Override
  public int getWebScrollX() {
    // impl.getWebScrollX returns a boxed value that may be null; in that case the View scroll
    // offset is used. For example, a null web scroll with getScrollX of 120 gives 120. The method
    // is called twice, once for the check and once for the value.
    return impl.getWebScrollX() != null ? impl.getWebScrollX() : impl.getScrollX();
  }

  @Override
  public int getWebScrollY() {
    // Applies the same fallback on the vertical axis: a non-null web scroll wins, and otherwise
    // getScrollY is used.
    return impl.getWebScrollY() != null ? impl.getWebScrollY() : impl.getScrollY();
  }

  @Override
  public void onScrollChanged(int l, int t, int oldl, int oldt) {
    impl.onScrollChanged(l, t, oldl, oldt);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    return impl.dispatchTouchEvent(ev);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    return impl.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
      int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
    return impl.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
        maxOverScrollX, maxOverScrollY, isTouchEvent);
  }

  @Override
  public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
    impl.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
  }

  @Override
  public void super_onScrollChanged(int l, int t, int oldl, int oldt) {
    // This starts the super_ group. Each method maps to impl's camel-case superXxx method with the
    // same arguments in the same order, and is kept separate from the plain overrides above.
    impl.superOnScrollChanged(l, t, oldl, oldt);
  }

  @Override
  public boolean super_onTouchEvent(MotionEvent ev) {
    return impl.superOnTouchEvent(ev);
  }

  @Override
  public void super_onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
    impl.superOnOverScrolled(scrollX, scrollY, clampedX, clampedY);
  }

  @Override
  public void super_computeScroll() {
    impl.superComputeScroll();
  }

  @Override
  public boolean super_onInterceptTouchEvent(MotionEvent ev) {
    return impl.superOnInterceptTouchEvent(ev);
  }

  @Override
  public boolean super_dispatchTouchEvent(MotionEvent ev) {
    return impl.superDispatchTouchEvent(ev);
  }

  @Override
  public boolean super_overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
      int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
      boolean isTouchEvent) {
    return impl.superOverScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
        maxOverScrollX, maxOverScrollY, isTouchEvent);
  }

  @Override
  public void scrollBy(int x, int y) {
    // scrollBy and scrollTo forward to impl's own methods, so any override in impl applies.
    impl.scrollBy(x, y);
  }

  @Override
  public void scrollTo(int x, int y) {
    impl.scrollTo(x, y);
  }

  @Override
  public com.android.a.a.e.c getMecoSettings() {
    // Hands out the predicate built in the constructor, so every caller sees the same instance.
    return mecoSettings;
  }

  /**
   * Returns -1 when no download is started: for a null callback, a missing method or any other
   * reflection failure. Otherwise it returns the int that the core's downloadImage returns, and
   * the images are reported through the callback.
   */
  @Override
  public int getCacheImage(String url, final CacheImageCallback callback) {
    // Checked first so the core is never asked for a download with nowhere to report the result.
    if (callback == null) {
      MLog.w("Meco.InternalWebViewWrapper", "getCacheImage: callback is null, return now");
      return -1;
    }

    // impl.getWebViewProvider is impl's own accessor, not this class's reflective
    // getWebViewProvider. If it returns null, getClass throws, and the generic catch turns that
    // into -1. The types array and the values array line up by position: url, false, two fixed
    // ints, then the callback.
    try {
      // downloadImage is looked up by reflection; older cores may not have it
      return (Integer) ReflectUtils.invokeMethodInHierarchy(
          impl.getWebViewProvider(), impl.getWebViewProvider().getClass(),
          "downloadImage",
          new Class[]{
              String.class,
              boolean.class,
              int.class,
              int.class,
              MecoImageDownloadCallback.class
          },
          new Object[] {
              url,
              false,
              714,
              2,
              new MecoImageDownloadCallback() {
                @Override
                public void onFinishDownloadImage(int status, int reason, String url,
                    List<Bitmap> images, List<Rect> containerSizes) {
                  // Maps the core result to the simpler callback. The flag is true only when
                  // images holds at least one bitmap, and only the first one is passed on. With
                  // two images the flag is true and images.get(0) is passed; with null or an empty
                  // list the flag is false and null is passed. reason and containerSizes are
                  // dropped.
                  callback.onResult(status, images != null && !images.isEmpty(),
                      url, images != null && images.size() >= 1 ? images.get(0) : null);
                }
              }
          });
    } catch (NoSuchMethodException e) {
      // This catch comes before the general Exception catch, so a core without the method logs a
      // warning with the core version instead of an error.
      MLog.w("Meco.InternalWebViewWrapper", "getCacheImage: no method, maybe meco core is old version, " +
              "current core ver " + MecoShell.getInstance().getMecoCoreVersion(), e);
    } catch (Exception e) {
      MLog.e("Meco.InternalWebViewWrapper", "getCacheImage: reflect failed", e);
    }
    // Reached only after a caught failure, so -1 means both a failed call and no callback.
    return -1;
  }

  @Override
  public void setOnTouchListener(View.OnTouchListener listener) {
    // These listeners go to impl as they are and are not adapted, unlike the web clients above.
    impl.setOnTouchListener(listener);
  }

  @Override
  public void setOnScrollChangeListener(OnScrollChangeListener listener) {
    impl.setOnScrollChangeListener(listener);
  }

  @Override
  public void setOnLongClickListener(View.OnLongClickListener listener) {
    impl.setOnLongClickListener(listener);
  }

  @Override
  public com.android.meco.base.WebViewType getWebViewType() {
    // This is a constant: the wrapper reports MECO whatever impl's state.
    return com.android.meco.base.WebViewType.MECO;
  }

  /**
   * 获取内核扩展实例
   * @return 扩展实例
   */
  public com.android.a.a.e.a_2 getMecoExtension() {
    // Returned straight from impl; this wrapper caches nothing.
    return impl.getMecoExtension();
  }

  /**
   * 获取外层 WebView 的引用
   */
  public WebView getWebView() {
    // The same object given to create; the field is final, so this never changes.
    return webView;
  }

  @Override
  public void setForceDark(int forceDark) {
    // The int passes unchanged, so garnolix and core force-dark values must agree.
    impl.setForceDark(forceDark);
  }

  @Override
  public int getForceDark() {
    return impl.getForceDark();
  }

  @Override
  public WebViewProvider2 asWebViewProvider() {
    // Returns this same object typed as WebViewProvider2, so a caller holding the WebViewProvider3
    // from create reaches the WebViewProvider2 methods without a cast.
    return this;
  }

  /**
   * Adapts the core's settings to the garnolix WebSettings API. Booleans, strings and ints pass
   * straight through, so int modes such as cache mode and mixed content mode must use the same
   * values on both sides. Enums are translated by ordinal.
   */
  private static class WebSettingsWrapper extends WebSettings {

    /**
     * The core settings taken from impl when the wrapper is created. Every setter and getter reads
     * or writes this object directly, so the wrapper holds no setting values of its own.
     */
    private final meco.webkit.WebSettings delegate;

    public WebSettingsWrapper(meco.webkit.WebSettings delegate) {
      this.delegate = delegate;
    }

    @Override
    public void setSupportZoom(boolean support) {
      // Each boolean setting is a direct call with no conversion, so whatever the core stores is
      // what the matching getter here reports.
      delegate.setSupportZoom(support);
    }

    @Override
    public boolean supportZoom() {
      return delegate.supportZoom();
    }

    @Override
    public void setMediaPlaybackRequiresUserGesture(boolean require) {
      delegate.setMediaPlaybackRequiresUserGesture(require);
    }

    @Override
    public boolean getMediaPlaybackRequiresUserGesture() {
      return delegate.getMediaPlaybackRequiresUserGesture();
    }

    @Override
    public void setBuiltInZoomControls(boolean enabled) {
      delegate.setBuiltInZoomControls(enabled);
    }

    @Override
    public boolean getBuiltInZoomControls() {
      return delegate.getBuiltInZoomControls();
    }

    @Override
    public void setDisplayZoomControls(boolean enabled) {
      delegate.setDisplayZoomControls(enabled);
    }

    @Override
    public boolean getDisplayZoomControls() {
      return delegate.getDisplayZoomControls();
    }

    @Override
    public void setAllowFileAccess(boolean allow) {
      delegate.setAllowFileAccess(allow);
    }

    @Override
    public boolean getAllowFileAccess() {
      return delegate.getAllowFileAccess();
    }

    @Override
    public void setAllowContentAccess(boolean allow) {
      delegate.setAllowContentAccess(allow);
    }

    @Override
    public boolean getAllowContentAccess() {
      return delegate.getAllowContentAccess();
    }

    @Override
    public void setLoadWithOverviewMode(boolean overview) {
      delegate.setLoadWithOverviewMode(overview);
    }

    @Override
    public boolean getLoadWithOverviewMode() {
      return delegate.getLoadWithOverviewMode();
    }

    @Override
    public void setEnableSmoothTransition(boolean enable) {
      delegate.setEnableSmoothTransition(enable);
    }

    @Override
    public boolean enableSmoothTransition() {
      return delegate.enableSmoothTransition();
    }

    @Override
    public void setSaveFormData(boolean save) {
      delegate.setSaveFormData(save);
    }

    @Override
    public boolean getSaveFormData() {
      return delegate.getSaveFormData();
    }

    @Override
    public void setSavePassword(boolean save) {
      delegate.setSavePassword(save);
    }

    @Override
    public boolean getSavePassword() {
      return delegate.getSavePassword();
    }

    @Override
    public void setTextZoom(int textZoom) {
      // The percentage passes unchanged, for example 150 stays 150, so any clamping is the core's.
      delegate.setTextZoom(textZoom);
    }

    @Override
    public int getTextZoom() {
      return delegate.getTextZoom();
    }

    @Override
    public void setDefaultZoom(ZoomDensity zoom) {
      // Enum values are mapped by ordinal, so the garnolix and meco ZoomDensity enums must declare
      // the same constants in the same order. Reordering or adding a constant on one side silently
      // picks the wrong value or throws ArrayIndexOutOfBoundsException.
      delegate.setDefaultZoom(meco.webkit.WebSettings.ZoomDensity.values()[zoom.ordinal()]);
    }

    @Override
    public ZoomDensity getDefaultZoom() {
      // This reverses the ordinal mapping in setDefaultZoom: the core constant's ordinal indexes
      // the garnolix values(). For example, a core constant at ordinal 1 comes back as the
      // garnolix constant at ordinal 1.
      return ZoomDensity.values()[delegate.getDefaultZoom().ordinal()];
    }

    @Override
    public void setLightTouchEnabled(boolean enabled) {
      delegate.setLightTouchEnabled(enabled);
    }

    @Override
    public boolean getLightTouchEnabled() {
      return delegate.getLightTouchEnabled();
    }

    @Override
    public void setUseWideViewPort(boolean use) {
      delegate.setUseWideViewPort(use);
    }

    @Override
    public boolean getUseWideViewPort() {
      return delegate.getUseWideViewPort();
    }

    @Override
    public void setSupportMultipleWindows(boolean support) {
      delegate.setSupportMultipleWindows(support);
    }

    @Override
    public boolean supportMultipleWindows() {
      return delegate.supportMultipleWindows();
    }

    @Override
    public void setLayoutAlgorithm(LayoutAlgorithm l) {
      // Follows the same ordinal rule as zoom density: the garnolix constant at ordinal n becomes
      // the core constant at ordinal n, so both enums must list their constants in the same order.
      delegate.setLayoutAlgorithm(meco.webkit.WebSettings.LayoutAlgorithm.values()[l.ordinal()]);
    }

    @Override
    public LayoutAlgorithm getLayoutAlgorithm() {
      // This is the reverse lookup, so a core constant whose ordinal is past the end of the
      // garnolix list throws ArrayIndexOutOfBoundsException here.
      return LayoutAlgorithm.values()[delegate.getLayoutAlgorithm().ordinal()];
    }

    @Override
    public void setStandardFontFamily(String font) {
      // Font family names pass through as strings with no check or default applied here.
      delegate.setStandardFontFamily(font);
    }

    @Override
    public String getStandardFontFamily() {
      return delegate.getStandardFontFamily();
    }

    @Override
    public void setFixedFontFamily(String font) {
      delegate.setFixedFontFamily(font);
    }

    @Override
    public String getFixedFontFamily() {
      return delegate.getFixedFontFamily();
    }

    @Override
    public void setSansSerifFontFamily(String font) {
      delegate.setSansSerifFontFamily(font);
    }

    @Override
    public String getSansSerifFontFamily() {
      return delegate.getSansSerifFontFamily();
    }

    @Override
    public void setSerifFontFamily(String font) {
      delegate.setSerifFontFamily(font);
    }

    @Override
    public String getSerifFontFamily() {
      return delegate.getSerifFontFamily();
    }

    @Override
    public void setCursiveFontFamily(String font) {
      delegate.setCursiveFontFamily(font);
    }

    @Override
    public String getCursiveFontFamily() {
      return delegate.getCursiveFontFamily();
    }

    @Override
    public void setFantasyFontFamily(String font) {
      delegate.setFantasyFontFamily(font);
    }

    @Override
    public String getFantasyFontFamily() {
      return delegate.getFantasyFontFamily();
    }

    @Override
    public void setMinimumFontSize(int size) {
      // Font sizes pass unchanged, so any minimum or maximum is enforced by the core.
      delegate.setMinimumFontSize(size);
    }

    @Override
    public int getMinimumFontSize() {
      return delegate.getMinimumFontSize();
    }

    @Override
    public void setMinimumLogicalFontSize(int size) {
      delegate.setMinimumLogicalFontSize(size);
    }

    @Override
    public int getMinimumLogicalFontSize() {
      return delegate.getMinimumLogicalFontSize();
    }

    @Override
    public void setDefaultFontSize(int size) {
      delegate.setDefaultFontSize(size);
    }

    @Override
    public int getDefaultFontSize() {
      return delegate.getDefaultFontSize();
    }

    @Override
    public void setDefaultFixedFontSize(int size) {
      delegate.setDefaultFixedFontSize(size);
    }

    @Override
    public int getDefaultFixedFontSize() {
      return delegate.getDefaultFixedFontSize();
    }

    @Override
    public void setLoadsImagesAutomatically(boolean flag) {
      // The image-loading and network-blocking flags forward one to one and are not combined or
      // checked against each other here.
      delegate.setLoadsImagesAutomatically(flag);
    }

    @Override
    public boolean getLoadsImagesAutomatically() {
      return delegate.getLoadsImagesAutomatically();
    }

    @Override
    public void setBlockNetworkImage(boolean flag) {
      delegate.setBlockNetworkImage(flag);
    }

    @Override
    public boolean getBlockNetworkImage() {
      return delegate.getBlockNetworkImage();
    }

    @Override
    public void setBlockNetworkLoads(boolean flag) {
      delegate.setBlockNetworkLoads(flag);
    }

    @Override
    public boolean getBlockNetworkLoads() {
      return delegate.getBlockNetworkLoads();
    }

    @Override
    public void setJavaScriptEnabled(boolean flag) {
      // This setter and its getter sit apart in this class, but both use the same delegate.
      delegate.setJavaScriptEnabled(flag);
    }

    @Override
    public void setAllowUniversalAccessFromFileURLs(boolean flag) {
      delegate.setAllowUniversalAccessFromFileURLs(flag);
    }

    @Override
    public void setAllowFileAccessFromFileURLs(boolean flag) {
      delegate.setAllowFileAccessFromFileURLs(flag);
    }

    @Override
    public void setPluginState(PluginState state) {
      // Maps by ordinal like the other enums, so PluginState must declare matching constants in
      // the same order on both sides.
      delegate.setPluginState(meco.webkit.WebSettings.PluginState.values()[state.ordinal()]);
    }

    @Override
    public void setDatabasePath(String databasePath) {
      // Paths pass as strings without validation, so an empty or wrong path reaches the core as it
      // is.
      delegate.setDatabasePath(databasePath);
    }

    @Override
    public void setGeolocationDatabasePath(String databasePath) {
      delegate.setGeolocationDatabasePath(databasePath);
    }

    @Override
    public void setAppCacheEnabled(boolean flag) {
      delegate.setAppCacheEnabled(flag);
    }

    @Override
    public void setAppCachePath(String appCachePath) {
      delegate.setAppCachePath(appCachePath);
    }

    @Override
    public void setAppCacheMaxSize(long appCacheMaxSize) {
      // The long size passes unchanged, so the core decides its units and limits.
      delegate.setAppCacheMaxSize(appCacheMaxSize);
    }

    @Override
    public void setDatabaseEnabled(boolean flag) {
      delegate.setDatabaseEnabled(flag);
    }

    @Override
    public void setDomStorageEnabled(boolean flag) {
      delegate.setDomStorageEnabled(flag);
    }

    @Override
    public boolean getDomStorageEnabled() {
      return delegate.getDomStorageEnabled();
    }

    @Override
    public String getDatabasePath() {
      return delegate.getDatabasePath();
    }

    @Override
    public boolean getDatabaseEnabled() {
      return delegate.getDatabaseEnabled();
    }

    @Override
    public void setGeolocationEnabled(boolean flag) {
      delegate.setGeolocationEnabled(flag);
    }

    @Override
    public boolean getJavaScriptEnabled() {
      return delegate.getJavaScriptEnabled();
    }

    @Override
    public boolean getAllowUniversalAccessFromFileURLs() {
      return delegate.getAllowUniversalAccessFromFileURLs();
    }

    @Override
    public boolean getAllowFileAccessFromFileURLs() {
      return delegate.getAllowFileAccessFromFileURLs();
    }

    @Override
    public PluginState getPluginState() {
      // This reverses the plugin-state ordinal mapping, with the same rule: the core ordinal
      // indexes the garnolix values().
      return WebSettings.PluginState.values()[delegate.getPluginState().ordinal()];
    }

    @Override
    public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) {
      delegate.setJavaScriptCanOpenWindowsAutomatically(flag);
    }

    @Override
    public boolean getJavaScriptCanOpenWindowsAutomatically() {
      return delegate.getJavaScriptCanOpenWindowsAutomatically();
    }

    @Override
    public void setDefaultTextEncodingName(String encoding) {
      delegate.setDefaultTextEncodingName(encoding);
    }

    @Override
    public String getDefaultTextEncodingName() {
      return delegate.getDefaultTextEncodingName();
    }

    @Override
    public void setUserAgentString(String ua) {
      // The user agent string passes through, and getUserAgentString reports whatever the core
      // returns, which may differ from what was set.
      delegate.setUserAgentString(ua);
    }

    @Override
    public String getUserAgentString() {
      return delegate.getUserAgentString();
    }

    @Override
    public void setNeedInitialFocus(boolean flag) {
      delegate.setNeedInitialFocus(flag);
    }

    @Override
    public void setRenderPriority(RenderPriority priority) {
      // RenderPriority is mapped by ordinal too, so both enums must keep the same order.
      delegate.setRenderPriority(meco.webkit.WebSettings.RenderPriority.values()[priority.ordinal()]);
    }

    /**
     * The int is passed unchanged, so garnolix and core cache mode constants must share values.
     */
    @Override
    public void setCacheMode(int mode) {
      delegate.setCacheMode(mode);
    }

    @Override
    public int getCacheMode() {
      return delegate.getCacheMode();
    }

    @Override
    public void setMixedContentMode(int mode) {
      // As with cache mode, the int passes unchanged, so garnolix and core mixed-content constants
      // must share values.
      delegate.setMixedContentMode(mode);
    }

    @Override
    public int getMixedContentMode() {
      return delegate.getMixedContentMode();
    }

    @Override
    public void setOffscreenPreRaster(boolean enabled) {
      delegate.setOffscreenPreRaster(enabled);
    }

    @Override
    public boolean getOffscreenPreRaster() {
      return delegate.getOffscreenPreRaster();
    }

    @Override
    public void setSafeBrowsingEnabled(boolean approved) {
      // The flag goes to the core as it is; the getter reports the core's value.
      delegate.setSafeBrowsingEnabled(approved);
    }

    @Override
    public boolean getSafeBrowsingEnabled() {
      return delegate.getSafeBrowsingEnabled();
    }

    @Override
    public void setDisabledActionModeMenuItems(int menuItems) {
      // The int passes unchanged, so its meaning must match on both sides.
      delegate.setDisabledActionModeMenuItems(menuItems);
    }

    @Override
    public int getDisabledActionModeMenuItems() {
      return delegate.getDisabledActionModeMenuItems();
    }
  }

}
