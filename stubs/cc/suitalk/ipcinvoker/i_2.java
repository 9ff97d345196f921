package cc.suitalk.ipcinvoker;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Looper;

/**
 * Stand-in for IPCInvoker's process facts (IPCInvokeLogic), which no registry serves.
 */
public class i_2 {
    /**
     * The application context of this process.
     */
    public static Context a() {
        return ActivityThread.currentApplication();
    }

    /**
     * The name of this process.
     */
    public static String d() {
        return ActivityThread.currentProcessName();
    }

    /**
     * Whether the caller runs on the main thread.
     */
    public static boolean e() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
