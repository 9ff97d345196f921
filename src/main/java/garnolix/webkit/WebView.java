package garnolix.webkit;

import android.content.Context;
import android.graphics.Picture;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.widget.FrameLayout;

import com.android.meco.base.WebViewType;

import java.util.Map;

import garnolix.provider.WebViewProvider2;
import garnolix.webviewbridge.WebViewWrapperProvider;

/**
 * The WebView the app uses. It holds the kernel view chosen when it is built (Meco or system, see
 * WebViewWrapperProvider) as its only child and forwards its operations to that kernel's provider.
 */
public class WebView extends FrameLayout {
    private final WebViewWrapperProvider wrapperProvider;
    private final WebViewProvider2 provider;

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        wrapperProvider = new WebViewWrapperProvider(this);
        provider = wrapperProvider.getWebViewProvider();
        addView(wrapperProvider.getWebView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public WebViewWrapperProvider getWebViewWrapperProvider() {
        return wrapperProvider;
    }

    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        if (WebViewWrapperProvider.getWebViewType() == WebViewType.MECO) {
            meco.webkit.WebView.setWebContentsDebuggingEnabled(enabled);
        } else {
            android.webkit.WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }

    public WebSettings getSettings() {
        return provider.getSettings();
    }

    public void setWebViewClient(WebViewClient client) {
        provider.setWebViewClient(client);
    }

    public WebViewClient getWebViewClient() {
        return provider.getWebViewClient();
    }

    public void setWebChromeClient(WebChromeClient client) {
        provider.setWebChromeClient(client);
    }

    public WebChromeClient getWebChromeClient() {
        return provider.getWebChromeClient();
    }

    public void addJavascriptInterface(Object object, String name) {
        provider.addJavascriptInterface(object, name);
    }

    public void removeJavascriptInterface(String name) {
        provider.removeJavascriptInterface(name);
    }

    public void loadUrl(String url) {
        provider.loadUrl(url);
    }

    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        provider.loadUrl(url, additionalHttpHeaders);
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        provider.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        provider.evaluateJavascript(script, resultCallback);
    }

    public String getUrl() {
        return provider.getUrl();
    }

    public String getTitle() {
        return provider.getTitle();
    }

    public boolean canGoBack() {
        return provider.canGoBack();
    }

    public void goBack() {
        provider.goBack();
    }

    public WebBackForwardList copyBackForwardList() {
        return provider.copyBackForwardList();
    }

    public void clearHistory() {
        provider.clearHistory();
    }

    public void reload() {
        provider.reload();
    }

    public void stopLoading() {
        provider.stopLoading();
    }

    public void onPause() {
        provider.onPause();
    }

    public void onResume() {
        provider.onResume();
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        if (provider != null) {
            provider.setBackgroundColor(color);
        }
    }

    public void destroy() {
        provider.destroy();
    }

    /**
     * Hit-test result handed out by the providers: a type constant and its extra text.
     */
    public static class HitTestResult {
        public static final int UNKNOWN_TYPE = 0;
        public static final int PHONE_TYPE = 2;
        public static final int GEO_TYPE = 3;
        public static final int EMAIL_TYPE = 4;
        public static final int IMAGE_TYPE = 5;
        public static final int SRC_ANCHOR_TYPE = 7;
        public static final int SRC_IMAGE_ANCHOR_TYPE = 8;
        public static final int EDIT_TEXT_TYPE = 9;

        private int type = UNKNOWN_TYPE;
        private String extra;

        public HitTestResult() {
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        public int getType() {
            return type;
        }

        public String getExtra() {
            return extra;
        }
    }

    public abstract static class VisualStateCallback {
        public abstract void onComplete(long requestId);
    }

    public interface CapturePictureCallback {
        void beginCapture(View v);

        void endCapture(Picture picture);
    }

    public interface FindListener {
        void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting);
    }

    public interface PictureListener {
        void onNewPicture(WebView view, Picture picture);
    }
}
