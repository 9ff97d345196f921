/*
 * Gets the platform's default WebView user agent and caches it in a static volatile field, so
 * later calls return the cached value at once. When the caller is off the main thread and asks for
 * it, the lookup is posted to the main thread and the caller blocks on a latch until it finishes.
 * Otherwise the lookup runs on the calling thread.
 */
package meco.util;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.android.meco.base.thread.MainThreadHandler;

import java.util.concurrent.CountDownLatch;

import meco.logger.MLog;

public class SystemUAUtils {
    private static final String TAG = "Meco.SystemUAUtils";
    /**
     * Caches the user agent. A null or empty result is not treated as cached, so the next call
     * tries the lookup again.
     */
    private static volatile String SYSTEM_UA;

    public static String depositDefaultUserAgent(final Context context, boolean forceInUI) {
        MLog.i(TAG, "depositDefaultUserAgent, safe mode: %b", forceInUI);
        // The early return only happens after a non-empty value was stored, for example by an
        // earlier call on any thread.
        if (!TextUtils.isEmpty(SYSTEM_UA)) {
            MLog.i(TAG, "depositDefaultUserAgent, return ua: %s", SYSTEM_UA);
            return SYSTEM_UA;
        }
        // On the main thread the lookup always runs directly, even with forceInUI true, because
        // posting to the main thread and then waiting there would never finish.
        if (Looper.myLooper() != Looper.getMainLooper() && forceInUI) {
            //非UI线程调用时，转到UI线程获取UserAgent
            try {
                // With a count of one, the await below returns only after the posted runnable has
                // written SYSTEM_UA and counted down.
                final CountDownLatch builtInUALatch = new CountDownLatch(1);
                MLog.i(TAG, "depositDefaultUserAgent, try to get ua from ui thread force");
                MainThreadHandler.getInstance().postDelayed("Meco#depositDefaultUserAgent", new Runnable() {
                    @Override
                    public void run() {
                        SystemUAUtils.SYSTEM_UA = getSystemUserAgentSafe(context);
                        MLog.i(TAG, "depositDefaultUserAgent, get ua from ui thread force: %s", SYSTEM_UA);
                        builtInUALatch.countDown();
                    }
                }, 0L);
                // If the wait is interrupted, the catch below logs it and the method returns
                // whatever SYSTEM_UA holds, which may still be null.
                builtInUALatch.await();
            } catch (Throwable t) {
                MLog.e(TAG, "depositDefaultUserAgent", t);
            }
        } else {
            //在当前线程直接获取并返回
            MLog.i(TAG, "depositDefaultUserAgent, get ua on origin thread");
            SYSTEM_UA = getSystemUserAgentSafe(context);
        }
        return SYSTEM_UA;
    }

    /**
     * Returns null instead of throwing, both below API 17 and when WebSettings.getDefaultUserAgent
     * throws.
     */
    private static String getSystemUserAgentSafe(final Context context) {
        String builtInUA;

        //WebSettings.getDefaultUserAgent 需要 API 17 及以上
        boolean supportLock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
        if (!supportLock) {
            MLog.i(TAG, "getSystemUserAgentSafe, sdk version below 17, return null");
            return null;
        }
        try {
            builtInUA = WebSettings.getDefaultUserAgent(context);
            return builtInUA;

        } catch (Throwable t) {
            MLog.e(TAG, "getSystemUserAgentSafe", t);
        }
        return null;

    }
}
