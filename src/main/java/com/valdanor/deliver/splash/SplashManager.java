/*
 * Performs the splash query within a one-second budget and turns the response into a result code
 * for a SplashResultListener. fetchSplash schedules a timeout task and stamps the static request
 * time before sending the GET. Each response path compares elapsed uptime with that stamp: only
 * answers inside the second cancel the timeout and report a code, while later ones are only logged
 * or timed. Ready checks run on a worker thread and their results go back through the main
 * handler. A late response, or a timely one that reaches the ready check, queues a delayed
 * resource preload when it carries an advertisement config.
 */
package com.valdanor.deliver.splash;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;

import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.foundation.basekit.http.HttpUtils;
import com.valdanor.foundation.basekit.http.ParsedCallback;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class SplashManager {
    private static final String TAG = "SplashManager";

    private PddHandler mainHandler;
    private static long lastRequestTime = 0;

    public SplashManager() {
        mainHandler = ThreadPool.getInstance().newMainHandler(ThreadBiz.Startup);
    }

    public void requestSplash(AppCompatActivity activity, SplashResultListener listener) {
        PLog.i(TAG, "--splash--, getSplash");
        fetchSplash(activity, listener);
    }

    public void fetchSplash(AppCompatActivity activity, SplashResultListener listener) {
        // The timeout task and its cancellation must use the same handler, picked here from the
        // calling thread, because removeCallbacks only finds tasks on the handler they were posted
        // to.
        boolean useMainHandler = Looper.myLooper() == Looper.getMainLooper();
        PddHandler callbackHandler = useMainHandler
                ? ThreadPool.getInstance().getMainHandler(ThreadBiz.Startup)
                : ThreadPool.getInstance().getWorkerHandler(ThreadBiz.Startup);

        Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                // Runs directly on the chosen handler rather than through notifyCallback, and
                // carries code 1 with apiCode 1.
                Safe.ifPresent(listener, l -> l.onSplashResult(1, null, 1));
                PLog.w(TAG, "--splash--, request timeout");
            }
        };
        postMainTaskDelayed(callbackHandler, "splash#splashtimeout", timeoutTask, 1000);
        // Static, and the reference point read by every response path below. An answer 800 ms
        // later cancels this timeout; one 1200 ms later finds code 1 already delivered.
        lastRequestTime = SystemClock.uptimeMillis();

        HttpUtils.getWithParams("/api/logistics_roubaix/advertisement/query", null, null, new ParsedCallback<SplashConfigEntity>() {
            @Override
            public void onResult(int code, SplashConfigEntity data) {
                if (data == null || data.result == null) {
                    // Outside the window the timeout has already reported, so only the log line
                    // runs.
                    if ((SystemClock.uptimeMillis() - lastRequestTime) < 1000L) {
                        cancelTask(callbackHandler, timeoutTask);
                        notifyCallback(listener, 2, null, 0);
                    }
                    PLog.e(TAG, "--splash--, request data is null.");
                    return;
                }
                long cost = SystemClock.uptimeMillis() - lastRequestTime;
                PLog.i(TAG, "--splash--, request cost :" + cost +
                        ", response data: " + data);
                if (cost < 1000L) {
                    cancelTask(callbackHandler, timeoutTask);
                    // Saved before the isShow check, so a response that declines to show still
                    // pushes back the next request.
                    if (data.result.frequencyTime > 0) {
                        SplashFrequencyCache.setSplashFrequencyTime(data.result.frequencyTime);
                    }
                    if (!data.result.isShow) {
                        notifyCallback(listener, 3, null, 0);
                        return;
                    }
                    if (data.result.adConfig == null ||
                            data.result.sbConfig == null) {
                        notifyCallback(listener, 2, null, 0);
                        return;
                    }
                    // Runs on a worker thread; code 0 needs a positive showTime, a non-zero show
                    // type and a cached material, and any miss sends code 2.
                    Runnable showTask = new Runnable() {
                        @Override
                        public void run() {
                            if (data.getSbConfig().showTime > 0 &&
                                    data.getAdConfig().isShowTypeAvailable() &&
                                    SplashResourceManager.hasCachedResource(data.getAdConfig().materialLink)) {
                                notifyReady(listener, data);
                                PLog.i(TAG, "--splash--, splash resource is ready");
                            } else {
                                notifyCallback(listener, 2, null, 0);
                                PLog.i(TAG, "--splash--, no active splash or resource not ready");
                            }
                        }
                    };
                    postWorkerTask("splash#onResponseSuccess", showTask);
                } else {
                    // Late responses report no result code but are still timed here and can still
                    // preload below.
                    SplashEventTracker.reportSplashTiming(cost);
                }
                if (data.getAdConfig() != null) {
                    preloadResources(data.getAdConfig());
                }
            }

            @Override
            public void onRawResult(int errorCode, String errorMsg) {
                // Failures inside the window report code 2 with apiCode 2 directly on the
                // callback's thread, not through the main handler.
                if ((SystemClock.uptimeMillis() - lastRequestTime) < 1000L) {
                    cancelTask(callbackHandler, timeoutTask);
                    if (listener != null) {
                        listener.onSplashResult(2, null, 2);
                    }
                }
                PLog.e(TAG, "--splash--, splash request failed: " + errorMsg + ", code: " + errorCode);
            }
        });
    }

    private void preloadResources(SplashConfigEntity.AdvertisementConfig adConfig) {
        Runnable preloadTask = new Runnable() {
            @Override
            public void run() {
                SplashResourceManager.preloadResource(adConfig);
            }
        };
        // The preload starts one second after the response is handled.
        ThreadPool.getInstance().delayTask(ThreadBiz.Startup, "splash#preloadResources",
                preloadTask, 1000L);
    }

    private void notifyReady(SplashResultListener listener, SplashConfigEntity data) {
        if (listener != null) {
            notifyCallback(listener, 0, data, 0);
        }
    }

    /**
     * Ready, declined and failed-data results all pass through here and are posted to the main
     * handler made in the constructor.
     */
    private void notifyCallback(SplashResultListener listener, int code, SplashConfigEntity data, int apiCode) {
        if (listener == null) {
            return;
        }
        Runnable callbackTask = new Runnable() {
            @Override
            public void run() {
                listener.onSplashResult(code, data, apiCode);
            }
        };
        postMainTask(mainHandler, "splash#callbackOnMain", callbackTask);
    }

    private void postWorkerTask(String tag, Runnable runnable) {
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.Startup).post(tag, runnable);
    }

    private void postMainTask(PddHandler handler, String tag, Runnable runnable) {
        handler.post(tag, runnable);
    }

    private void postMainTaskDelayed(PddHandler handler, String tag, Runnable runnable, int delay) {
        handler.postDelayed(tag, runnable, delay);
    }

    private void cancelTask(PddHandler handler, Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
