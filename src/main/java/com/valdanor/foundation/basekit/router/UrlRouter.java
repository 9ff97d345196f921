/*
 * Lazily created singleton that turns a URL string into a Router navigation. Scheme-less URLs are
 * treated as route paths whose query parameters become string extras; URLs with a scheme go to the
 * web_activity route with the full URL under the url key.
 */
package com.valdanor.foundation.basekit.router;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeUri;
import com.valdanor.router.IRouter;
import com.valdanor.router.Router;

public class UrlRouter {

    private static volatile UrlRouter instance = null;

    private UrlRouter() {
    }

    public static UrlRouter getInstance() {
        if (instance == null) {
            synchronized (UrlRouter.class) {
                if (instance == null) {
                    instance = new UrlRouter();
                }
            }
        }

        return instance;
    }

    /**
     * 跳转界面
     *
     * @param context 上下文
     * @param url     跳转地址
     */
    public void open(Context context, String url) {
        // Request code 0 is passed through; openForResult does nothing for a null or empty url.
        openForResult(context, url, 0);
    }

    public void openForResult(Context context, String url, int requestCode) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Bundle bundle = new Bundle();
        Uri uri = Uri.parse(url);
        // For "chat/detail?id=5" the scheme is empty, so the route is "chat/detail" and the bundle
        // gets id="5".
        if (TextUtils.isEmpty(uri.getScheme())) {
            for (String key : uri.getQueryParameterNames()) {
                bundle.putString(key, SafeUri.getQueryParameter(uri, key));
            }
            Router.build(uri.getPath()).requestCode(requestCode).with(bundle).go(context);
        } else {
            bundle.putString("url", url);
            Router.build("web_activity").requestCode(requestCode).with(bundle).go(context);
        }
    }

    /**
     * 跳转界面
     *
     * @param context 上下文
     * @param url     跳转地址
     * @param bundle  参数
     */
    public void openWithBundle(Context context, String url, Bundle bundle) {
        // Unlike the other open methods, the url is used as the route as is, with no empty check
        // or query parsing.
        Router.build(url).with(bundle).go(context);
    }

    public IRouter buildRouter(String url) {
        return Router.build(url);
    }

    /**
     * 跳转界面
     *
     * @param context 上下文
     * @param url     跳转地址
     */
    public void openWithBundleForResult(Context context, String url, Bundle bundle, int requestCode) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // The caller's bundle is filled in place, so query values or the url key overwrite any
        // entries with the same name.
        if (bundle == null) {
            bundle = new Bundle();
        }

        Uri uri = Uri.parse(url);
        if (TextUtils.isEmpty(uri.getScheme())) {
            for (String key : uri.getQueryParameterNames()) {
                bundle.putString(key, SafeUri.getQueryParameter(uri, key));
            }
            Router.build(uri.getPath()).requestCode(requestCode).with(bundle).go(context);
        } else {
            bundle.putString("url", url);
            Router.build("web_activity").requestCode(requestCode).with(bundle).go(context);
        }
    }
}
