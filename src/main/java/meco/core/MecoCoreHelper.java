package meco.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small key-value storage and a background poster for the kernel layer.
 */
public class MecoCoreHelper {
    private final Delegate delegate;

    MecoCoreHelper(Context context, MecoCoreManager.TaskManager taskManager) {
        delegate = new Delegate(context.getSharedPreferences("meco_kv", Context.MODE_PRIVATE), taskManager);
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public static class Delegate {
        private final SharedPreferences prefs;
        private final MecoCoreManager.TaskManager taskManager;

        Delegate(SharedPreferences prefs, MecoCoreManager.TaskManager taskManager) {
            this.prefs = prefs;
            this.taskManager = taskManager;
        }

        public void put(String key, String value) {
            prefs.edit().putString(key, value).apply();
        }

        public String get(String key) {
            return prefs.getString(key, "");
        }

        public void post(Runnable task, long delayMillis) {
            taskManager.getScheduler().postDelayed(task, delayMillis);
        }
    }
}
