/*
 * Loads the tronav native library once, and the optional tronavx library once, fetching tronavx on
 * demand when it cannot be loaded yet. Both loads use double-checked locking on the class with
 * volatile flags, so a failed load leaves its flag false and is retried on the next call. When
 * tronavx loads, the LoadListeners are notified asynchronously through a Handler.
 */
package com.valdanor.pdd_av_foundation.tronav;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.basekit.utils.SoLoaderUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.dynamic_so.DynamicSoUtil;

import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @Description: Lib加载类
 */
public class TronAvLoader {
    private static volatile boolean tronavLoaded = false;
    private static volatile boolean tronavxLoaded = false;

    /**
     * Copy-on-write list, so notifyLoadSuccess iterates a snapshot while listeners may be added or
     * removed on other threads.
     */
    private static final CopyOnWriteArrayList<LoadListener> loadListeners = new CopyOnWriteArrayList<>();

    public interface LoadListener {
        void onLoadSuccess();
    }

    public static boolean loadTronAv() {
        if (!tronavLoaded) {
            synchronized (TronAvLoader.class) {
                if (!tronavLoaded) {
                    tronavLoaded = loadSo("tronav");
                }
            }
        }
        // Runs on every call, whether tronav loaded or failed, so each call also retries tronavx.
        fetchAndLoadSo();
        return tronavLoaded;
    }

    private static boolean loadSo(String soName) {
        try {
            SoLoaderUtil.loadSo(soName);
            Logger2.info("TronAVApi", soName + " load succ");
            return true;
        } catch (Throwable throwable) {
            Logger2.info("TronAVApi", soName + " load failed:" + Log.getStackTraceString(throwable));
        }

        return false;
    }

    private static void loadTronAvxAndNotify() {
        if (tronavxLoaded) return;
        synchronized (TronAvLoader.class) {
            if (tronavxLoaded) return;
            // On failure the flag stays false, so a later call tries again.
            tronavxLoaded = loadSo("tronavx");;
            if (tronavxLoaded) {
                try {
                    // Posts to the calling thread's looper if it has one, else to the main looper,
                    // so listeners run later and outside the lock.
                    Looper looper = Looper.myLooper();
                    if (looper == null) {
                        looper = Looper.getMainLooper();
                    }

                    new Handler(looper).post(() -> {
                        notifyLoadSuccess();
                    });

                    Logger2.info("TronAVApi", "Post callback called");
                } catch (Throwable post) {
                    Logger2.info("TronAVApi", "Post callback failed " + Log.getStackTraceString(post));
                }
            }
        }
    }

    private static void notifyLoadSuccess() {
        Logger2.info("TronAVApi", "onLoadSucc called");
        for (LoadListener listener : loadListeners) {
            listener.onLoadSuccess();
        }
    }

    public static boolean fetchAndLoadSo() {
        loadTronAvxAndNotify();
        if (!tronavxLoaded) {
            // Asks DynamicSoUtil to fetch tronavx. When it is ready, the callback loads it
            // directly if the config flag is on. Otherwise it reruns this method, which can start
            // another fetch if the load still fails.
            DynamicSoUtil.fetchSo(Collections.singletonList("tronavx"), new DynamicSoUtil.DynamicSoReadyCallback() {
                @Override
                public void onReady(String name) {
                    Logger2.info("TronAVApi", "checkAndFetchSo onReady " + name);
                    if (SafeFormatUtils.safeParseBoolean(ExpConfigShell.getInstance().getConfig("ab_tronavx_load_opti_6800", "false"))) {
                        Logger2.info("TronAVApi", "load tronavx inner");
                        loadTronAvxAndNotify();
                    } else {
                        fetchAndLoadSo();
                    }
                }
            });
        }

        // May be false while a fetch is pending; a later success is then reported only through the
        // listeners.
        return tronavxLoaded;
    }
}
