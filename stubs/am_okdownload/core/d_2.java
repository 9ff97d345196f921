// Stand-in for the app's obfuscated fork of okdownload (com.liulishuo.okdownload), whose fork-only
// members (connection factory with engine type and speed limit, connect info) no registry serves.
package am_okdownload.core;

/**
 * Logging of the download engine, sent to the logger set with a(b_2).
 */
public class d_2 {
    private static volatile b_2 logger;

    /**
     * Where the engine's log goes.
     */
    public interface b_2 {
        void a(String tag, String msg, Exception e);

        void a(String tag, String msg);

        void b(String tag, String msg);

        void c(String tag, String msg);
    }

    public static void a(b_2 l) {
        logger = l;
    }

    public static void a(String tag, String msg) {
        b_2 l = logger;
        if (l != null) {
            l.a(tag, msg);
        }
    }

    public static void b(String tag, String msg) {
        b_2 l = logger;
        if (l != null) {
            l.b(tag, msg);
        }
    }

    public static void c(String tag, String msg) {
        b_2 l = logger;
        if (l != null) {
            l.c(tag, msg);
        }
    }
}
