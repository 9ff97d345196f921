/*
 * Keeps callbacks keyed by trace target path and, when a dump finishes, runs the one registered
 * for that path.
 */
package tellevik.anr_v2;

import java.util.concurrent.ConcurrentHashMap;

import tellevik.ObserverHub;

public class TraceDumper {
    private static final String TAG = "Papm.TraceDumper";
    private static final ConcurrentHashMap<String, TraceDumpCallback> pendingDumps = new ConcurrentHashMap<>();
    private static volatile boolean dumping = false;

    public interface TraceDumpCallback {
        void onResult(int code, String target);
    }

    private static native void nativeStartDumpTrace(String target);

    /**
     * 由 native 在 dump 结束后回调
     */
    private static void onDumpFinish(int code, String target) {
        try {
            ObserverHub.getLogger().info(TAG, String.format("dump trace task for %s result %d", target, code));
            ConcurrentHashMap<String, TraceDumpCallback> tasks = TraceDumper.pendingDumps;
            // Unknown paths are ignored; the entry is removed only after onResult returns, so one
            // whose callback throws stays in the map.
            TraceDumper.TraceDumpCallback callback = tasks.get(target);
            if (null != callback) {
                callback.onResult(code, target);
                tasks.remove(target);
            }
        } catch (Exception e) {
            ObserverHub.getLogger().error(TAG, "onDumpFinish error!", e);
        }
    }

}
