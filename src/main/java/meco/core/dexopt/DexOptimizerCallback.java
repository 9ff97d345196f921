package meco.core.dexopt;

import android.os.Handler;
import android.os.Looper;

/**
 * Progress of one DexOptimizer run; the handler made here runs the work.
 */
public interface DexOptimizerCallback {

    Handler createHandler(Looper looper);

    void onStart();

    void onSuccess();

    void onFail(String error);
}
