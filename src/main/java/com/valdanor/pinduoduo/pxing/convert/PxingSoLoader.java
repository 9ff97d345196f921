/*
 * Makes the "pxing_android" native library available before decoding. load() first asks
 * DynamicSoUtil to fetch the library and waits up to 300 ms for the ready callback to set the
 * loaded flag. It then loads the library and records success in initialized, so later calls return
 * at once. A failed attempt returns false and leaves both flags so the next call tries again.
 */
package com.valdanor.pinduoduo.pxing.convert;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.dynamic_so.DynamicSoUtil;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class PxingSoLoader {
    /**
     * Set by the fetch callback, possibly on another thread, hence atomic; once true, later waits
     * skip the fetch request.
     */
    private static final AtomicBoolean loaded = new AtomicBoolean(false);
    private static boolean initialized = false;

    private static boolean awaitLoad() {
        if (loaded.get()) {
            return true;
        }

        final CountDownLatch cd = new CountDownLatch(1);
        requestLoad("pxing_android", loaded, cd);

        try {
            // A timeout is not treated as an error; the flag read below decides, so a callback
            // arriving after 300 ms makes only a later call succeed.
            cd.await(300, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Logger2.error("PXing.SoLoader", "await error", e);
        }
        return loaded.get();
    }

    private static void requestLoad(final String key, final AtomicBoolean suc, final CountDownLatch cd) {
        loadWithCallback(new DynamicSoUtil.DynamicSoReadyCallback() {
            @Override
            public void onReady(String resource) {
                Logger2.info("PXing.SoLoader", "onReady:%s", resource);
                // on download so success
                suc.set(true);
                // 通知awaitLoad继续
                cd.countDown();
            }
        }, null);
    }

    public static boolean load() {
        if (initialized) {
            return true;
        }

        // download so if not ready
        if (!awaitLoad()) {
            return false;
        }

        try {
            DynamicSoUtil.loadSo("pxing_android");
            initialized = true;
        } catch (Throwable e) {
            // A load failure is logged and leaves initialized false, so the next load() call
            // retries the whole sequence.
            Logger2.info("PXing.SoLoader", e);
            initialized = false;
        }

        return initialized;
    }

    public static void loadWithCallback(DynamicSoUtil.DynamicSoReadyCallback cb, String str) {
        // Requests the single "pxing_android" library, passing the caller's callback and string
        // straight through.
        DynamicSoUtil.fetchSo(Collections.singletonList("pxing_android"), cb, str, true);
    }
}
