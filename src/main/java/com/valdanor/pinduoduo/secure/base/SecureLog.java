package com.valdanor.pinduoduo.secure.base;

import android.util.Log;

/**
 * Log of the security module; lines go to the printer the app sets through
 * SecureServiceManager.setLogger, or to android.util.Log before that.
 */
public class SecureLog {

    private static volatile Printer printer;

    public static void setPrinter(Printer logPrinter) {
        printer = logPrinter;
    }

    public static void error(String tag, String msg, Object... obj) {
        Printer p = printer;
        if (p != null) {
            p.error(tag, msg, obj);
        } else {
            Log.e(tag, obj == null || obj.length == 0 ? msg : String.format(msg, obj));
        }
    }

    public interface Printer {

        void verbose(String tag, String msg, Object... obj);

        void debug(String tag, String msg, Object... obj);

        void info(String tag, String msg);

        void info(String tag, String msg, Object... obj);

        void warn(String tag, String msg);

        void error(String tag, String msg, Object... obj);
    }
}
