// Stand-in for a type of the in-house web kernel's SDK, which ships with the downloaded native kernel and which no registry serves.
package com.android.meco.base.provider;

/**
 * Host thread pools the kernel layer posts its work to.
 */
public interface ThreadExecutor {

    void runComponentTaskDelayed(Runnable command, String tag, long delayMillis);

    void runDexOptimizerTask(Runnable runnable, String tag);

    void runBackgroundTaskDelayed(Runnable command, String tag, long delayMillis);

    void runUiTaskDelayed(String tag, Runnable runnable, long delayMillis);
}
