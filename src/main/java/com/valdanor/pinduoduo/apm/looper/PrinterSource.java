package com.valdanor.pinduoduo.apm.looper;

import android.os.Looper;
import android.util.Printer;

import com.melvetor.android.common.lifecycle.AppStateListener;
import com.valdanor.pinduoduo.apm.gctrace.GcTraceConfig;

/**
 * What the host supplies to the looper monitor: its settings, the app state and, optionally, a
 * stack sampler and GC trace settings.
 */
public interface PrinterSource {
    PrinterState getState();

    void setLifecycle(LooperLifecycle lifecycle);

    boolean isForeground();

    /**
     * Whether stackTraceOf samples stacks; otherwise the monitor reads them itself.
     */
    default boolean isStackSampling() {
        return false;
    }

    default String stackTraceOf(Thread thread) {
        return null;
    }

    default String threadStateOf(Thread thread) {
        return thread.getState().name();
    }

    default void addPrinter(Printer printer) {
        Looper.getMainLooper().setMessageLogging(printer);
    }

    default void setAppStateListener(final AppStateListener listener) {
        setLifecycle(new LooperLifecycle() {
            @Override
            public void onBackground() {
                listener.onAppBackground();
            }

            @Override
            public void onFront() {
                listener.onAppFront();
            }
        });
    }

    /**
     * Null means the defaults.
     */
    default GcTraceConfig getGcTraceConfig() {
        return null;
    }
}
