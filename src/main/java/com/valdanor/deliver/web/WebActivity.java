/*
 * Hosts one web page whose URL and display options come from the launching intent, exposes a
 * JavaScript bridge named "deliver" to it, and relays native events, bridge results, file and
 * photo picks, printer choices and video recordings back to the page. handleIntent fills url and
 * pageSettings from the intent's query parameters, and initViews reads them to hide the bar or
 * back button, set the title, configure the view and load the page. File-chooser callbacks from
 * the page are kept in fields and answered later from onActivityResult, or answered with null on
 * cancel or refused permission. When the render process dies, an A/B switch allows one rebuild
 * through configureWebView, whose clients finish the activity on a second loss. Error reporting
 * from both sets of clients shares one counter and one limit.
 */
package com.valdanor.deliver.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PddActivityThread;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.deliver.web.bean.JsApiReponse;
import com.valdanor.deliver.web.bean.WebPageSettingInfo;
import com.valdanor.deliver.web.callback.JsonResultCallback;
import com.valdanor.deliver.web.utils.CookieUtils;
import com.valdanor.deliver.web.utils.WebPageLoadVerify;
import com.valdanor.deliver.web.fastjs.FastJsInitializer;
import com.valdanor.deliver.web.module.ImageChooser;
import com.valdanor.deliver.web.module.JsBridgegetConnectedPrintersModule;
import com.valdanor.deliver.web.module.record.RecordManager;
import com.valdanor.deliver.web.tracking.WebCoreReporter;
import com.valdanor.deliver.web.tracking.WebErrorTracker;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.foundation.basekit.entity.StationPositionInfo;
import com.valdanor.foundation.basekit.functional.Consumer2;
import com.valdanor.foundation.basekit.functional.optional.SafeOptional;
import com.valdanor.foundation.basekit.utils.AbUtils;
import com.valdanor.foundation.basekit.utils.GsonUtil2;
import com.valdanor.foundation.basekit.utils.InternalStorageUtils;
import com.valdanor.foundation.basekit.utils.PermissionUtils;
import com.valdanor.foundation.basekit.utils.PictureDirUtils;
import com.valdanor.foundation.basekit.utils.RecordMode;
import com.valdanor.foundation.basekit.utils.StorageSceneType;
import com.valdanor.foundation.uikit.WebEnvChecker;
import com.valdanor.foundation.uikit.utils.KeyboardAdjuster;
import com.valdanor.foundation.uikit.utils.PhotoUtils;
import com.valdanor.foundation.uikit.utils.StatusBarUtils;
import com.valdanor.foundation.uikit.utils.UserAgentHelper;
import com.valdanor.foundation.uikit.widgets.progress.ProgressStyle;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeString;
import com.valdanor.pinduoduo.aop_defensor.SafeUri;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import garnolix.webkit.JsResult;
import garnolix.webkit.SslErrorHandler;
import garnolix.webkit.WebChromeClient;
import garnolix.webkit.WebResourceError;
import garnolix.webkit.WebSettings;
import garnolix.webkit.WebView;
import garnolix.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Serves as the bridge's result sink through onResult and as its position listener through
 * onPosition; this instance is passed for all three JsBridgeContext arguments wherever a bridge is
 * attached.
 */
public class WebActivity extends BaseActivity implements JsonResultCallback, JsBridgeContext.PositionListener {

    private static final String TAG = "WebActivity";

    /**
     * Hosts for which back navigation closes the activity instead of stepping back through web
     * history. isAllowedUrl compares lastPageUrl's host to these entries by exact string match, so
     * subdomains do not count.
     */
    public static final List<String> allowedHosts = Arrays.asList("staging.example", "verify.example", "cashier.example");
    private WebView webView;
    private LinearLayout webContainer;
    /**
     * Start URL from the intent. Back handling uses it to avoid stepping back onto the first page,
     * and error reports pass it as the page URL.
     */
    private String url;
    private TextView titleView;
    private View barView;
    private View backButton;
    private KeyboardAdjuster touchHelper;
    /**
     * Stays null until handleIntent gets a non-empty url, so every reader goes through a null
     * check or SafeOptional.
     */
    WebPageSettingInfo pageSettings;
    /**
     * URI of the picked or captured photo; handleFileChooserResult falls back to it when the
     * result intent carries no usable URI.
     */
    private Uri photoUri;
    /**
     * Callback from the older single-file chooser entry point. It must be answered exactly once,
     * which clearFileCallbacks and handlePhotoResult do before clearing the field.
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * Callback from onShowFileChooser. When it is set, it takes precedence over uploadCallback
     * when a photo result arrives.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Set through setPrinterCallback and given the chosen printer when request code 2 returns
     * RESULT_OK.
     */
    private Consumer2<JsApiReponse> printerCallback;
    /**
     * Set by both video-record starters and given the result code when request 1 or 20002 comes
     * back.
     */
    private RecordManager recordCallback;
    /**
     * URL passed to the most recent onPageStarted; goBackOrFinish and onKeyDown check its host
     * against allowedHosts.
     */
    private String lastPageUrl = "";

    /**
     * Counts every error callback and the onDestroy check, across both the original and the
     * rebuilt view's clients.
     */
    private int errorTrackCount = 0;
    /**
     * Reporting limit read from configuration, falling back to 20 when the value cannot be parsed.
     */
    private int maxErrorTrackCount = NumberParser.parseInt(Configuration.getInstance().getConfiguration("station_web.max_report_cnt", "20"), 20);
    /**
     * Counts render-process rebuilds, and the retry branch only runs while it is below 1. A
     * nonzero value also tells the rebuilt view's onPageFinished that the current page came from a
     * rebuild.
     */
    private int renderRetryCount = 0;
    /**
     * Ensures the rebuild-success report is sent at most once.
     */
    private boolean reportedRenderGone = false;

    // 页面加载完成标记位
    int pageLoadedFlag = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fast-JS initialization runs before super.onCreate, and the hook refresh runs after it,
        // so the base activity's setup sits between the two; keep that order when moving calls.
        FastJsInitializer.ensureInit(PddActivityThread.getApplication());
        super.onCreate(savedInstanceState);
        FastJsInitializer.refreshHook();
    }

    @Override
    public int getLayoutId() {
        return R.layout.station_activity_web;
    }

    @Override
    public void handleIntent(Intent intent) {
        // A null intent leaves url and pageSettings as they were.
        if (intent == null) {
            return;
        }
        PLog.i(TAG, "push intent" + intent.toString() + "," + intent.getDataString());

        // url is replaced only when the extra is present, so an intent without it keeps the
        // earlier value.
        if (intent.hasExtra("url")) {
            url = intent.getStringExtra("url");
        }
        // A null or empty URL has nothing to show, so the activity closes at once and pageSettings
        // stays null.
        if (TextUtils.isEmpty(url)) {
            //url为空，页面无意义
            finish();
            return;
        }

        // Each option is stored as the raw query string, and later checks treat only the exact
        // text "true" as on. For example, "...?is_hide_bar=true&title=Orders" hides the bar and
        // shows "Orders" as the title until the page supplies one.
        Uri uri = Uri.parse(url);
        pageSettings = new WebPageSettingInfo();
        pageSettings.hideBackButton = SafeUri.getQueryParameter(uri, "is_hide_back_btn");
        pageSettings.hideBar = SafeUri.getQueryParameter(uri, "is_hide_bar");
        pageSettings.title = SafeUri.getQueryParameter(uri, "title");
        pageSettings.transparent = SafeUri.getQueryParameter(uri, "is_bg_transparent");
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void initViews() {
        // The helper's keyboardHeight is updated from the y position of each finger lift in
        // dispatchTouchEvent.
        touchHelper = new KeyboardAdjuster(this);
        webView = findViewById(R.id.station_base_web_view);
        barView = findViewById(R.id.station_web_bar);
        webContainer = findViewById(R.id.station_web_root);
        // The same flag also makes the status bar overlay the content and moves the status-bar
        // padding onto the web view, through isStatusBarOverlay and getStatusBarPaddingViewId.
        if (isBarHidden()) {
            SafeCalls.setVisibility(barView, View.GONE);
        }

        ImageView backBtn = findViewById(R.id.station_base_web_back_btn);
        if (isBackButtonHidden()) {
            SafeCalls.setVisibility(backBtn, View.GONE);
        }
        // The on-screen back button follows the same history rules as the system back key.
        backBtn.setOnClickListener(view -> onBackClick(view));

        titleView = findViewById(R.id.station_base_web_title);
        SafeCalls.setText(titleView, getTitleText());

        // configureWebView repeats these settings for a rebuilt view, so changes here must be
        // copied there.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.supportMultipleWindows();
        settings.setAllowContentAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(false);
        // The background is translucent only when is_bg_transparent is exactly "true"; in every
        // other case the container is white.
        if (pageSettings != null && TextUtils.equals("true", pageSettings.transparent)) {
            webView.setBackgroundColor(getResources().getColor(R.color.translucent));
            webContainer.setBackgroundResource(R.color.translucent);
        } else {
            webContainer.setBackgroundResource(R.color.white);
        }

        settings.setSaveFormData(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        // The custom user agent is applied unless the environment checker asks to skip
        // customization.
        if (!WebEnvChecker.isSkipCustomization(PddActivityThread.getApplication())) {
            settings.setUserAgentString(UserAgentHelper.getUserAgent());
        }

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Console messages and alerts are only logged, and the default handling decides
                // the outcome.
                PLog.i(TAG, "onConsoleMessage:" + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                PLog.i(TAG, "onJsAlert:" + message);
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // This switch defaults to on. When it is off, page titles reported here are
                // ignored, and only the URL parameter and onPageFinished set the title.
                if (!AbTestManager.getBoolean("ab_support_js_title_15202", true)) {
                    return;
                }
                //兼容js操作导航栏标题
                String url = Uri.decode(view.getUrl());
                if (url != null) {
                    Uri uri = Uri.parse(url);
                    String host = "";
                    if (uri != null) {
                        host = uri.getHost();
                    }
                    if (!(title != null
                            && !SafeCalls.safeEquals(url, title)
                            && !(host != null && title.contains(host))
                            && !title.contains(".png")
                            && !title.contains("www."))) {
                        return;
                    }
                    SafeCalls.setText(titleView, title);
                }
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
                // Older entry point: it keeps the single-URI callback and runs the same permission
                // and type handling.
                uploadCallback = callback;
                handleAcceptType(acceptType);
            }


            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true below tells the view that this callback will be answered later,
                // so it is kept until a result or cancel arrives.
                WebActivity.this.filePathCallback = filePathCallback;
                String[] types = fileChooserParams.getAcceptTypes();
                StringBuilder acceptTypes = new StringBuilder();
                for (int i = 0; i < types.length; i++) {
                    PLog.e(TAG, "接收到的类型为:" + types[i]);
                    if (SafeCalls.safeEquals(types[i], "")) {
                        acceptTypes.append("image/*,");
                    } else {
                        acceptTypes.append(types[i]).append(',');
                    }
                }
                handleAcceptType(acceptTypes.toString());
                return true;
            }

            // Asks for storage permission first and camera permission second. Each grant re-enters
            // this method so the next check runs, and any refusal answers the pending callbacks
            // with null. Only types containing "image" open the photo dialog; anything else
            // answers null right away.
            private void handleAcceptType(String acceptType) {
                if (!PermissionUtils.isSceneGranted(true)) {
                    PermissionUtils.requestStoragePermissions(new PermissionManager.CallBack() {
                        @Override
                        public void onSuccessCallBack() {
                            PLog.i(TAG, "request permission success");
                            handleAcceptType(acceptType);
                        }

                        @Override
                        public void onFailedCallBack() {
                            PLog.i(TAG, "request permission fail");
                            clearFileCallbacks();
                        }
                    }, true, true);
                    return;
                }
                if (!PermissionUtils.isCameraGranted()) {
                    PermissionUtils.requestPermissions(new PermissionManager.CallBack() {
                        @Override
                        public void onSuccessCallBack() {
                            PLog.i(TAG, "request permission success");
                            handleAcceptType(acceptType);
                        }

                        @Override
                        public void onFailedCallBack() {
                            PLog.i(TAG, "request permission fail");
                            clearFileCallbacks();
                        }
                    }, true, new String[]{Manifest.permission.CAMERA});
                    return;
                }
                PLog.i(TAG, "accept : " + acceptType);
                if (acceptType.contains("image")) {
                    PhotoUtils.showChoosePhotoDialogFull(WebActivity.this, new Consumer2<String>() {
                        @Override
                        public void accept(String value) {
                            acceptPath(value);
                        }

                        // Only records photoUri, as a file URI on older systems and as a
                        // FileProvider URI with authority "<package>.provider" from Android N on.
                        // The chooser callback is answered later from onActivityResult, not here.
                        public void acceptPath(String s) {
                            File file = new File(s);
                            photoUri = Uri.fromFile(file);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                photoUri = FileProvider.getUriForFile(WebActivity.this, PddActivityThread.getApplication().getPackageName() + ".provider", file);
                            }
                        }
                    }, new Consumer2<String>() {
                        @Override
                        public void accept(String s) {
                            cancel(s);
                        }

                        // Cancelling the dialog answers the page's chooser with null so it is not
                        // left waiting.
                        public void cancel(String s) {
                            clearFileCallbacks();
                        }
                    }, false, true, false, false, 0);
                } else {
                    clearFileCallbacks();
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // didCrash stays null when there is no detail or the system is below Android O.
                Boolean didCrash = null;
                if (detail != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    didCrash = detail.didCrash();
                }
                PLog.i(TAG, "onRenderProcessGone, " + didCrash);

                // The false flag marks the first view; the rebuilt view's clients pass true.
                WebErrorTracker.onRenderProcessGone(didCrash, false);

                // Rebuilds only when the switch is on and no rebuild has happened yet. If the
                // rebuild throws, the exception is logged and whatever steps had finished remain
                // in effect.
                if (AbTestManager.getBoolean("ab_try_repull_render_process_14602", false) && renderRetryCount < 1) {
                    // 触发一次重试加载挂掉的渲染进程
                    try {
                        renderRetryCount++;

                        // The URL is read before destroy so the new view can reload the same page.
                        String loadingUrl = webView.getUrl();
                        webContainer.removeView(webView);
                        webView.destroy();

                        WebView newWebView = new WebView(WebActivity.this);
                        // The replacement's clients finish the activity on the next render loss
                        // instead of rebuilding again, so repeated crashes cannot loop.
                        configureWebView(newWebView);

                        webContainer.addView(newWebView);
                        // The params come from the LinearLayout because of addView, and are
                        // widened to fill the container.
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) newWebView.getLayoutParams();
                        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        // The new view reuses the old id because getStatusBarPaddingViewId and
                        // layout lookups refer to it.
                        newWebView.setId(R.id.station_base_web_view);

                        // The field is swapped so that bridge results, JS events, back handling
                        // and onDestroy all act on the new view.
                        webView = newWebView;
                        webView.loadUrl(loadingUrl);
                    } catch (Exception e) {
                        PLog.e(TAG, Log.getStackTraceString(e));
                    }
                } else {
                    // Without a retry, the dead view is removed and destroyed and the field is
                    // nulled, so later null checks skip it, and then the activity closes.
                    webContainer.removeView(view);
                    view.destroy();
                    webView = null;
                    finish();
                }

                // Returning true reports the loss as handled, so the system does not end the app
                // process along with the renderer.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                PLog.i(TAG, "shouldOverrideUrlLoading:" + url);
                // A page the load check refuses is not opened under the "deliver" bridge.
                if (!WebPageLoadVerify.getInstance().verifyUrl(url)) {
                    return true;
                }
                // Only http and https pages are loaded in this same view; other schemes get the
                // default handling.
                String scheme = Uri.parse(url).getScheme();
                if (SafeCalls.stringEquals("http", scheme) || SafeCalls.stringEquals("https", scheme)) {
                    view.loadUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Only main-frame navigations can be blocked here, and true cancels the load. Subframe
            // requests always pass.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Newer kernels ask here instead: the page itself only loads where the check allows.
                return request.isForMainFrame() && !WebPageLoadVerify.getInstance().verifyUrl(String.valueOf(request.getUrl()));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                PLog.i(TAG, "onPageStarted:" + url);
                // Recorded at start rather than finish, so back handling sees a page even if its
                // load never completes.
                lastPageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                PLog.i(TAG, "onPageFinished:" + url);
                // The flag is never reset once set, so onResume sends onPageShow on every later
                // resume.
                pageLoadedFlag = 1;

                // The page's own title replaces the header unless it is empty or starts with
                // "http", which would mean the view is showing a URL.
                String title = webView.getTitle();
                if (!TextUtils.isEmpty(title) && !title.startsWith("http") && titleView != null) {
                    SafeCalls.setText(titleView, title);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                PLog.i(TAG, "onReceivedError, errorTrackCnt: " + errorTrackCount);

                // The limit check counts this call whether or not it reports, and once past the
                // limit nothing more goes to the tracker.
                if (trackErrorLimitReached()) {
                    return;
                }
                WebErrorTracker.onReceivedError(getUrl(), view, request, error, false);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                PLog.i(TAG, "onReceivedHttpError, errorTrackCnt: " + errorTrackCount);

                if (trackErrorLimitReached()) {
                    return;
                }
                WebErrorTracker.onReceivedHttpError(getUrl(), view, request, errorResponse, false);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                PLog.i(TAG, "onReceivedSslError, errorTrackCnt: " + errorTrackCount);

                if (trackErrorLimitReached()) {
                    return;
                }
                // The plain SSL callback reports under "web_ssl_error" with no debug text; the
                // Meco variant below reports under its own event name with its debug message.
                WebErrorTracker.onSslError(error, "", "web_ssl_error", false);
            }

            @Override
            public void onReceivedSslErrorMeco(WebView view, SslErrorHandler handler, SslError error, String debugMsg) {
                super.onReceivedSslErrorMeco(view, handler, error, debugMsg);
                PLog.i(TAG, "onReceivedSslErrorMeco, errorTrackCnt: " + errorTrackCount);

                if (trackErrorLimitReached()) {
                    return;
                }
                WebErrorTracker.onSslError(error, debugMsg, "web_ssl_error_meco", false);
            }
        });

        // Page scripts reach native code through the object named "deliver". The rebuilt view gets
        // its own bridge in configureWebView.
        webView.addJavascriptInterface(new JsBridge(new JsBridgeContext(this, this, this)), "deliver");

        //调试模式打开WebView平台调试支持
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of page contents is on only in debug builds, and only from KitKat
            // on, where the call exists.
            WebView.setWebContentsDebuggingEnabled(AppBuildInfo.isDebugMode);
        }

        // Cookies are synced before the first load so the page's first request carries them.
        if (!WebEnvChecker.isSkipCustomization(this)) {
            CookieUtils.syncCookies(this);
        }
        webView.loadUrl(url);
        // Subscribes to the message that onReceive forwards to the page as an emitPostEvent.
        registerMessageTypes(Arrays.asList("h5_notification_event"));
        backButton = findViewById(R.id.station_back_button);

        StatusBarUtils.apply(this);

    }


    private void onBackClick(View view) {
        goBackOrFinish();
    }


    public String getUrl() {
        return url;
    }

    /**
     * Answers any pending chooser with null and clears the field, so the page is never left
     * waiting and no callback is answered twice.
     */
    private void clearFileCallbacks() {
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(null);
            uploadCallback = null;
        }
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    /**
     * The array callback wins when both are set. The legacy callback gets the result URI only on
     * RESULT_OK with data, otherwise null.
     */
    private void handlePhotoResult(int requestCode, int resultCode, Intent data) {
        Logger2.log(TAG, "PHOTO_REQUEST");
        if (uploadCallback == null && filePathCallback == null) {
            return;
        }

        if (filePathCallback != null) {
            handleFileChooserResult(requestCode, resultCode, data);
            return;
        }

        Uri path = null;
        if (data != null && resultCode == RESULT_OK) {
            path = data.getData();
        } else {
            path = null;
        }

        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(path);
            uploadCallback = null;
        }
    }

    // 处理文件选择器返回的结果
    private void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        // Only results for request codes 10002 and 10003 reach the array callback; any other code
        // leaves it pending.
        if ((requestCode == 10002 || requestCode == 10003) && filePathCallback != null) {
            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == RESULT_OK) {
                // With no intent returned, the result is assumed to be a camera capture written to
                // photoUri.
                if (data == null) {
                    // If there is not data, then we may have taken a photo
                    results = new Uri[]{photoUri};
                } else {
                    String dataString = data.getDataString();
                    ClipData clipData = null;

                    clipData = data.getClipData();

                    // Clip-data items are collected first, but a non-null data string then
                    // overrides them. For example, two clip items plus a data string give a
                    // single-URI result. photoUri is used only when neither is present.
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }

                    if (dataString != null)
                        results = new Uri[]{Uri.parse(dataString)};

                    if (results == null && photoUri != null) {
                        // No uri returned, so we may have taken a photo
                        results = new Uri[]{photoUri};
                    }
                }
            }
            // Any non-OK result code sends null, and the field is cleared either way.
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The y position of each finger lift becomes the keyboard helper's keyboardHeight.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            touchHelper.keyboardHeight = (int) ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onReceive(Message2 message) {
        super.onReceive(message);
        // The message payload's "data" is wrapped as a success response and sent to the page as an
        // emitPostEvent.
        if (SafeCalls.safeEquals(message.name, "h5_notification_event")) {
            sendJsEvent("emitPostEvent", GsonUtil2.toJson(buildSuccessResponse(message.payload.opt("data"))));
        }
    }

    @Override
    public void onResult(final JSONObject jsonObject) {
        // Results may arrive off the main thread, so they are posted as a UI task, and nothing is
        // sent once the activity is finishing or the view is gone.
        if (!isFinishing() && webView != null) {
            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "WebActivity#invoke", () -> sendJsApiResponse(jsonObject));
        }
    }

    private void sendJsApiResponse(JSONObject jsonObject) {
        // The call text is onXJsApiResponse with the JSON object's string as its argument.
        final String invokeFormat = SafeString.format("onXJsApiResponse(%s)", jsonObject);
        PLog.i(TAG, "invoke:" + invokeFormat);
        if (webView != null) {
            webView.evaluateJavascript(invokeFormat, WebActivity::onJsResultIgnored);
        }
    }

    /**
     * Callback for evaluateJavascript that discards the script's return value.
     */
    private static void onJsResultIgnored(String s) {

    }

    @Override
    public void onBackPressed() {
        // The base handling runs first, then the history check in goBackOrFinish.
        super.onBackPressed();
        goBackOrFinish();
    }

    private boolean isAllowedUrl(String url) {
        Uri uri = Uri.parse(url);
        return uri == null || allowedHosts.contains(uri.getHost());
    }

    /**
     * Steps back through history only when there is history and the last page's host is not in
     * allowedHosts. When the previous entry is the start URL, the activity finishes instead of
     * showing the start page again. For example, with history [start, A] while on A, back closes
     * the activity. When the current index is 0, neither happens.
     */
    private void goBackOrFinish() {
        if (webView != null && webView.canGoBack() && !isAllowedUrl(lastPageUrl)) {
            WebBackForwardList webBackForwardList = webView.copyBackForwardList();
            if (webBackForwardList.getCurrentIndex() > 0) {
                String url = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1).getUrl();
                if (!SafeCalls.safeEquals(url, this.url)) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Follows the same rules as goBackOrFinish, but consumes the key only when it actually
        // steps back; every other case, including the start-URL case, goes to the base handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack() && !isAllowedUrl(lastPageUrl)) {
                WebBackForwardList webBackForwardList = webView.copyBackForwardList();
                if (webBackForwardList.getCurrentIndex() > 0) {
                    String url = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1).getUrl();
                    if (!SafeCalls.safeEquals(url, this.url)) {
                        webView.goBack();
                        return true;
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The page is told it is hidden on every stop, even before it has finished loading.
        sendJsEvent("onPageHide", GsonUtil2.toJson(buildSuccessResponse(null)));
    }

    private <T> JsApiReponse buildSuccessResponse(T data) {
        // Every native event uses success = true, code 0 and message "ok", with the given data.
        return new JsApiReponse<>(true, 0, "ok", data);
    }

    /**
     * data must be JSON object text, because new JSONObject throws otherwise. Any exception is
     * printed and the event is dropped. The call sent is onXNativeEvent with {"name": eventName,
     * "response": data}.
     */
    private void sendJsEvent(String eventName, String data) {
        JSONObject eventObject = new JSONObject();
        try {
            eventObject.put("name", eventName);
            eventObject.put("response", new JSONObject(data));
            String jsEvent = String.format("onXNativeEvent(%s)", eventObject);
            PLog.i(TAG, "jsEvent:" + jsEvent);
            webView.evaluateJavascript(jsEvent, WebActivity::onJsResultIgnored);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPageShow is sent only after a page has finished loading at least once.
        if (pageLoadedFlag == 1) {
            sendJsEvent("onPageShow", GsonUtil2.toJson(buildSuccessResponse(null)));
        }
    }

    @Override
    public void onPosition(StationPositionInfo stationPositionInfo) {
        // Returns the chosen position to the caller with result code 1111 under the extra
        // "position_info", then closes.
        Intent intent = new Intent();
        intent.putExtra("position_info", stationPositionInfo);
        setResult(1111, intent);
        finish();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // This switch defaults to off, which means a full cleanup: load a blank page, clear
            // history and detach the view from its parent before destroying it. With the switch
            // on, the view is only destroyed.
            if (!AbTestManager.getBoolean("ab_rm_web_destory_code_15202", false)) {
                webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                webView.clearHistory();

                ((ViewGroup) webView.getParent()).removeView(webView);
            }

            webView.destroy();
            webView = null;
        }
        super.onDestroy();

        // The check counts this call too. For example, with a limit of 20 and 20 counted errors,
        // the count becomes 21 and that value is reported; with 19 errors, it only reaches 20 and
        // nothing is reported.
        if (trackErrorLimitReached()) {
            WebErrorTracker.trackHighFrequency(errorTrackCount);
        }
    }

    @Override
    public int getStatusBarPaddingViewId() {
        // With the bar hidden, the web view takes the status-bar padding; otherwise the bar does.
        return isBarHidden() ? R.id.station_base_web_view : R.id.station_web_bar;
    }

    @Override
    public boolean isStatusBarOverlay() {
        return isBarHidden();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 1 and 20002 come from the two video-record starters and are forwarded whatever
        // their result. Codes 2, 10002, 10003 and 10004 are handled only on RESULT_OK. A cancelled
        // result with any other code clears the chooser callbacks.
        PLog.i(TAG, " requestCode=%s,resultCode=%s", requestCode, resultCode);
        if (requestCode == 1 || requestCode == 20002) {
            //关闭录视频
            if (recordCallback != null) {
                showTip("", ProgressStyle.BLACK);
                recordCallback.onCompressResult(resultCode);
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            //打印机选择完成
            ArrayList<JsBridgegetConnectedPrintersModule.JsPrinter> printerInfos = new ArrayList<>();
            // Builds a one-printer list from the uuid, name and isDefault extras, and reads data
            // without a null check.
            JsBridgegetConnectedPrintersModule.JsPrinter jsPrinter = new JsBridgegetConnectedPrintersModule.JsPrinter();
            jsPrinter.uuid = data.getStringExtra("uuid");
            jsPrinter.name = data.getStringExtra("name");
            jsPrinter.isDefault = data.getBooleanExtra("isDefault", false);
            printerInfos.add(jsPrinter);
            JsBridgegetConnectedPrintersModule.PrintersData printersData = new JsBridgegetConnectedPrintersModule.PrintersData();
            printersData.list = printerInfos;
            JsApiReponse response = new JsApiReponse<>(true, 0, "success", printersData);
            if (printerCallback != null) {
                printerCallback.accept(response);
            }
        } else if (10003 == requestCode && resultCode == RESULT_OK) {
            // For a single pick, the resolved path goes to ImageChooser first, then the same
            // intent answers the web chooser.
            String dataString = getFilePathFromIntent(data);
            ImageChooser.dispatchResult(true, dataString);
            handlePhotoResult(requestCode, resultCode, data);
        } else if (10004 == requestCode && resultCode == RESULT_OK) {
            // A multiple pick goes only to ImageChooser, and the web chooser callbacks are not
            // answered here.
            String[] filePaths = getFilePathsFromClipData(data);
            ImageChooser.dispatchResults(true, filePaths);
        } else if (10002 == requestCode && resultCode == RESULT_OK) {
            // For a camera capture, ImageChooser gets a null path, and the web chooser usually
            // receives photoUri through the null-data fallback.
            ImageChooser.dispatchResult(true, (String) null);
            handlePhotoResult(requestCode, resultCode, data);
        } else if (resultCode == RESULT_CANCELED) {
            //取消
            clearFileCallbacks();
        }
    }

    /**
     * Keeps only the latest callback, and an earlier one is replaced without being called.
     */
    public void setPrinterCallback(Consumer2<JsApiReponse> printerCallback) {
        PLog.i(TAG, "selectPrinter");
        this.printerCallback = printerCallback;
    }

    /**
     * 从intent中获得文件的真实路径
     */
    private String getFilePathFromIntent(Intent data) {
        // Returns "" when the intent or its data URI is missing.
        if (data == null) {
            return "";
        }
        Uri uri = data.getData();
        return resolveUriPath(uri);
    }

    /**
     * 获得多图片选择时的数组，如果Intent中未解析出ClipData形式给出的uri，就从普通data给出的uri中获取
     */
    private String[] getFilePathsFromClipData(Intent data) {
        // Without clip data, getItemCount throws a NullPointerException that is caught, so a
        // single pick falls through to the data URI and returns a one-element array. Returns null
        // when neither source gives a non-empty path.
        if (data == null) {
            return null;
        }

        try {
            ClipData clipData = data.getClipData();
            int count = clipData.getItemCount();
            String[] results = new String[count];
            for (int i = 0; i < count; i++) {
                ClipData.Item item = clipData.getItemAt(i);
                Uri dataUri = item.getUri();
                String path = resolveUriPath(dataUri);
                results[i] = path;
            }
            return results;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String path = getFilePathFromIntent(data);
            if (!TextUtils.isEmpty(path)) {
                return new String[]{path};
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps a URI to a file path. For a media document, the part after the colon becomes the row
     * id: "image:42" gives the selection "_id=42" on external images. For a download document, the
     * id is appended to the public downloads URI. Other document providers give "". Plain content
     * URIs are queried directly and file URIs return their path. A failed query can return null.
     */
    private String resolveUriPath(Uri uri) {
        if (uri == null) {
            return "";
        }
        String path = "";
        if (DocumentsContract.isDocumentUri(this, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                String id = SafeCalls.split(docId, ":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                path = queryDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                Uri docUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), SafeString.parseLong(docId));
                path = queryDataColumn(docUri, null);
            }
        } else if (SafeCalls.stringEquals("content", uri.getScheme())) {
            path = queryDataColumn(uri, null);
        } else if (SafeCalls.stringEquals("file", uri.getScheme())) {
            path = uri.getPath();
        }
        Logger2.log(TAG, path);
        return path;
    }

    /**
     * Reads the data column of the first row. It returns null when there is no cursor, no rows or
     * any exception, which is swallowed, and the cursor is closed in every case.
     */
    private String queryDataColumn(Uri uri, String select) {
        String path = null;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, select, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                }
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }


    /**
     * The file goes to internal storage when the switch allows, otherwise to external storage, and
     * is passed as the capture output through a FileProvider URI. Limits are 5 seconds and 10 *
     * 1024 * 1024 = 10485760 bytes, with the result under request code 1. Any exception is logged
     * and the recorder is not launched, although recordCallback stays set.
     */
    public void startVideoRecord(Activity activity, RecordManager recordManager) {
        this.recordCallback = recordManager;
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        try {
            File file;
            if (AbUtils.isRecordSaveInnerEnabled()) {
                File dir = InternalStorageUtils.getDirForScene(StorageSceneType.PHOTOS, this);
                file = new File(dir + File.separator + TimeStamp.getRealLocalTimeV2() + ".mp4");
                PLog.i(TAG, "record video internal file path: " + file);
            } else {
                file = createVideoFile();
                PLog.i(TAG, "record video external file path: " + file);
            }
            recordCallback.setVideoFile(file);
            Uri uri = FileProvider.getUriForFile(activity, PddActivityThread.getApplication().getPackageName() + ".provider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra("android.intent.extras.CAMERA_FACING_FRONT", 1);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, recordManager.getParams().quality);
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 5);
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 10 * 1024 * 1024L);
            activity.startActivityForResult(intent, 1);
        } catch (Exception e) {
            PLog.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * 直接拉起系统录视频，部分参数由AB开关控制
     *
     * @param activity      使用录音的activity
     * @param recordManager 录音的管理者
     */
    public void startVideoRecordWithAb(Activity activity, RecordManager recordManager) {
        this.recordCallback = recordManager;
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        try {
            File file;
            if (AbUtils.isRecordSaveInnerEnabled()) {
                File dir = InternalStorageUtils.getDirForScene(StorageSceneType.PHOTOS, this);
                file = new File(dir + File.separator + TimeStamp.getRealLocalTimeV2() + ".mp4");
                PLog.i(TAG, "record video internal file path: " + file);
            } else {
                file = createVideoFile();
                PLog.i(TAG, "record video external file path: " + file);
            }
            recordCallback.setVideoFile(file);
            Uri uri = FileProvider.getUriForFile(activity, PddActivityThread.getApplication().getPackageName() + ".provider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            if (AbTestManager.getBoolean("ab_facing_front_abandon_14601", true)) {
                intent.putExtra("android.intent.extras.CAMERA_FACING_FRONT", 1);
            }
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, recordManager.getParams().quality);
            if (AbTestManager.getBoolean("ab_extra_dura_abandon_14601", false)) {
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 5);
            }
            if (AbTestManager.getBoolean("ab_size_limit_abandon_14601", false)) {
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 10 * 1024 * 1024L);
            }
            activity.startActivityForResult(intent, 20002);
        } catch (Exception e) {
            PLog.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * 传递给外部录像机纯路径文件
     *
     * @return 录像机路径
     */
    private File createVideoFile() {
        File file = null;
        if (SafeCalls.safeEquals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)) {
            // 创建保存视频的文件夹
            String dir = SafeCalls.getAbsolutePath(PictureDirUtils.getCategoryDir(RecordMode.WEB_RECORD_VIDEO));
            File dirFile = new File(dir);
            // 如果不存在，创建文件夹
            if (!SafeCalls.exists(dirFile) && !dirFile.mkdirs()) {
                PLog.e("TAG", "文件夹创建失败");
                return null;
            }
            String time = String.valueOf(TimeStamp.getRealLocalTimeV2());
            String picName = "V" + SafeIndexUtils.substring(time, 7);
            file = new File(dirFile + File.separator + picName + ".mp4");
            PLog.i(TAG, "" + SafeCalls.getAbsolutePath(file));
        }
        return file;
    }

    /**
     * True only for the exact text "true"; a missing pageSettings counts as "false".
     */
    public boolean isBarHidden() {
        return TextUtils.equals("true", SafeOptional.ofNullable(pageSettings).map(info -> info.hideBar).orElse("false"));
    }

    /**
     * 是否隐藏返回键
     */
    public boolean isBackButtonHidden() {
        // Same rule as isBarHidden, applied to the is_hide_back_btn parameter.
        return TextUtils.equals("true", SafeOptional.ofNullable(pageSettings).map(info -> info.hideBackButton).orElse("false"));
    }

    /**
     * 获取标题
     */
    public String getTitleText() {
        // Falls back to an empty title when no settings were parsed.
        return SafeOptional.ofNullable(pageSettings).map(info -> info.title).orElse("");
    }

    /**
     * Rebuild-time copy of initViews' setup for the new view. Its clients pass true to the
     * tracker, finish the activity on render loss, and report the rebuild's first finished page
     * once.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.supportMultipleWindows();
        settings.setAllowContentAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(false);
        if (pageSettings != null && TextUtils.equals("true", pageSettings.transparent)) {
            webView.setBackgroundColor(getResources().getColor(R.color.translucent));
            webContainer.setBackgroundResource(R.color.translucent);
        } else {
            webContainer.setBackgroundResource(R.color.white);
        }

        settings.setSaveFormData(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        if (!WebEnvChecker.isSkipCustomization(PddActivityThread.getApplication())) {
            settings.setUserAgentString(UserAgentHelper.getUserAgent());
        }

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                PLog.i(TAG, "onConsoleMessage:" + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                PLog.i(TAG, "onJsAlert:" + message);
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
                uploadCallback = callback;
                handleAcceptType(acceptType);
            }


            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                WebActivity.this.filePathCallback = filePathCallback;
                String[] types = fileChooserParams.getAcceptTypes();
                StringBuilder acceptTypes = new StringBuilder();
                for (int i = 0; i < types.length; i++) {
                    PLog.e(TAG, "接收到的类型为:" + types[i]);
                    if (SafeCalls.safeEquals(types[i], "")) {
                        acceptTypes.append("image/*,");
                    } else {
                        acceptTypes.append(types[i]).append(',');
                    }
                }
                handleAcceptType(acceptTypes.toString());
                return true;
            }

            private void handleAcceptType(String acceptType) {
                if (!PermissionUtils.isSceneGranted(true)) {
                    PermissionUtils.requestStoragePermissions(new PermissionManager.CallBack() {
                        @Override
                        public void onSuccessCallBack() {
                            PLog.i(TAG, "request permission success");
                            handleAcceptType(acceptType);
                        }

                        @Override
                        public void onFailedCallBack() {
                            PLog.i(TAG, "request permission fail");
                            clearFileCallbacks();
                        }
                    }, true, true);
                    return;
                }
                if (!PermissionUtils.isCameraGranted()) {
                    PermissionUtils.requestPermissions(new PermissionManager.CallBack() {
                        @Override
                        public void onSuccessCallBack() {
                            PLog.i(TAG, "request permission success");
                            handleAcceptType(acceptType);
                        }

                        @Override
                        public void onFailedCallBack() {
                            PLog.i(TAG, "request permission fail");
                            clearFileCallbacks();
                        }
                    }, true, new String[]{Manifest.permission.CAMERA});
                    return;
                }
                PLog.i(TAG, "accept : " + acceptType);
                if (acceptType.contains("image")) {
                    PhotoUtils.showChoosePhotoDialogFull(WebActivity.this, new Consumer2<String>() {
                        @Override
                        public void accept(String value) {
                            acceptPath(value);
                        }

                        public void acceptPath(String s) {
                            File file = new File(s);
                            photoUri = Uri.fromFile(file);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                photoUri = FileProvider.getUriForFile(WebActivity.this, PddActivityThread.getApplication().getPackageName() + ".provider", file);
                            }
                        }
                    }, new Consumer2<String>() {
                        @Override
                        public void accept(String s) {
                            cancel(s);
                        }

                        public void cancel(String s) {
                            clearFileCallbacks();
                        }
                    }, false, true, false, false, 0);
                } else {
                    clearFileCallbacks();
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                Boolean didCrash = null;
                if (detail != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    didCrash = detail.didCrash();
                }
                // A second render loss never retries: the view is removed and destroyed, the field
                // is nulled, and the activity closes.
                WebErrorTracker.onRenderProcessGone(didCrash, true);

                PLog.i(TAG, "onRenderProcessGone twice, " + didCrash);

                webContainer.removeView(view);
                view.destroy();
                WebActivity.this.webView = null;
                finish();
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                PLog.i(TAG, "shouldOverrideUrlLoading:" + url);
                // A page the load check refuses is not opened under the "deliver" bridge.
                if (!WebPageLoadVerify.getInstance().verifyUrl(url)) {
                    return true;
                }
                String scheme = Uri.parse(url).getScheme();
                if (SafeCalls.stringEquals("http", scheme) || SafeCalls.stringEquals("https", scheme)) {
                    view.loadUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Newer kernels ask here instead: the page itself only loads where the check allows.
                return request.isForMainFrame() && !WebPageLoadVerify.getInstance().verifyUrl(String.valueOf(request.getUrl()));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                PLog.i(TAG, "onPageFinished:" + url);
                lastPageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                PLog.i(TAG, "onPageFinished:" + url);
                pageLoadedFlag = 1;

                String title = webView.getTitle();
                if (!TextUtils.isEmpty(title) && !title.startsWith("http") && titleView != null) {
                    SafeCalls.setText(titleView, title);
                }

                // renderRetryCount is nonzero here only after a rebuild, so this reports that the
                // reloaded page finished, at most once.
                if (!reportedRenderGone && renderRetryCount != 0) {
                    reportedRenderGone = true;
                    WebCoreReporter.reportRepullSuccess(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                PLog.i(TAG, "onReceivedError, errorTrackCnt: " + errorTrackCount);

                if (trackErrorLimitReached()) {
                    return;
                }
                WebErrorTracker.onReceivedError(getUrl(), view, request, error, true);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                PLog.i(TAG, "onReceivedHttpError, errorTrackCnt: " + errorTrackCount);

                if (trackErrorLimitReached()) {
                    return;
                }
                WebErrorTracker.onReceivedHttpError(getUrl(), view, request, errorResponse, true);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                PLog.i(TAG, "onReceivedSslError, errorTrackCnt: " + errorTrackCount);

                if (trackErrorLimitReached()) {
                    return;
                }
                WebErrorTracker.onSslError(error, "", "web_ssl_error", true);
            }

            @Override
            public void onReceivedSslErrorMeco(WebView view, SslErrorHandler handler, SslError error, String debugMsg) {
                super.onReceivedSslErrorMeco(view, handler, error, debugMsg);
                PLog.i(TAG, "onReceivedSslErrorMeco, errorTrackCnt: " + errorTrackCount);

                if (trackErrorLimitReached()) {
                    return;
                }
                WebErrorTracker.onSslError(error, debugMsg, "web_ssl_error_meco", true);
            }

        });

        webView.addJavascriptInterface(new JsBridge(new JsBridgeContext(this, this, this)), "deliver");
    }

    /**
     * Increments the shared count, stopping at Integer.MAX_VALUE so it cannot overflow, and
     * returns true once the count is above the limit. With a limit of 20, calls 1 to 19 return
     * false, the 20th returns false and logs, and every later call returns true.
     */
    private boolean trackErrorLimitReached() {
        if (errorTrackCount < Integer.MAX_VALUE) {
            errorTrackCount++;
        }

        if (errorTrackCount > maxErrorTrackCount) {
            return true;
        } else if (errorTrackCount == maxErrorTrackCount) {
            PLog.i(TAG, "fatal exception, web track may report high frequency, oversize: " + maxErrorTrackCount);
        }
        return false;
    }

}
