package meco.core;

/**
 * Runs kernel-layer work on its background thread.
 */
public class ThreadHelper {

    public static void postBackground(Runnable task, String name, long delayMillis) {
        MecoCoreManager.getInstance().getTaskManager().getScheduler().postDelayed(task, delayMillis);
    }
}
