/*
 * Wraps one web engine view inside a FrameLayout and forwards most view, scroll and page calls to
 * it. At construction it picks an X5 view, a system WebView, or a placeholder view when the system
 * WebView is missing. X5 views can come from a static pool shared by all instances. preCreateX5
 * fills that pool, either at once or after a blank page finishes loading. obtainX5WebView drains
 * it, rebinding each pooled view's MutableContextWrapper to the new host context and scheduling
 * the next pre-creation. The pool, its config and a weak context reference are static, while type,
 * init status and the clear-history flag belong to each instance.
 */
package com.valdanor.pinduoduo.fastjs.api;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.melvetor.android.hybrid.core.IHybridView;
import com.melvetor.android.hybrid.core.RunningData;
import com.melvetor.android.hybrid.thread.ThreadPool;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewCallbackClient;
import com.tencent.smtt.sdk.WebViewClient;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.thread.MainThreadHandler.ThreadUtils;
import com.valdanor.pinduoduo.common.track.ErrorEventTrack;
import com.valdanor.pinduoduo.fastjs.utils.ErrorUtils;
import com.valdanor.pinduoduo.fastjs.utils.WebViewPoolConfig;
import com.valdanor.pinduoduo.fastjs.utils.X5Checker;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * <p>
 * Wrapper of WebView instance.
 * </p>
 */
public class FastJsWebView extends FrameLayout implements IHybridView {

    /**
     * Built from this instance's identity hash, so log lines from several wrappers can be told
     * apart.
     */
    private String logTag = String.format("%s][H:%s", "FastJsWebView", Integer.toHexString(System.identityHashCode(this)));


    public static boolean x5Enabled = false;

    /**
     * The custom client is only what callers pass to setWebViewClient, and getWebViewClient
     * returns it; the internal one is installed at creation and stays on the engine view until a
     * custom client replaces it.
     */
    private FastJsWebViewClient customWebViewClient;
    private FastJsWebViewClient internalWebViewClient;

    /**
     * WebView 容器，可能是 系统WebView，也可能是 X5WebView
     */
    private ViewGroup webViewContainer;

    /**
     * WebView 核心实例
     */
    private WebViewBase webView;


    /**
     * 是否需要重置webView的历史记录
     */
    private boolean needClearHistory;

    /**
     * WebView 当前的内核类型
     */
    private int webViewType;

    /**
     * WebView 初始化的状态，即由于各种原因导致的 webview 创建、初始化的差异情况
     */
    private int webViewInitStatus;

    /**
     * Held weakly, so once the cached context is collected the delayed pre-creation in
     * preCreateNextX5 does nothing.
     */
    private static WeakReference<Context> cachedContextRef;

    private FastJsWebChromeClient webChromeClient;

    private RunningData runningData = new RunningData();

    /**
     * A concurrent queue; its size() is computed by walking the queue rather than read from a
     * counter.
     */
    private static final Queue<X5WebView> x5WebViewPool =
            new ConcurrentLinkedQueue<>();
    /**
     * Null until setWebViewPoolConfig is called; while null, obtainX5WebView always creates a
     * fresh view and preCreateX5 returns at once.
     */
    private static WebViewPoolConfig poolConfig;

    public FastJsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    public FastJsWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebView();
    }

    /**
     * Creates the engine view, adds it as the only direct child filling this layout, and wires the
     * internal clients before the type is recorded.
     */
    private void initWebView() {
        internalWebViewClient = new FastJsWebViewClient();
        long startTime = SystemClock.elapsedRealtime();
        webView = createWebView();
        long createCost = SystemClock.elapsedRealtime() - startTime;
        webViewContainer = (ViewGroup) webView;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webViewContainer.setBackground(getBackground());
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // super.addView is needed because this class's addView forwards to the engine view instead
        // of adding a direct child.
        super.addView(webViewContainer, layoutParams);

        webView.setFastJsWebView(this);
        webView.setWebViewClient(internalWebViewClient);
        webView.setWebChromeClient(new FastJsWebChromeClient());

        // Must run after creation, since it inspects the concrete engine class and, for X5,
        // whether the extension is present.
        setWebViewType(webView);

        traceCreateWebView(createCost, webView);
    }

    /**
     * Static, so only the first wrapper created in the process logs its cost as cold; every later
     * one logs it as hot.
     */
    private static boolean firstCreate = true;

    /**
     * 记录内核创建耗时
     */
    private void traceCreateWebView(long createCost, WebViewBase webView) {
        // Example: a system WebView created in 40 ms by the first wrapper logs
        // cold_create_time_SYSTEM :40.
        final String webViewName = webViewTypeName(getWebViewType());

        Logger.i("FastJsWebView", "traceCreateWebView: web view name: %s", webViewName);

        Logger.i("FastJsWebView", "traceCreateWebView: %s :%d", firstCreate ? "cold_create_time_" + webViewName : "hot_create_time_" + webViewName, createCost);

        Logger.i("FastJsWebView", "traceCreateWebView: userAgent: %s", webView.getX5Settings().getUserAgentString());

        firstCreate = false;
    }

    /**
     * Tries X5 first when X5Checker allows it; any Throwable there records init status 6 and falls
     * through to the system WebView. If the system WebView also throws, a missing-WebView error
     * yields a placeholder view plus a report, and any other error is rethrown and aborts
     * construction of this wrapper.
     */
    private WebViewBase createWebView() {
        WebViewBase webView = null;
        if (X5Checker.shouldUseX5()) {
            try {
                webView = obtainX5WebView(getContext());
            } catch (Throwable e) {
                Logger.i("FastJsWebView", "getX5Instance exception %s", Log.getStackTraceString(e));

                setWebViewInitStatus(6);
            }
        }

        // Reached when X5 is not to be used or its creation threw, since obtainX5WebView otherwise
        // returns a non-null view.
        if (webView == null) {
            try {
                webView = new SysWebView(getContext());
            } catch (Throwable e) {
                Logger.d("FastJsWebView", "performCreateWebView: create system webview failed", e);
                if (ErrorUtils.isWebViewMissing(e)) {
                    Logger.e("FastJsWebView", "performCreateWebView: system webview missing");
                    SysWebViewMissingView sysWebViewMissingView = new SysWebViewMissingView(getContext());
                    reportWebViewError(e);
                    webView = sysWebViewMissingView;
                } else {
                    throw e;
                }
            }
        }
        return webView;
    }

    /**
     * 客户端缺少webview 组件 要上报的兼容性错误
     */
    private void reportWebViewError(final Throwable e) {
        // Deferred through the handler from ThreadUtils, so construction continues first;
        // getContext() is evaluated when the runnable runs, not when it is posted.
        ThreadUtils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                ErrorEventTrack.init()
                        .Context(getContext())
                        .Module(30517)
                        .Error(1)
                        .Msg(Log.getStackTraceString(e))
                        .track();
            }
        });
    }

    /**
     * Codes match webViewTypeName: an X5 view with its extension is 2 (X5), without it 3
     * (DOWNGRADE_TO_SYSTEM), the placeholder 7, and anything else 1 (SYSTEM).
     */
    private void setWebViewType(WebViewBase webView) {
        if (webView instanceof X5WebView) {
            if (((X5WebView) webView).getX5WebViewExtension() != null) {
                webViewType = 2;
            } else {
                webViewType = 3;
            }
        } else if (webView instanceof SysWebViewMissingView) {
            webViewType = 7;
        } else {
            webViewType = 1;
        }

        Logger.i(logTag, "setWebViewType : " + webViewTypeName(webViewType));

    }

    /**
     * 获取 {@link FastJsWebView} 使用的内核类型
     */
    public int getWebViewType() {
        return webViewType;
    }

    /**
     * Returns a pooled X5 view when the config is enabled and the queue yields one whose getView
     * is non-null; otherwise it builds a new view through createX5WebView, which sets status 3.
     * This also happens when polling or rebinding throws. Both the view and its inner view must
     * sit on a MutableContextWrapper, as preCreateX5 builds them, or the cast throws. A reused
     * view sets status 4, or 5 if it had already loaded a URL; in that case its history is cleared
     * and needClearHistory is raised.
     */
    X5WebView obtainX5WebView(Context context) {
        if (poolConfig != null && poolConfig.enabled) {
            // isEmpty and poll are not atomic together; a null poll after a concurrent drain falls
            // through to creation below.
            if (x5WebViewPool.isEmpty()) {
                return createX5WebView(context);
            }
            try {
                X5WebView webView = x5WebViewPool.poll();
                if (webView != null && webView.getView() != null) {
                    setWebViewInitStatus(4);
                    if (!TextUtils.isEmpty(webView.getUrl())) {
                        setWebViewInitStatus(5);
                        webView.clearHistory();
                        setNeedClearHistory(true);
                    }
                    ((MutableContextWrapper) webView.getContext()).setBaseContext(context);
                    ((MutableContextWrapper) webView.getView().getContext()).setBaseContext(context);
                    Logger.i(logTag, "get x5 from x5WebViewPool");
                    // Each pool hit schedules one replacement after preCreateDelay, so the pool
                    // refills as it is consumed.
                    preCreateNextX5(poolConfig.preCreateDelay);
                    return webView;
                }
            } catch (Throwable e) {
                Logger.i(logTag, e);
            }
            return createX5WebView(context);
        } else {
            return createX5WebView(context);
        }
    }

    /**
     * Within this class the flag is only raised, by obtainX5WebView, when a pooled view is reused
     * after it had loaded a URL.
     */
    boolean isNeedClearHistory() {
        return needClearHistory;
    }

    void setNeedClearHistory(boolean needClearHistory) {
        Logger.i(logTag, "setNeedClearHistory : " + needClearHistory);
        this.needClearHistory = needClearHistory;
    }

    private X5WebView createX5WebView(Context context) {
        setWebViewInitStatus(3);
        return new X5WebView(context);
    }

    /**
     * Runs on the main looper after delay ms. It does nothing if no context was cached, the cached
     * one was collected, or the config was cleared; otherwise it passes preConnectNext as the
     * pre-connect request.
     */
    private void preCreateNextX5(long delay) {

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cachedContextRef != null) {
                    Context context = cachedContextRef.get();
                    if (context != null && poolConfig != null) {
                        Logger.i("FastJsWebView", "preCreate next X5, context : " + context);
                        preCreateX5(context, poolConfig.preConnectNext);
                    }
                }
            }
        }, delay);

    }

    /**
     * Adds at most one view per call, and only while the pool holds fewer than maxPoolSize. For
     * example, with maxPoolSize 2, one pooled view means one more is built, and two means nothing
     * is. When both needPreConnect and the config's preConnect are true, the view is pooled not
     * here but once its blank page finishes loading.
     */
    public static void preCreateX5(Context context, boolean needPreConnect) {
        if (poolConfig == null) {
            Logger.i("FastJsWebView", "poolConfig is empty, return");
            return;
        }
        if (poolConfig.enabled && x5WebViewPool.size() < poolConfig.maxPoolSize) {
            if (context == null) {
                Logger.i("FastJsWebView", "context is null, return");
                return;
            }
            // Replaced only once the previous context is gone, so the first live context passed in
            // is the one later scheduled pre-creation uses.
            if (cachedContextRef == null || cachedContextRef.get() == null) {
                cachedContextRef = new WeakReference<>(context);
            }
            long startTime = System.currentTimeMillis();
            // Wrapping lets obtainX5WebView later swap in the host's context without rebuilding
            // the view.
            MutableContextWrapper mutableContextWrapper = new MutableContextWrapper(context);
            X5WebView x5WebView = null;
            try {
                x5WebView = new X5WebView(mutableContextWrapper);
                if (needPreConnect && poolConfig.preConnect) {
                    Logger.i("FastJsWebView", "preCreateX5 and preConnect");
                    preLoadBlankPage(x5WebView);
                    return;
                }
            } catch (Throwable e) {
                // A failed construction leaves x5WebView null, so nothing is pooled; a failure
                // thrown after construction, such as from preLoadBlankPage, still pools the view
                // below.
                Logger.i("FastJsWebView", e);
            }
            if (x5WebView != null) {
                x5WebViewPool.add(x5WebView);
            }
            Logger.d("FastJsWebView", "preCreateX5 cost : " + (System.currentTimeMillis() - startTime) + ", poolSize : " + x5WebViewPool.size());
        } else {
            Logger.i("FastJsWebView", "poolConfig : " + poolConfig.toString() + ", poolSize : " + x5WebViewPool.size());

        }
    }


    /**
     * Installs a client that pools the view the first time any page finishes, then starts loading
     * a fixed blank page. The pageLoaded flag keeps repeated onPageFinished calls from adding the
     * same view twice. This client stays on the view until a wrapper that takes it installs its
     * internal client in initWebView.
     */
    private static boolean preLoadBlankPage(final X5WebView webView) {
        webView.setWebViewClient(new WebViewClient() {

            boolean pageLoaded = false;

            @Override
            public void onPageFinished(WebView view, String s) {
                super.onPageFinished(view, s);
                Logger.i("FastJsWebView", "preLoadUrl : " + s);
                if (!pageLoaded) {
                    pageLoaded = true;
                    Logger.i("FastJsWebView", "add to x5WebViewPool");
                    x5WebViewPool.add(webView);
                }
            }
        });
        webView.loadUrl("https://mobile.market.example/sjs_blank_page.html");
        return true;
    }

    /**
     * 设置 WebView 预创建容器的 config
     */
    public static void setWebViewPoolConfig(WebViewPoolConfig poolConfig) {
        // Applies to later obtain and pre-create calls; views already pooled stay pooled even if
        // the new config is disabled or smaller.
        Logger.i("FastJsWebView", "setWebViewPoolConfig : " + poolConfig);
        FastJsWebView.poolConfig = poolConfig;
    }

    /**
     * Holds the last code written during creation: 3 for a new X5 view, 4 or 5 for a pooled one, 6
     * when X5 creation threw. It stays 0 when X5 was never attempted.
     */
    public int getWebViewInitStatus() {
        return this.webViewInitStatus;
    }

    public void setWebViewInitStatus(int webViewStatus) {
        this.webViewInitStatus = webViewStatus;
    }

    /**
     * 设置是否允许WebViews 内容调试。
     */
    @Deprecated
    public void setWebContentsDebuggingEnabled(boolean debug) {
        // Routes to the static debugging switch of whichever engine this wrapper uses; for the
        // placeholder view nothing happens.
        if (webView instanceof SysWebView) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                android.webkit.WebView.setWebContentsDebuggingEnabled(debug);
            }
        } else if (webView instanceof X5WebView) {
            com.tencent.smtt.sdk.WebView.setWebContentsDebuggingEnabled(debug);
        }
    }

    /**
     * Replaces the internal client on the engine view. Until this is called, getWebViewClient
     * returns null rather than the internal client.
     */
    public void setWebViewClient(FastJsWebViewClient webViewClient) {
        this.customWebViewClient = webViewClient;
        webView.setWebViewClient(webViewClient);
    }

    public void setWebChromeClient(FastJsWebChromeClient webViewChromeClient) {
        this.webChromeClient = webViewChromeClient;
        webView.setWebChromeClient(webViewChromeClient);
    }

    public FastJsWebViewClient getWebViewClient() {
        return customWebViewClient;
    }

    public FastJsWebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    public RunningData getRunningData() {
        return runningData;
    }

    public void setRunningData(RunningData runningData) {
        this.runningData = runningData;
    }

    /**
     * Children go into the engine view, not into this FrameLayout, which holds only the engine
     * container.
     */
    public void addView(View view) {
        webView.addView(view);
    }

    public void removeView(View view) {
        webView.removeView(view);
    }

    public void setWebViewCallbackClient(WebViewCallbackClient webViewCallbackClient) {
        webView.setWebViewCallbackClient(webViewCallbackClient);
    }

    /**
     * Container-level view properties go to webViewContainer, which is the same object as webView
     * seen as a ViewGroup.
     */
    public void setScrollBarStyle(int scrollBarStyle) {
        webViewContainer.setScrollBarStyle(scrollBarStyle);
    }

    public void setHorizontalScrollbarOverlay(boolean enable) {
        webView.setHorizontalScrollbarOverlay(enable);
    }

    public void setVerticalScrollbarOverlay(boolean enable) {
        webView.setVerticalScrollbarOverlay(enable);
    }

    public void computeScroll() {
        webViewContainer.computeScroll();
    }

    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        return webViewContainer.requestChildRectangleOnScreen(child, rectangle, immediate);
    }


    /**
     * Keeps the container's background in step with this layout; the null check covers calls made
     * from the super constructor before initWebView has set the container.
     */
    public void setBackground(Drawable background) {
        super.setBackground(background);
        if (webViewContainer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webViewContainer.setBackground(background);
        }
    }

    /**
     * Unlike setBackground, this setter and setBackgroundResource apply only to the container and
     * leave this layout's own background untouched.
     */
    public void setBackgroundColor(int color) {
        if (webViewContainer != null) {
            webViewContainer.setBackgroundColor(color);
        }
    }

    public void setBackgroundResource(int resid) {
        if (webViewContainer != null) {
            webViewContainer.setBackgroundResource(resid);
        }
    }

    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (webViewContainer != null) {
            webViewContainer.setVisibility(visibility);
        }
    }

    /**
     * Below API 16 these scrollbar getters return 0 instead of asking the container.
     */
    public int getScrollBarDefaultDelayBeforeFade() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return webViewContainer.getScrollBarDefaultDelayBeforeFade();
        }
        return 0;
    }

    public int getScrollBarFadeDuration() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return webViewContainer.getScrollBarFadeDuration();
        }
        return 0;
    }

    public int getScrollBarSize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return webViewContainer.getScrollBarSize();
        }
        return 0;
    }

    public int getScrollBarStyle() {
        return webViewContainer.getScrollBarStyle();
    }

    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return webViewContainer.requestFocus(direction, previouslyFocusedRect);
    }

    public SslCertificate getCertificate() {
        return webView.getCertificate();
    }

    public void setNetworkAvailable(boolean networkUp) {
        webView.setNetworkAvailable(networkUp);
    }

    /**
     * Settings come back as the X5 WebSettings type through getX5Settings, whichever engine is in
     * use.
     */
    public WebSettings getSettings() {
        return webView.getX5Settings();
    }

    public void setInitialScale(int scaleInPercent) {
        webView.setInitialScale(scaleInPercent);
    }

    public WebView.HitTestResult getHitTestResult() {
        return webView.getFastJsHitTestResult();
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public String getOriginalUrl() {
        return webView.getOriginalUrl();
    }

    public String getTitle() {
        return webView.getTitle();
    }

    public Bitmap getFavicon() {
        return webView.getFavicon();
    }

    public int getProgress() {
        return webView.getProgress();
    }

    public int getContentHeight() {
        return webView.getContentHeight();
    }

    public float getScale() {
        return webView.getScale();
    }

    public void clearWebHistory() {
        webView.clearHistory();
    }

    public void setDownloadListener(DownloadListener listener) {
        webView.setDownloadListener(listener);
    }

    public int computeHorizontalScrollRange() {
        return webView.computeHorizontalScrollRange();
    }

    public int computeHorizontalScrollOffset() {
        return webView.computeHorizontalScrollOffset();
    }

    public int computeVerticalScrollRange() {
        return webView.computeVerticalScrollRange();
    }

    public int computeVerticalScrollOffset() {
        return webView.computeVerticalScrollOffset();
    }

    public int computeVerticalScrollExtent() {
        return webView.computeVerticalScrollExtent();
    }

    public int computeHorizontalScrollExtent() {
        return webView.computeHorizontalScrollExtent();
    }

    public void scrollBy(int x, int y) {
        webViewContainer.scrollBy(x, y);
    }

    public void scrollTo(int x, int y) {
        webViewContainer.scrollTo(x, y);
    }

    public void setOnTouchListener(OnTouchListener onTouchListener) {
        webViewContainer.setOnTouchListener(onTouchListener);
    }

    public int getWebScrollX() {
        return webView.getWebScrollX();
    }

    public int getWebScrollY() {
        return webView.getWebScrollY();
    }

    /**
     * 在主线程中向 webview 注入 js，非主线程时切换到主线程执行。
     */
    @Override
    public void evaluateJavascript(final String js, final android.webkit.ValueCallback callback) {
        // Compares loopers to detect the main thread. From any other thread the call is queued on
        // ThreadPool.mainHandler, so there the callback never runs before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJs(js, callback);
        } else {
            ThreadPool.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    evaluateJs(js, callback);
                }
            });
        }
    }

    /**
     * 向 Webview 中注入 js
     */
    private void evaluateJs(String js, ValueCallback callback) {
        try {
            // Uses evaluateJavascript on API 19 and above or when the X5 extension is present; if
            // neither holds, or that call throws, the script is sent as a javascript: URL instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || hasX5Extension()) {
                /**
                 * 如果系统是4.4 以上，或者使用的X5内核，则直接使用 evaluateJavascript 来调用
                 */
                webView.evaluateJavascript(js, callback);
                return;
            }
        } catch (Throwable e) {
            Logger.e("FastJsWebView", "evaluateJavascript exception %s", Log.getStackTraceString(e));
        }
        callJsWithLoadUrl(js, callback);
    }

    /**
     * True only for an X5 view whose extension object is non-null, the same test that gives type
     * 2.
     */
    public boolean hasX5Extension() {
        return webView instanceof X5WebView && ((X5WebView) webView).getX5WebViewExtension() != null;
    }

    /**
     * 使用 loadUrl 来向 webview 中注入 js
     */
    private void callJsWithLoadUrl(String js, ValueCallback callback) {
        // This path cannot return a script result, so a non-null callback receives null right
        // after loadUrl; if loadUrl throws, the callback is not called.
        Logger.d(logTag, "callJsWithLoadUrl: " + js);
        try {
            webView.loadUrl(String.format("javascript:%s", js));
            if (null != callback) {
                callback.onReceiveValue(null);
            }
        } catch (Throwable e) {
            Logger.e("FastJsWebView", "callJsWithLoadUrl exception %s", Log.getStackTraceString(e));
        }
    }

    /**
     * Returns the engine container, not this FrameLayout.
     */
    public View getView() {
        return webViewContainer;
    }

    /**
     * 根据webview 的类型来返回打印信息。
     */
    private String webViewTypeName(int webViewType) {
        // Any code setWebViewType does not assign, such as 0 before it runs, prints UNKNOWN.
        switch (webViewType) {
            case 1:
                return "SYSTEM";
            case 2:
                return "X5";
            case 3:
                return "DOWNGRADE_TO_SYSTEM";
            case 7:
                return "WEBVIEW_NOT_AVAILABLE";
            default:
                return "UNKNOWN";
        }
    }
}
