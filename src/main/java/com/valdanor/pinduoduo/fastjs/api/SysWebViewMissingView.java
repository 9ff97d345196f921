package com.valdanor.pinduoduo.fastjs.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.tencent.smtt.export.external.interfaces.IX5WebSettings;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewCallbackClient;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.StringUtil;
import com.valdanor.pinduoduo.fastjs.R;

import java.lang.reflect.Constructor;

/**
 * 系统 WebView 缺失时使用的占位 view, 所有方法均为空实现
 **/
public class SysWebViewMissingView extends FrameLayout implements WebViewBase {
    /**
     * Log tag used only by getX5Settings, the sole method in this class that writes to the Logger.
     */
    private static final String TAG = "FastJs.SysWebViewMissingView";

    /**
     * The inflated layout is this view's visible content; views passed later to the overridden
     * single-argument addView are dropped, so that layout stays the only content added by this
     * class.
     */
    public SysWebViewMissingView(Context context) {
        super(context);
        inflate(context, R.layout.sys_webview_missing_view, this);
    }

    /**
     * The listener is dropped instead of handed to FrameLayout, so touch listeners registered
     * through this view never get events from it.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        // do nothing
    }

    /**
     * Ignoring scrollTo keeps the view's scroll position fixed, which matches getWebScrollX and
     * getWebScrollY both reporting 0.
     */
    @Override
    public void scrollTo(int x, int y) {
        // do nothing
    }

    /**
     * Dropping the client is consistent with loadUrl doing nothing: no page ever loads, so there
     * would be no page callbacks to deliver anyway.
     */
    @Override
    public void setWebViewClient(FastJsWebViewClient client) {
        // do nothing
    }

    @Override
    public void setWebChromeClient(FastJsWebChromeClient client) {
        // do nothing
    }

    /**
     * Only the single-argument addView and removeView are overridden here; the other FrameLayout
     * overloads are inherited unchanged and still change the child list.
     */
    @Override
    public void addView(View view) {
        // do nothing
    }

    @Override
    public void removeView(View view) {
        // do nothing
    }

    /**
     * A new HitTestResult is built on each call instead of returning null, so callers can read its
     * fields without a null check.
     */
    @Override
    public WebView.HitTestResult getFastJsHitTestResult() {
        return new WebView.HitTestResult();
    }

    /**
     * An empty string rather than null lets callers use string methods directly; for example
     * getUrl().startsWith("http") simply yields false.
     */
    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public String getTitle() {
        return "";
    }

    /**
     * Progress stays at 0, so a caller that waits for progress to reach 100 before acting will
     * never see it finish.
     */
    @Override
    public int getProgress() {
        return 0;
    }

    @Override
    public void setDownloadListener(DownloadListener listener) {
        // do nothing
    }

    /**
     * The wrapper is not stored, so this view keeps no reference back to the FastJsWebView that
     * owns it.
     */
    @Override
    public void setFastJsWebView(FastJsWebView fastJsWebView) {
        // do nothing
    }

    @Override
    public void setNetworkAvailable(boolean networkUp) {
        // do nothing
    }

    @Override
    public void clearHistory() {
        // do nothing
    }

    /**
     * A scale of 0 is not a usable divisor: in float math 10f / getScale() gives Infinity, so
     * callers that divide by the scale need to handle this case.
     */
    @Override
    public float getScale() {
        return 0;
    }

    @Override
    public int getWebScrollX() {
        return 0;
    }

    @Override
    public int getWebScrollY() {
        return 0;
    }

    /**
     * With content height and every computed scroll value at 0, a bottom check such as scrollY +
     * extent >= range is true at once (0 + 0 >= 0).
     */
    @Override
    public int getContentHeight() {
        return 0;
    }

    /**
     * resultCallback is never invoked, so code that waits on the callback for a script result gets
     * no value and should not block on it.
     */
    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        // do nothing
    }

    @Override
    public void setWebViewCallbackClient(WebViewCallbackClient client) {
        // do nothing
    }

    @Override
    public void loadUrl(String url) {
        // do nothing
    }

    /**
     * Returns the same empty string as getUrl, so comparing the original URL with the current URL
     * always finds them equal.
     */
    @Override
    public String getOriginalUrl() {
        return "";
    }

    @Override
    public void setHorizontalScrollbarOverlay(boolean overlay) {
        // do nothing
    }

    @Override
    public void setVerticalScrollbarOverlay(boolean overlay) {
        // do nothing
    }

    @Override
    public void setInitialScale(int i) {
        // do nothing
    }

    /**
     * Each call logs, builds a new settings adapter, and tries to wrap it in a WebSettings by
     * reflection. Callers get either a WebSettings or null and must check for null. Because a new
     * object is made on each call, settings written through one returned object are not visible
     * through a later call's object, and the adapter drops them in any case.
     */
    @Override
    public WebSettings getX5Settings() {
        Logger.info(TAG, "getX5Settings: begin");

        // The setters here discard their values, and the getters return "", 0, false, or null for
        // enum-typed results, whatever was set before.
        IX5WebSettings ix5WebSettings = new IX5WebSettings() {
            @Override
            public void setLayoutAlgorithm(LayoutAlgorithm layoutAlgorithm) {
                // do nothing
            }

            // Getters that return an enum (layout algorithm, plugin state, default zoom, text
            // size) return null, so callers that switch on or dereference these values must handle
            // null.
            @Override
            public LayoutAlgorithm getLayoutAlgorithm() {
                return null;
            }

            @Override
            public void setStandardFontFamily(String s) {
                // do nothing
            }

            // Font family getters return an empty string rather than null, so string handling on
            // them will not throw.
            @Override
            public String getStandardFontFamily() {
                return "";
            }

            @Override
            public void setFixedFontFamily(String s) {
                // do nothing
            }

            @Override
            public String getFixedFontFamily() {
                return "";
            }

            @Override
            public void setSansSerifFontFamily(String s) {
                // do nothing
            }

            @Override
            public String getSansSerifFontFamily() {
                return "";
            }

            @Override
            public void setSerifFontFamily(String s) {
                // do nothing
            }

            @Override
            public String getSerifFontFamily() {
                return "";
            }

            @Override
            public void setCursiveFontFamily(String s) {
                // do nothing
            }

            @Override
            public String getCursiveFontFamily() {
                return "";
            }

            @Override
            public void setFantasyFontFamily(String s) {
                // do nothing
            }

            @Override
            public String getFantasyFontFamily() {
                return "";
            }

            @Override
            public void setMinimumFontSize(int i) {
                // do nothing
            }

            // The font size getters return 0 no matter what setter was called; for example
            // setMinimumFontSize(8) followed by getMinimumFontSize() still gives 0.
            @Override
            public int getMinimumFontSize() {
                return 0;
            }

            @Override
            public void setMinimumLogicalFontSize(int i) {
                // do nothing
            }

            @Override
            public int getMinimumLogicalFontSize() {
                return 0;
            }

            @Override
            public void setDefaultFontSize(int i) {
                // do nothing
            }

            @Override
            public int getDefaultFontSize() {
                return 0;
            }

            @Override
            public void setDefaultFixedFontSize(int i) {
                // do nothing
            }

            @Override
            public int getDefaultFixedFontSize() {
                return 0;
            }

            @Override
            public void setLoadsImagesAutomatically(boolean b) {
                // do nothing
            }

            @Override
            public boolean getLoadsImagesAutomatically() {
                return false;
            }

            @Override
            public void setBlockNetworkImage(boolean b) {
                // do nothing
            }

            @Override
            public boolean getBlockNetworkImage() {
                return false;
            }

            @Override
            public void setBlockNetworkLoads(boolean b) {
                // do nothing
            }

            @Override
            public boolean getBlockNetworkLoads() {
                return false;
            }

            @Override
            public void setJavaScriptEnabled(boolean b) {
                // do nothing
            }

            // Because the setter drops its value, setJavaScriptEnabled(true) followed by
            // getJavaScriptEnabled() still yields false; a caller that checks the flag will treat
            // scripts as off.
            @Override
            public boolean getJavaScriptEnabled() {
                return false;
            }

            @Override
            public void setAllowUniversalAccessFromFileURLs(boolean b) {
                // do nothing
            }

            @Override
            public void setAllowFileAccessFromFileURLs(boolean b) {
                // do nothing
            }

            @Override
            public void setPluginState(PluginState pluginState) {
                // do nothing
            }

            @Override
            public PluginState getPluginState() {
                return null;
            }

            @Override
            public void setPluginsPath(String s) {
                // do nothing
            }

            @Override
            public String getPluginsPath() {
                return "";
            }

            @Override
            public void setPluginsEnabled(boolean b) {
                // do nothing
            }

            @Override
            public boolean getPluginsEnabled() {
                return false;
            }

            @Override
            public void setJavaScriptCanOpenWindowsAutomatically(boolean b) {
                // do nothing
            }

            @Override
            public boolean getJavaScriptCanOpenWindowsAutomatically() {
                return false;
            }

            @Override
            public void setDefaultTextEncodingName(String s) {
                // do nothing
            }

            @Override
            public String getDefaultTextEncodingName() {
                return "";
            }

            // An empty user agent means code that appends to it ends up with only its own suffix,
            // for example "" + " suffix" gives " suffix".
            @Override
            public String getUserAgentString() {
                return "";
            }

            @Override
            public void setUserAgentString(String s) {
                // do nothing
            }

            @Override
            public void setUseWideViewPort(boolean b) {
                // do nothing
            }

            @Override
            public boolean getUseWideViewPort() {
                return false;
            }

            @Override
            public void setSupportZoom(boolean b) {
                // do nothing
            }

            @Override
            public boolean supportZoom() {
                return false;
            }

            @Override
            public void setBuiltInZoomControls(boolean b) {
                // do nothing
            }

            @Override
            public boolean getBuiltInZoomControls() {
                return false;
            }

            @Override
            public void setSupportMultipleWindows(boolean b) {
                // do nothing
            }

            @Override
            public boolean supportMultipleWindows() {
                return false;
            }

            @Override
            public void setLightTouchEnabled(boolean b) {
                // do nothing
            }

            @Override
            public boolean getLightTouchEnabled() {
                return false;
            }

            @Override
            public void setCacheMode(int i) {
                // do nothing
            }

            // Cache mode reads back as 0 whatever mode was requested, because setCacheMode ignores
            // its argument.
            @Override
            public int getCacheMode() {
                return 0;
            }

            @Override
            public void setEnableSmoothTransition(boolean b) {
                // do nothing
            }

            @Override
            public boolean enableSmoothTransition() {
                return false;
            }

            @Override
            public void setUseWebViewBackgroundForOverscrollBackground(boolean b) {
                // do nothing
            }

            @Override
            public boolean getUseWebViewBackgroundForOverscrollBackground() {
                return false;
            }

            @Override
            public void setAppCacheEnabled(boolean b) {
                // do nothing
            }

            @Override
            public void setAppCachePath(String s) {
                // do nothing
            }

            @Override
            public void setAppCacheMaxSize(long l) {
                // do nothing
            }

            @Override
            public void setDatabasePath(String s) {
                // do nothing
            }

            @Override
            public String getDatabasePath() {
                return "";
            }

            @Override
            public void setDatabaseEnabled(boolean b) {
                // do nothing
            }

            @Override
            public boolean getDatabaseEnabled() {
                return false;
            }

            @Override
            public void setDomStorageEnabled(boolean b) {
                // do nothing
            }

            @Override
            public boolean getDomStorageEnabled() {
                return false;
            }

            @Override
            public void setGeolocationDatabasePath(String s) {
                // do nothing
            }

            @Override
            public void setGeolocationEnabled(boolean b) {
                // do nothing
            }

            @Override
            public void setDefaultZoom(ZoomDensity zoomDensity) {
                // do nothing
            }

            @Override
            public ZoomDensity getDefaultZoom() {
                return null;
            }

            @Override
            public void setDisplayZoomControls(boolean b) {
                // do nothing
            }

            @Override
            public boolean getDisplayZoomControls() {
                return false;
            }

            @Override
            public void setSavePassword(boolean b) {
                // do nothing
            }

            @Override
            public boolean getSavePassword() {
                return false;
            }

            @Override
            public void setSaveFormData(boolean b) {
                // do nothing
            }

            @Override
            public boolean getSaveFormData() {
                return false;
            }

            @Override
            public void setTextSize(TextSize textSize) {
                // do nothing
            }

            @Override
            public TextSize getTextSize() {
                return null;
            }

            @Override
            public void setTextZoom(int i) {
                // do nothing
            }

            // A text zoom of 0 makes percentage scaling collapse, for example size * getTextZoom()
            // / 100 becomes 0.
            @Override
            public int getTextZoom() {
                return 0;
            }

            @Override
            public void setAllowFileAccess(boolean b) {
                // do nothing
            }

            @Override
            public boolean getAllowFileAccess() {
                return false;
            }

            @Override
            public void setRenderPriority(RenderPriority renderPriority) {
                // do nothing
            }

            @Override
            public void setNeedInitialFocus(boolean b) {
                // do nothing
            }

            @Override
            public void setNavDump(boolean b) {
                // do nothing
            }

            @Override
            public boolean getNavDump() {
                return false;
            }

            @Override
            public void setDefaultDatabasePath(boolean b) {
                // do nothing
            }

            @Override
            public void setUserAgent(String s) {
                // do nothing
            }

            @Override
            public void setUserAgent(String s, boolean b) {
                // do nothing
            }

            // Mixed content mode reads back as 0, and this adapter offers no setter override for
            // it.
            @Override
            public int getMixedContentMode() {
                return 0;
            }

            @Override
            public void setLoadWithOverviewMode(boolean b) {
                // do nothing
            }

            @Override
            public boolean getLoadWithOverviewMode() {
                return false;
            }

            @Override
            public void setMediaPlaybackRequiresUserGesture(boolean b) {
                // do nothing
            }

            @Override
            public boolean getMediaPlaybackRequiresUserGesture() {
                return false;
            }

            @Override
            public void setPluginEnabled(boolean b) {
                // do nothing
            }

            // Matches getUserAgentString by also returning an empty string, so both user agent
            // getters agree.
            @Override
            public String getUserAgent() {
                return "";
            }

            @Override
            public void setAllowContentAccess(boolean b) {
                // do nothing
            }

            @Override
            public boolean getAllowContentAccess() {
                return false;
            }
        };

        // The try covers the constructor lookup, setAccessible and newInstance together, so any of
        // them failing (a missing constructor, a security refusal, or an exception inside the
        // constructor) ends in the catch below.
        try {
            // WebSettings has no public constructor taking IX5WebSettings, so it is created reflectively
            Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(IX5WebSettings.class);
            // Logs what the lookup found, going through StringUtil.valueOf before the value
            // reaches the logger.
            Logger.info(TAG, "getX5Settings: constructor %s", StringUtil.valueOf(constructor));
            // Logs accessibility before it is forced, which shows in the log whether the
            // setAccessible call below was needed.
            Logger.info(TAG, "getX5Settings: constructor %b", constructor.isAccessible());
            // The constructor is not public, so without this call newInstance would throw
            // IllegalAccessException and the method would fall through to the null return.
            constructor.setAccessible(true);
            return constructor.newInstance(ix5WebSettings);
        } catch (Throwable e) {
            // The failure is logged at info level together with the Throwable, so its stack trace
            // is kept even though the method goes on to return null.
            Logger.info(TAG, "getX5Settings: ", e);
            // null is the failure result, so callers of getX5Settings must check for it before
            // setting anything.
            return null;
        }
    }

    /**
     * There is no loaded page, so there is no certificate to return and callers get null.
     */
    @Override
    public SslCertificate getCertificate() {
        return null;
    }

    @Override
    public Bitmap getFavicon() {
        return null;
    }

    /**
     * These overrides replace View's own scroll metrics with 0, so scrollbar math that the
     * framework runs for this view also sees zero extent, offset and range.
     */
    @Override
    public int computeVerticalScrollExtent() {
        return 0;
    }

    @Override
    public int computeVerticalScrollOffset() {
        return 0;
    }

    @Override
    public int computeVerticalScrollRange() {
        return 0;
    }

    @Override
    public int computeHorizontalScrollRange() {
        return 0;
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return 0;
    }

    @Override
    public int computeHorizontalScrollExtent() {
        return 0;
    }

    /**
     * Ignored like scrollTo, so neither scroll method moves the view, and getWebScrollX and
     * getWebScrollY stay at 0.
     */
    @Override
    public void scrollBy(int x, int y) {
        // do nothing
    }
}
