/*
 * Static logging front end that builds a message and hands it to a replaceable LogPrinter. The
 * default printer writes to android.util.Log at debug or info level.
 */
package com.valdanor.pinduoduo.log;

import android.util.Log;

import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;

/**
 * Description: 对日志输出的自由控制。
 */

public class Logger2 {

    public static void setPrinter(LogPrinter lp) {

        // Passing null turns both debug and info into no-ops, because they check the printer
        // before doing anything.
        printer = lp;
    }

    private static LogPrinter printer = new LogPrinter() {

        @Override
        public void debug(String tag, String msg) {
            Log.d(tag, msg);
        }

        @Override
        public void info(String tag, String msg) {
            Log.i(tag, msg);
        }
    };

    public static void debug(String tag, String format, Object... formatArgs) {

        if (printer != null) {

            // With no arguments the format string is logged as it is, so a % in it is never read
            // as a placeholder; otherwise SafeFormatUtils.safeFormat builds the message.
            String realMsg =
                    (formatArgs == null || formatArgs.length <= 0) ? format
                            : SafeFormatUtils.safeFormat(format,formatArgs);

            printer.debug(tag, realMsg);
        }

    }

    public static void info(String tag, String format, Object... formatArgs) {

        if (printer != null) {

            String realMsg =
                    (formatArgs == null || formatArgs.length <= 0) ? format
                            : SafeFormatUtils.safeFormat(format,formatArgs);

            // Same rules as debug, but the message goes to the printer's info level.
            printer.info(tag, realMsg);
        }
    }

    public interface LogPrinter {

        public void debug(String tag, String msg);

        public void info(String tag, String msg);

    }

}
