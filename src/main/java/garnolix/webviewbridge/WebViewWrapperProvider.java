/*
 * Chooses, for each garnolix WebView, a provider backed by either the Meco kernel or the system
 * WebView, and adapts the cookie manager, WebView database and file-chooser parsing of whichever
 * kernel is current. One static, volatile webViewType, written through setWebViewType, drives both
 * paths. The constructor reads it once and keeps that wrapper for the WebView's lifetime, while
 * the static getters read it on every call, so a later change affects them but not existing
 * wrappers. setWebViewType must run before any WebView is built, because NONE makes construction
 * throw. Each construction is timed and reported, and a static flag marks the first report as a
 * cold start.
 */
package garnolix.webviewbridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.android.meco.base.WebViewType;
import com.android.meco.base.util.ReflectUtil;
import com.android.base.common.util.Stopwatch;
import com.android.meco.common.util.StringUtil;

import java.lang.reflect.InvocationTargetException;

import meco.core.MecoCoreManager;
import meco.logger.MLog;
import meco.statistic.kv.info.MecoWebViewInitInfo;
import meco.statistic.kv.info.time.MecoWebViewInitTimecostInfo;
import meco.webkit.WebViewFactory;

import garnolix.provider.WebViewProvider2;
import garnolix.provider.WebViewProvider3;
import garnolix.provider.impl.system.InternalWebViewWrapper;
import garnolix.provider.impl.system.SysWebViewWrapper;
import garnolix.webkit.CookieManager;
import garnolix.webkit.WebView;
import garnolix.webkit.WebViewDatabase;

/**
 * Holds one WebViewWrapper for a garnolix WebView, chosen by the process-wide kernel type when the
 * WebView is built. Static cookie, database and file-chooser access is routed by the type current
 * at each call.
 */
public class WebViewWrapperProvider {
    private static final String TAG = "Meco.WebViewWrapperProvider";
    /**
     * Starts as NONE; volatile so a type set on one thread is seen by WebViews built on another.
     */
    private static volatile WebViewType webViewType = WebViewType.NONE;
    /**
     * Static, so the cold-start flag is shared by every instance and cleared by the first
     * construction whose type has a report code.
     */
    private static volatile boolean firstInit = true;
    /**
     * Fixed at construction; every view and provider request on this instance goes through it.
     */
    private final WebViewProvider3 provider;
    /**
     * Null means the AB flag has not been read yet; after the first Meco construction it holds the
     * flag, or true if the read threw.
     */
    private static Boolean abDisabled = null;

    public static WebViewType getWebViewType() {
        return webViewType;
    }

    /**
     * Rejects null, logs the change and returns true whenever it does not throw; setting the same
     * type again only logs.
     */
    public static boolean setWebViewType(WebViewType webViewType) {
        if(webViewType == null){
            throw new IllegalArgumentException("Can not set null type");
        }

        // Only the MECO to SYSTEM transition notifies; SYSTEM to MECO, or NONE to anything, just
        // stores the new value.
        if(WebViewWrapperProvider.webViewType == WebViewType.MECO && webViewType == WebViewType.SYSTEM){
            //notify the core when falling back from Meco to the system kernel
            MecoCoreManager.getInstance().getDependencies().getKernelObserver().onFallbackToSystem();
        }


        MLog.i(TAG, "setWebViewType: old %s, new %s", WebViewWrapperProvider.webViewType, webViewType);
        WebViewWrapperProvider.webViewType = webViewType;
        return true;
    }

    public WebViewWrapperProvider(WebView webView){
        // The type is read once here, so a later setWebViewType never replaces this WebView's
        // wrapper.
        provider = createProviderByType(webView, webViewType);
    }

    /**
     * The stopwatch starts before the switch, so the reported time covers wrapper creation,
     * including the first AB read; under NONE the method throws before anything is reported.
     */
    private WebViewProvider3 createProviderByType(WebView webView, WebViewType webViewType){
        MLog.i(TAG, "createWebViewByType, webviewType: %s", webViewType);
        WebViewProvider3 wrapper = null;
        Stopwatch record = Stopwatch.start();
        switch (webViewType) {
            case MECO:
                // Under MECO with MecoSwitch disabled, the system wrapper is built but the stored
                // type stays MECO, so the static cookie, database and file-chooser calls still go
                // to Meco.
                wrapper = MecoSwitch.isEnabled() ? createMecoProvider(webView) : SysWebViewWrapper.create(webView);
                break;
            case SYSTEM:
                wrapper = SysWebViewWrapper.create(webView);
                break;
            case NONE:
                throw new RuntimeException("Unknown kernel type!! Must call Meco.init first!");
        }
        reportInitTimecost(record, webViewType);
        return wrapper;
    }

    /**
     * Builds the internal Meco wrapper; unless the AB flag disables it, a failure in that build
     * falls back to a system wrapper.
     */
    private WebViewProvider3 createMecoProvider(WebView webView){
        // The flag is read once per process and cached; a read that throws counts as disabled,
        // which also removes the fallback below.
        if(abDisabled == null){
            try {
                abDisabled = MecoCoreManager.getInstance().getAbConfig().a("ab_disable_meco_gen_web_ins_6150", false);
            } catch (Throwable t) {
                MLog.e(TAG, "tryCreateInternalWebViewWrapper, get AB:", t);
                abDisabled = true;
            }
        }

        if(abDisabled){
            //no fallback to the system WebView here, errors propagate
            return InternalWebViewWrapper.create(webView);
        }

        // Catching Throwable means Errors as well as exceptions from the Meco build are logged and
        // replaced by a system wrapper.
        try{
            return InternalWebViewWrapper.create(webView);
        }catch (Throwable t){
            MLog.e(TAG, "tryCreateInternalWebViewWrapper", t);
            return SysWebViewWrapper.create(webView);
        }
    }

    /**
     * Rejects null arguments, maps the type to a report code, then queues two async reports: one
     * with the cold-start flag and type code, one with the elapsed milliseconds.
     */
    private void reportInitTimecost(Stopwatch record, WebViewType type) {
        if(record == null || type == null){
            throw new IllegalArgumentException(String.format("args can not be null, record %s, webViewType %s", StringUtil.valueOf(record),
                    StringUtil.valueOf(type)));
        }

        // An empty code means the type has no mapping; such a type is only logged, nothing is
        // reported and firstInit stays set.
        String webViewTypeString = "";
        switch (type) {
            case MECO:
                webViewTypeString = "1";
                break;
            case SYSTEM:
                webViewTypeString = "3";
                break;
            case NONE:
            default:
                MLog.w(TAG, "reportWebViewInitTimecost: unknown webview type %s", type.name());
                break;
        }

        // NONE never gets here from createProviderByType, because that switch throws before timing
        // is reported.
        if(!TextUtils.isEmpty(webViewTypeString)){
            // Example: the first MECO build reports cold start "1" with type "1"; a later SYSTEM
            // build reports "2" with type "3".
            String firstInit = this.firstInit ? "1" : "2";
            MecoWebViewInitInfo.MecoWebViewInitInfoBuilder.aMecoWebViewInitInfo()
                    .withColdStart(firstInit)
                    .withWebviewType(webViewTypeString)
                    .build().asyncReport();

            // Elapsed time runs from Stopwatch.start in createProviderByType up to this read.
            MecoWebViewInitTimecostInfo.MecoWebViewInitTimecostInfoBuilder.aMecoWebViewInitTimecostInfo()
                    .withTimecost(record.elapsedMillis())
                    .build().asyncReport();

            // Cleared only after both reports are queued, so a type with no mapping never uses up
            // the cold-start flag.
            if(this.firstInit){
                this.firstInit = false;
            }
        }
    }

    /**
     * T is inferred from the caller's target type; a view of another class fails with
     * ClassCastException at the caller's assignment.
     */
    public <T extends View> T getWebView(){
        return provider.getView();
    }

    public WebViewProvider2 getWebViewProvider(){
        return provider.asWebViewProvider();
    }

    /**
     * Reads webViewType on each call; under NONE it returns null, so callers must allow for null
     * before a type is set.
     */
    public static WebViewDatabase getWebViewDatabase(Context context){
        MLog.i(TAG, "getWebViewDatabase, type %s", webViewType);
        switch (webViewType){
            case MECO:
                return wrapMecoWebViewDatabase(WebViewFactory.getProvider().getWebViewDatabase(context));
            case SYSTEM:
                return wrapSystemWebViewDatabase(android.webkit.WebViewDatabase.getInstance(context));
            default:
                return null;
        }
    }

    /**
     * Each call builds a new adapter object around the current kernel's manager, and returns null
     * under NONE.
     */
    public static CookieManager getCookieManager(){
        MLog.i(TAG, "getCookieManager, type %s", webViewType);
        switch (webViewType){
            case MECO:
                return wrapMecoCookieManager(WebViewFactory.getProvider().getCookieManager());
            case SYSTEM:
                return wrapSystemCookieManager(android.webkit.CookieManager.getInstance());
            default:
                return null;
        }
    }

    /**
     * Under NONE, and under SYSTEM below API 21, the result is null.
     */
    public static Uri[] parseFileChooserResult(int resultCode, Intent intent){
        MLog.i(TAG, "parseResult, type %s", webViewType);
        switch (webViewType){
            case MECO:
                return WebViewFactory.getProvider().getStatics().parseFileChooserResult(resultCode, intent);
            case SYSTEM:
                // FileChooserParams.parseResult exists only from API 21 (LOLLIPOP).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                } else {
                    return null;
                }
            default:
                return null;
        }
    }

    /**
     * Most methods forward to the Meco manager unchanged; the third-party methods first check
     * which kernel backs the given WebView.
     */
    private static CookieManager wrapMecoCookieManager(meco.webkit.CookieManager manager) {
        return new CookieManager() {
            @Override
            public void setAcceptCookie(boolean accept) {
                manager.setAcceptCookie(accept);
            }

            @Override
            public boolean acceptCookie() {
                return manager.acceptCookie();
            }

            // A WebView that fell back to a system wrapper is routed to the system cookie
            // manager.
            @Override
            public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
                // The view comes from the wrapper fixed when that WebView was built, so one built
                // with a system wrapper while the type is MECO is sent to the system adapter.
                View view = webView.getWebViewWrapperProvider().getWebView();
                if (view instanceof meco.webkit.WebView) {
                    manager.setAcceptThirdPartyCookies((meco.webkit.WebView) view, accept);
                } else {
                    wrapSystemCookieManager(android.webkit.CookieManager.getInstance()).setAcceptThirdPartyCookies(webView, accept);
                }
            }

            @Override
            public boolean acceptThirdPartyCookies(WebView webView) {
                View view = webView.getWebViewWrapperProvider().getWebView();
                if (view instanceof meco.webkit.WebView) {
                    return manager.acceptThirdPartyCookies((meco.webkit.WebView) view);
                }
                return wrapSystemCookieManager(android.webkit.CookieManager.getInstance()).acceptThirdPartyCookies(webView);
            }

            // File-scheme settings are static on the Meco class, so the wrapped instance is not
            // consulted.
            @Override
            protected boolean allowFileSchemeCookiesImpl() {
                return meco.webkit.CookieManager.allowFileSchemeCookies();
            }

            @Override
            protected void setAcceptFileSchemeCookiesImpl(boolean accept) {
                meco.webkit.CookieManager.setAcceptFileSchemeCookies(accept);
            }

            @Override
            public void setCookie(String url, String value) {
                manager.setCookie(url, value);
            }

            @Override
            public void setCookie(String url, String value, ValueCallback<Boolean> callback) {
                manager.setCookie(url, value, callback);
            }

            @Override
            public String getCookie(String url) {
                return manager.getCookie(url);
            }

            @Override
            public String getCookie(String url, boolean secure) {
                return manager.getCookie(url, secure);
            }

            @Override
            public void removeSessionCookie() {
                manager.removeSessionCookie();
            }

            @Override
            public void removeSessionCookies(ValueCallback<Boolean> callback) {
                manager.removeSessionCookies(callback);
            }

            @Override
            public void removeAllCookie() {
                manager.removeAllCookie();
            }

            @Override
            public void removeAllCookies(ValueCallback<Boolean> callback) {
                manager.removeAllCookies(callback);
            }

            @Override
            public boolean hasCookies() {
                return manager.hasCookies();
            }

            @Override
            public boolean hasCookies(boolean privateBrowsing) {
                return manager.hasCookies(privateBrowsing);
            }

            @Override
            public void removeExpiredCookie() {
                manager.removeExpiredCookie();
            }

            @Override
            public void flush() {
                manager.flush();
            }
        };
    }

    /**
     * Adapts the platform CookieManager, substituting older calls below API 21 and reaching two
     * overloads by reflection.
     */
    private static CookieManager wrapSystemCookieManager(android.webkit.CookieManager manager){
        return new CookieManager() {
            @Override
            public void setAcceptCookie(boolean accept) {
                manager.setAcceptCookie(accept);
            }

            @Override
            public boolean acceptCookie() {
                return manager.acceptCookie();
            }

            @Override
            public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
                // Below API 21 the setting is not applied; the cast requires the WebView to have
                // been built with a system wrapper, or it throws ClassCastException.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    manager.setAcceptThirdPartyCookies((android.webkit.WebView) webView.getWebViewWrapperProvider().getWebView(), accept);
                }
            }

            @Override
            public boolean acceptThirdPartyCookies(WebView webView) {
                // Below API 21 this returns false whatever was set earlier.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return manager.acceptThirdPartyCookies((android.webkit.WebView) webView.getWebViewWrapperProvider().getWebView());
                } else {
                    return false;
                }
            }

            @Override
            protected boolean allowFileSchemeCookiesImpl() {
                return android.webkit.CookieManager.allowFileSchemeCookies();
            }

            @Override
            protected void setAcceptFileSchemeCookiesImpl(boolean accept) {
                android.webkit.CookieManager.setAcceptFileSchemeCookies(accept);
            }

            @Override
            public void setCookie(String url, String value) {
                manager.setCookie(url, value);
            }

            @Override
            public void setCookie(String url, String value, ValueCallback<Boolean> callback) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    manager.setCookie(url, value, callback);
                } else {
                    // The pre-21 call gives no result, so the cookie is set synchronously and a
                    // non-null callback then receives true.
                    setCookie(url, value);
                    if (callback != null) {
                        callback.onReceiveValue(true);
                    }
                }
            }

            @Override
            public String getCookie(String url) {
                return manager.getCookie(url);
            }

            @Override
            public String getCookie(String url, boolean secure) {
                // This overload is called by reflection on the runtime class; any of the three
                // reflective failures is logged and null is returned.
                try {
                    return (String) ReflectUtil.invokeMethod(manager, manager.getClass(),
                            "getCookie", new Class[]{String.class, boolean.class}, new Object[]{url, secure});
                } catch (NoSuchMethodException e) {
                    MLog.e(TAG, "getCookie: ", e);
                } catch (InvocationTargetException e) {
                    MLog.e(TAG, "getCookie: ", e);
                } catch (IllegalAccessException e) {
                    MLog.e(TAG, "getCookie: ", e);
                }
                return null;
            }

            @Override
            public void removeSessionCookie() {
                manager.removeSessionCookie();
            }

            @Override
            public void removeSessionCookies(ValueCallback<Boolean> callback) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    manager.removeSessionCookies(callback);
                } else {
                    // Same pre-21 pattern as setCookie: the synchronous removal runs first, then a
                    // non-null callback receives true.
                    manager.removeSessionCookie();
                    if (callback != null) {
                        callback.onReceiveValue(true);
                    }
                }
            }

            @Override
            public void removeAllCookie() {
                manager.removeAllCookie();
            }

            @Override
            public void removeAllCookies(ValueCallback<Boolean> callback) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    manager.removeAllCookies(callback);
                } else {
                    // Same pre-21 pattern: synchronous removal of all cookies, then true to a
                    // non-null callback.
                    manager.removeAllCookie();
                    if (callback != null) {
                        callback.onReceiveValue(true);
                    }
                }
            }

            @Override
            public boolean hasCookies() {
                return manager.hasCookies();
            }

            @Override
            public boolean hasCookies(boolean privateBrowsing) {
                // Same reflective call pattern as getCookie above; a failure is logged and false
                // is returned.
                try {
                    return (boolean) ReflectUtil.invokeMethod(manager, manager.getClass(),
                            "hasCookies", new Class[]{boolean.class}, new Object[]{privateBrowsing});
                } catch (NoSuchMethodException e) {
                    MLog.e(TAG, "hasCookies: ", e);
                } catch (InvocationTargetException e) {
                    MLog.e(TAG, "hasCookies: ", e);
                } catch (IllegalAccessException e) {
                    MLog.e(TAG, "hasCookies: ", e);
                }
                return false;
            }

            @Override
            public void removeExpiredCookie() {
                manager.removeExpiredCookie();
            }

            @Override
            public void flush() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    manager.flush();
                } else {
                    // Below API 21 a CookieSyncManager is created with the core's context and
                    // synced in place of flush.
                    CookieSyncManager.createInstance(MecoCoreManager.getInstance().getContext()).sync();
                }
            }
        };
    }

    /**
     * Every method forwards to the Meco database unchanged, with no API-level checks.
     */
    private static WebViewDatabase wrapMecoWebViewDatabase(meco.webkit.WebViewDatabase webViewDatabase) {
        return new WebViewDatabase() {
            @Override
            public boolean hasUsernamePassword() {
                return webViewDatabase.hasUsernamePassword();
            }

            @Override
            public void clearUsernamePassword() {
                webViewDatabase.clearUsernamePassword();
            }

            @Override
            public boolean hasHttpAuthUsernamePassword() {
                return webViewDatabase.hasHttpAuthUsernamePassword();
            }

            @Override
            public void clearHttpAuthUsernamePassword() {
                webViewDatabase.clearHttpAuthUsernamePassword();
            }

            @Override
            public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
                webViewDatabase.setHttpAuthUsernamePassword(host, realm, username, password);
            }

            @Override
            public String[] getHttpAuthUsernamePassword(String host, String realm) {
                return webViewDatabase.getHttpAuthUsernamePassword(host, realm);
            }

            @Override
            public boolean hasFormData() {
                return webViewDatabase.hasFormData();
            }

            @Override
            public void clearFormData() {
                webViewDatabase.clearFormData();
            }
        };
    }

    /**
     * Delegates to the platform database; the HTTP auth setter and getter exist there only from
     * API 26 (O), so they are guarded below.
     */
    private static WebViewDatabase wrapSystemWebViewDatabase(android.webkit.WebViewDatabase webViewDatabase) {
        return new WebViewDatabase() {
            @Override
            public boolean hasUsernamePassword() {
                return webViewDatabase.hasUsernamePassword();
            }

            @Override
            public void clearUsernamePassword() {
                webViewDatabase.clearUsernamePassword();
            }

            @Override
            public boolean hasHttpAuthUsernamePassword() {
                return webViewDatabase.hasHttpAuthUsernamePassword();
            }

            @Override
            public void clearHttpAuthUsernamePassword() {
                webViewDatabase.clearHttpAuthUsernamePassword();
            }

            @Override
            public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
                // Below API 26 the credentials are not stored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    webViewDatabase.setHttpAuthUsernamePassword(host, realm, username, password);
                }
            }

            @Override
            public String[] getHttpAuthUsernamePassword(String host, String realm) {
                // Below API 26 an empty array is returned instead of calling the platform.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? webViewDatabase.getHttpAuthUsernamePassword(host, realm) : new String[0];
            }

            @Override
            public boolean hasFormData() {
                return webViewDatabase.hasFormData();
            }

            @Override
            public void clearFormData() {
                webViewDatabase.clearFormData();
            }
        };
    }
}
