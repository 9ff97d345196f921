/*
 * Exposes the current startup stage and registers StartupStageListeners. Each listener is wrapped
 * in a StageCallbacks.Callback that passes onStart, onIdle and onComplete through with the same
 * flag.
 */
package com.valdanor.pinduoduo.log.startup;

import com.valdanor.pinduoduo.log.Logger2;

public class StartupStageMonitor {

    /**
     * Starts at DEFAULT; this class only reads it.
     */
    static StartupStage currentStage = StartupStage.DEFAULT;

    public static StartupStage getCurrentStage() {
        return currentStage;
    }

    /**
     * 注册监听
     */
    public static void registerStageListener(final StartupStageListener listener) {

        // The listener's class name is logged as the format argument, and a null listener throws
        // here before anything is registered.
        Logger2.info("StartupComponent.Stage", "\u6ce8\u518c\u76d1\u542c\u542f\u52a8STAGE\u72b6\u6001[%s]", listener.getClass().getName());

        // The wrapper keeps a strong reference to the listener, so it lives as long as
        // StageCallbacks keeps the wrapper.
        StageCallbacks.register(new StageCallbacks.Callback() {
            @Override
            public void onIdle(boolean fast) {
                listener.onIdle(fast);
            }

            @Override
            public void onStart(boolean fast) {
                listener.onStart(fast);
            }

            @Override
            public void onComplete(boolean fast) {
                listener.onComplete(fast);
            }
        });
    }
}
