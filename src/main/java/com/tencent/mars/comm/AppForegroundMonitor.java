package com.tencent.mars.comm;

import com.melvetor.android.common.lifecycle.AppStateListener;
import com.valdanor.core.log.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Foreground state for the comm layer. In the main process it follows the app lifecycle; other
 * processes (the titan service) get it from the main process through setForeground, which then
 * takes precedence. Listeners are held weakly, so a registered WakerLock can still be collected.
 */
public class AppForegroundMonitor {
    private static final String TAG = "MicroMsg:AppForegroundMonitor";
    private static final Set<ForegroundListener> listeners =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ForegroundListener, Boolean>()));
    private static volatile Boolean reportedForeground = null;

    public interface ForegroundListener {
        void onForegroundChanged(boolean foreground);
    }

    static {
        com.valdanor.pinduoduo.lifecycle.AppForegroundMonitor.addListener(new AppStateListener() {
            @Override
            public void onAppFront() {
                if (reportedForeground == null) {
                    notifyListeners(true);
                }
            }

            @Override
            public void onAppBackground() {
                if (reportedForeground == null) {
                    notifyListeners(false);
                }
            }
        });
    }

    public static boolean isAppForeground() {
        Boolean reported = reportedForeground;
        return reported != null ? reported : com.valdanor.pinduoduo.lifecycle.AppForegroundMonitor.isForeground();
    }

    /**
     * The foreground state as another process reports it.
     */
    public static void setForeground(boolean foreground) {
        Boolean previous = reportedForeground;
        reportedForeground = foreground;
        if (previous == null || previous != foreground) {
            notifyListeners(foreground);
        }
    }

    public static void addListener(ForegroundListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    private static void notifyListeners(boolean foreground) {
        List<ForegroundListener> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<>(listeners);
        }
        Logger2.info(TAG, "foreground:%s listeners:%d", foreground, snapshot.size());
        for (ForegroundListener listener : snapshot) {
            listener.onForegroundChanged(foreground);
        }
    }
}
