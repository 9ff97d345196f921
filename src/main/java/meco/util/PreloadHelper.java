/*
 * Calls two static methods of WebViewChromium by reflection, loading that class through
 * WebViewFactory's provider class loader. Each Method is looked up once under double-checked
 * locking and cached in a volatile field. Any failure, including a missing class or method, is
 * logged and returned as false.
 */
package meco.util;

import android.webkit.ValueCallback;

import com.android.meco.base.util.ReflectUtil;

import java.lang.reflect.Method;

import meco.logger.MLog;
import meco.webkit.WebViewFactory;

public class PreloadHelper {

    private static final String TAG = "PreloadHelper";

    /**
     * A failed lookup leaves its field null, so the next call tries again.
     */
    private static volatile Method sPreloadUrlMethod;
    private static volatile Method sLoadImageMethod;

    public static boolean preloadUrl(String sessionType, String resourceHintJSON, ValueCallback<Integer> callback) {
        boolean result = false;
        try {
            if (sPreloadUrlMethod == null) {
                synchronized (PreloadHelper.class) {
                    if (sPreloadUrlMethod == null) {
                        Class clz = Class.forName("com.android.webview.chromium.WebViewChromium", true, WebViewFactory.getProviderClassLoader());
                        sPreloadUrlMethod = ReflectUtil.getMethod(clz, "preloadUrl", String.class, String.class, ValueCallback.class);
                    }
                }
            }
            // Static call, so the receiver is null; a non-Boolean or null return leaves the result
            // false.
            Object object = sPreloadUrlMethod.invoke(null, sessionType, resourceHintJSON, callback);
            if (object instanceof Boolean) {
                result = (Boolean) object;
            }
        } catch (Throwable t) {
            MLog.w(TAG, "PreloadHelper.preloadUrl:", t);
        }
        return result;
    }

    public static boolean loadImage(String jsonRequest, ValueCallback<byte[]> callback) {
        boolean result = false;
        try {
            if (sLoadImageMethod == null) {
                synchronized (PreloadHelper.class) {
                    if (sLoadImageMethod == null) {
                        Class clz = Class.forName("com.android.webview.chromium.WebViewChromium", true, WebViewFactory.getProviderClassLoader());
                        sLoadImageMethod = ReflectUtil.getMethod(clz, "loadImage", String.class, ValueCallback.class);
                    }
                }
            }
            // The return value is ignored, so true only means the call did not throw.
            sLoadImageMethod.invoke(null, jsonRequest, callback);
            result = true;
        } catch (Throwable t) {
            MLog.w(TAG, "PreloadHelper.loadImage:", t);
        }
        return result;
    }
}
