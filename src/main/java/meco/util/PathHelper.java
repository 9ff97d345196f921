/*
 * Builds the path of this core's WebView data directory inside the app's private storage, and the
 * cookie file path beneath it.
 */
package meco.util;

import android.content.Context;
import android.os.Build;

import com.android.meco.base.util.ReflectUtil;

import java.io.File;
import java.lang.reflect.Method;

import meco.logger.MLog;
import meco.webkit.WebViewFactory;

public class PathHelper {

    private static final String TAG = "PreloadHelper";
    private static final String WEBVIEW_DIR_BASENAME = "meco_webview";
    private static final String COOKIE_FILE_PATH = "Default/Cookies";

    public static String getMecoDataPath(Context ctx) {
        String path = WEBVIEW_DIR_BASENAME;
        try {
            // On P and later the suffix from WebViewFactory is appended, e.g. suffix "x"
            // gives "meco_webview_x".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The suffix is read reflectively; a non-String result keeps the plain base name.
                Method method = ReflectUtil.getMethod(WebViewFactory.class, "getDataDirectorySuffix");
                Object suffix = method.invoke(null);
                if (suffix instanceof String) {
                    path = WEBVIEW_DIR_BASENAME + "_" + suffix;
                }
            }
            // getDir makes this an absolute path. If anything above throws, the method returns the
            // bare name built so far instead.
            path = ctx.getDir(path, Context.MODE_PRIVATE).getPath();
        } catch (Throwable t) {
            MLog.w(TAG, "PathHelper.getMecoDataPath:", t);
        }
        return path;
    }

    public static String getMecoCookiePath(Context context) {
        // Appends "Default/Cookies" to the data path, so it is relative whenever getMecoDataPath
        // fell back to a bare name.
        return new File(getMecoDataPath(context), COOKIE_FILE_PATH).getPath();
    }
}
