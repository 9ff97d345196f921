package meco.core.dexopt;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;

import dalvik.system.DexClassLoader;
import meco.logger.MLog;
import meco.statistic.idkey.impl.MecoDex2oatReport;

/**
 * Compiles a dex or jar ahead of its first use, on a thread of its own: loading it once through a
 * DexClassLoader makes the runtime write its optimized code.
 */
public class DexOptimizer {
    private static final String TAG = "Meco.DexOptimizer";
    private DexOptimizerCallback callback;

    public void setCallback(DexOptimizerCallback callback) {
        this.callback = callback;
    }

    public void optimize(final String dexPath, final Context context) {
        final HandlerThread thread = new HandlerThread("Meco#DexOptimizer");
        thread.start();
        final DexOptimizerCallback cb = callback;
        Handler handler = cb != null ? cb.createHandler(thread.getLooper()) : new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                MecoDex2oatReport.trackMecoDex2oatStart();
                if (cb != null) {
                    cb.onStart();
                }
                try {
                    File odexDir = context.getDir("meco_odex", Context.MODE_PRIVATE);
                    new DexClassLoader(dexPath, odexDir.getAbsolutePath(), null, context.getClassLoader());
                    MLog.i(TAG, "optimize done: %s", dexPath);
                    MecoDex2oatReport.trackMecoDex2oatSuccess();
                    if (cb != null) {
                        cb.onSuccess();
                    }
                } catch (Throwable t) {
                    MLog.e(TAG, "optimize failed: " + dexPath, t);
                    MecoDex2oatReport.trackMecoDex2oatFail(String.valueOf(t));
                    if (cb != null) {
                        cb.onFail(String.valueOf(t));
                    }
                } finally {
                    thread.quitSafely();
                }
            }
        });
    }
}
