/*
 * Singleton that drives per-frame sampling through Choreographer and passes results on to
 * registered listeners. The constructor picks one FrameStrategy from the protocol config and
 * attaches it. The strategy then calls postFrameCallback and removeFrameCallback to start and stop
 * a self-reposting frame callback, and every frame time is forwarded to it. Activity resume and
 * pause events reach the strategy only after the first listener is added through addCallback.
 * Strategies push results back through notifyCallbacks, and report building pulls listener and
 * config data through collectExtraData.
 */
package com.valdanor.pinduoduo.apm.caton;

import android.app.Activity;
import android.view.Choreographer;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.caton.callback.FrameDropListener;
import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.common.interfaces.ActivityLifecycleCallback;
import com.valdanor.pinduoduo.apm.common.protocol.ApmProtocolConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class FrameRecorder2 {
    private static volatile FrameRecorder2 instance = null;
    private FrameStrategy strategy;
    /**
     * Guarded by its own monitor in addCallback, notifyCallbacks and collectExtraData; as a set,
     * adding the same listener twice keeps one entry.
     */
    private Set<FrameDropListener> callbacks = new HashSet();
    /**
     * Read and written only under the callbacks lock, so the lifecycle listener is added to
     * ApmContext at most once.
     */
    private boolean registered = false;

    private Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            strategy.onFrame(frameTimeNanos);
            // The callback posts itself again after every frame, so frames keep arriving until
            // removeFrameCallback breaks the chain.
            postFrameCallback();
        }
    };

    private ActivityLifecycleCallback lifecycleCallback = new ActivityLifecycleCallback() {

        @Override
        public void onActivityResumed(Activity activity) {
            strategy.onActivityResumed(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            strategy.onActivityPaused(activity);
        }

    };

    public static FrameRecorder2 getInstance() {
        // Reads the volatile field once into a local; the lock is taken only while no instance
        // exists, and the second check inside it keeps two threads from creating two recorders.
        FrameRecorder2 catonTracker = instance;
        if (catonTracker != null) {
            return catonTracker;
        }
        synchronized (FrameRecorder2.class) {
            if (instance != null) {
                return instance;
            }
            instance = new FrameRecorder2();
            return instance;
        }
    }

    private FrameRecorder2() {
        // The strategy is fixed for the life of the singleton, and attach runs here, so the
        // strategy holds this recorder before it can start frames or receive lifecycle events.
        strategy = ApmProtocolConfig.getInstance().isFrameRateMonitorEnabled() ? new FrameRateMonitor() : new ReleaseFrameStrategy();
        strategy.attach(this);
    }

    void postFrameCallback() {
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    void removeFrameCallback() {
        Choreographer.getInstance().removeFrameCallback(frameCallback);
    }

    private void registerActivityCallback() {
        if (registered) {
            return;
        }
        ApmContext.getInstance().addLifecycleListener(lifecycleCallback);
        registered = true;
    }

    void addCallback(FrameDropListener cb) {
        ApmLogger.debug("Papm.Caton.FrameRecorder", "FrameRecorder registerFrameRecorderCallback: " + cb);
        synchronized (this.callbacks) {
            this.callbacks.add(cb);
            registerActivityCallback();
        }
    }

    void notifyCallbacks(FpsAndDropFrameInfo fpsAndDropFrameInfo) {
        synchronized (this.callbacks) {
            // Listeners are called on a snapshot, from the last index to the first; a throwing
            // listener is logged and the rest still run.
            List<FrameDropListener> callbacksCopy = new ArrayList<FrameDropListener>(this.callbacks);
            for (int i = SafeCollections.size(callbacksCopy) - 1; i >= 0; i--) {
                FrameDropListener cb = SafeCollections.get(callbacksCopy, i);
                try {
                    ApmLogger.debug("Papm.Caton.FrameRecorder", "notifyFrameRecorderCallbacks callback: " + cb);
                    cb.onFpsAndDropFrameInfo(fpsAndDropFrameInfo);
                } catch (Throwable throwable) {
                    ApmLogger.debug("Papm.Caton.FrameRecorder", "notifyFrameRecorderCallbacks error.", throwable);
                }
            }
        }
    }

    Map<String, String> collectExtraData() {
        Map<String, String> data = new HashMap<String, String>();
        synchronized (this.callbacks) {
            List<FrameDropListener> callbacksCopy = new ArrayList<FrameDropListener>(this.callbacks);
            for (int i = SafeCollections.size(callbacksCopy) - 1; i >= 0; i--) {
                FrameDropListener cb = SafeCollections.get(callbacksCopy, i);
                try {
                    Map<String, String> dataInner = cb.getOtherData();
                    if (dataInner != null) {
                        // Merged with putAll, so when two listeners return the same key, the one
                        // merged later wins.
                        data.putAll(dataInner);
                    }
                } catch (Throwable throwable) {
                    ApmLogger.debug("Papm.Caton.FrameRecorder", "getOtherData error.", throwable);
                }
            }
        }

        // Config extra info is merged after all listener data, so its keys override listener
        // values; a null config skips this step.
        if (CatonPlugin.getInstance().getConfig() != null) {
            Map<String, String> hiddenInfo = CatonPlugin.getInstance().getConfig().getExtraInfo(true);
            if (hiddenInfo != null && !hiddenInfo.isEmpty()) {
                data.putAll(hiddenInfo);
            }
        }
        return data;
    }

}
