package com.valdanor.pinduoduo.log.startup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registered stage callbacks. The startup component reports each stage through dispatch, which
 * records it as StartupStageMonitor's current stage and calls every callback.
 */
public class StageCallbacks {

    private static final List<Callback> callbacks = new CopyOnWriteArrayList<>();

    public static void register(Callback callback) {
        callbacks.add(callback);
    }

    public static void dispatch(StartupStage stage, boolean fast) {
        StartupStageMonitor.currentStage = stage;
        for (Callback callback : callbacks) {
            if (stage == StartupStage.START) {
                callback.onStart(fast);
            } else if (stage == StartupStage.IDLE) {
                callback.onIdle(fast);
            } else if (stage == StartupStage.COMPLETE) {
                callback.onComplete(fast);
            }
        }
    }

    public interface Callback {

        void onStart(boolean fast);

        void onIdle(boolean fast);

        void onComplete(boolean fast);
    }
}
