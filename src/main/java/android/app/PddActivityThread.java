package android.app;

import android.text.TextUtils;

/**
 * The process's application and names. DeliverApplicationLike sets the application when the base
 * context is attached; until then the framework's current application is served.
 */
public class PddActivityThread {

    private static volatile Application application;

    public static void setApplication(Application app) {
        application = app;
    }

    public static Application getApplication() {
        Application app = application;
        return app != null ? app : ActivityThread.currentApplication();
    }

    public static Application currentApplication() {
        return getApplication();
    }

    public static ActivityThread currentActivityThread() {
        return ActivityThread.currentActivityThread();
    }

    public static String currentProcessName() {
        String name = ActivityThread.currentProcessName();
        Application app = getApplication();
        return TextUtils.isEmpty(name) && app != null ? app.getApplicationInfo().processName : name;
    }

    public static String currentPackageName() {
        String name = ActivityThread.currentPackageName();
        Application app = getApplication();
        return TextUtils.isEmpty(name) && app != null ? app.getPackageName() : name;
    }

    /** Class name of the installed Instrumentation, or null when there is no activity thread. */
    public static String getInstrumentationName() {
        ActivityThread thread = ActivityThread.currentActivityThread();
        Instrumentation instrumentation = thread == null ? null : thread.getInstrumentation();
        return instrumentation == null ? null : instrumentation.getClass().getName();
    }
}
