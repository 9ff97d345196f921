package tellevik;

import android.util.Log;

/**
 * Where the ANR detector reports to: the host's SIGQUIT observer, when one is set, and the log.
 */
public class ObserverHub {
    private static volatile SigquitObserver observer;
    private static final Logger LOGGER = new Logger();

    /**
     * Null while no host observer is set; every caller checks.
     */
    public static SigquitObserver getObserver() {
        return observer;
    }

    /**
     * Sets the host observer; pass null to clear it.
     */
    public static void setObserver(SigquitObserver sigquitObserver) {
        observer = sigquitObserver;
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    /**
     * Writes to the Android log.
     */
    public static class Logger {
        public void info(String tag, String msg) {
            Log.i(tag, msg);
        }

        public void info(String tag, String msg, Throwable t) {
            Log.i(tag, msg, t);
        }

        public void warn(String tag, String msg) {
            Log.w(tag, msg);
        }

        public void error(String tag, String msg) {
            Log.e(tag, msg);
        }

        public void error(String tag, String msg, Throwable t) {
            Log.e(tag, msg, t);
        }
    }
}
