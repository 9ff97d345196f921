/*
 * A static bridge from the meco-based InternalWebViewImpl to the garnolix layer. It looks up the
 * view's wrapper, takes the wrapper's WebViewClient and calls it with the wrapper's garnolix
 * WebView. It also holds one process-wide async-draw flag that InternalWebViewImpl.scrollTo reads.
 * Calls that need a client log a warning and stop when none is set.
 */
package garnolix.provider.impl;

import android.net.http.SslError;
import android.os.Message;
import android.webkit.WebResourceRequest;

import meco.logger.MLog;
import meco.webkit.SslErrorHandler;

import garnolix.provider.impl.system.InternalWebViewWrapper;
import garnolix.webkit.WebViewClient;

public class InternalWebViewHelper {
    private static final String TAG = "Garnolix.InternalWebViewHelper";
    /**
     * Shared by every view in the process; while it is true, InternalWebViewImpl.scrollTo does
     * nothing.
     */
    private static boolean asyncDraw = false;

    /**
     * Wraps the meco handler in a garnolix handler that forwards every call, so the client sees only
     * garnolix types. With no client set, the error is neither proceeded nor cancelled.
     */
    public static void onReceivedSslErrorMeco(InternalWebViewImpl webView, SslErrorHandler webViewHandler, SslError error, String msgId) {
        // Precondition: setWrapper must already have been called on the view, otherwise wrapper is
        // null here.
        InternalWebViewWrapper wrapper = webView.getWrapper();
        WebViewClient webViewClient = wrapper.getWebViewClient();

        if (webViewClient == null) {
            MLog.w(TAG, "no WebViewClient set");
            return;
        }

        webViewClient.onReceivedSslErrorMeco(wrapper.getWebView(), new garnolix.webkit.SslErrorHandler() {
            @Override
            public void proceed() {
                webViewHandler.proceed();
            }

            @Override
            public void cancel() {
                webViewHandler.cancel();
            }

            @Override
            public void handleMessage(Message msg) {
                webViewHandler.handleMessage(msg);
            }

            @Override
            public void dispatchMessage(Message msg) {
                webViewHandler.dispatchMessage(msg);
            }

            @Override
            public String getMessageName(Message message) {
                return webViewHandler.getMessageName(message);
            }

            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                return webViewHandler.sendMessageAtTime(msg, uptimeMillis);
            }

            @Override
            public String toString() {
                return webViewHandler.toString();
            }
        }, error, msgId);
    }

    public static WebResourceRequest shouldOverrideRequest(InternalWebViewImpl impl, WebResourceRequest request) {
        InternalWebViewWrapper wrapper = impl.getWrapper();

        WebViewClient webViewClient = wrapper.getWebViewClient();
        if (webViewClient == null) {
            MLog.w(TAG, "no WebViewClient set");
            // With no client set, the caller gets null, the same as from a client that returns
            // null.
            return null;
        }

        return webViewClient.shouldOverrideRequest(wrapper.getWebView(), request);
    }

    /**
     * setWebScrollPosition takes int, so a null Integer argument throws NullPointerException on
     * unboxing.
     */
    public static void setWebScroll(InternalWebViewImpl webView, Integer webScrollX, Integer webScrollY) {
        webView.setWebScrollPosition(webScrollX, webScrollY);
    }

    /**
     * A null Boolean throws NullPointerException when unboxed into the primitive field.
     */
    public static void setAsyncDraw(Boolean asyncDraw) {
        InternalWebViewHelper.asyncDraw = asyncDraw;
    }

    public static boolean getAsyncDraw() {
        return asyncDraw;
    }
}
