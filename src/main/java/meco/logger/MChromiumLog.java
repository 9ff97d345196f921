/*
 * Instance-based logging front end whose methods pass each call unchanged to the static MLog
 * method of the same level and overload. Whatever ILogger is installed in MLog therefore receives
 * the output. Every forwarding call sits in a try block. Its catch computes the stack trace text
 * of the caught Throwable and then rethrows that same Throwable, so callers still see the original
 * failure. The wtf variants log at error level, and isLoggable reports every tag and level as
 * loggable.
 */
package meco.logger;

import android.util.Log;

/**
 * Holds no state of its own, so separate instances all write through the one static MLog logger.
 */
public class MChromiumLog {
    public void v(String tag, String msg) {
        try {
            MLog.v(tag, msg);
        } catch (Throwable sx) {
            // The string returned here is not kept.
            Log.getStackTraceString(sx);
            // Catching Throwable and rethrowing it compiles without a throws clause because the
            // try body throws no checked exception (Java's precise rethrow). Errors and unchecked
            // exceptions from the installed logger pass through unchanged.
            throw sx;
        }
    }

    /**
     * The args array is passed on as is; any formatting of msg with args is left to MLog and the
     * logger behind it.
     */
    public void v(String tag, String msg, Object... args) {
        try {
            MLog.v(tag, msg, args);
        } catch (Throwable sx) {
            Log.getStackTraceString(sx);
            throw sx;
        }
    }

    /**
     * Logs a tag and a Throwable with no message text.
     */
    public void v(String tag, Throwable tr) {
        try {
            MLog.v(tag, tr);
        } catch (Throwable sx) {
            Log.getStackTraceString(sx);
            throw sx;
        }
    }

    public void v(String tag, String msg, Throwable tr) {
        try {
            MLog.v(tag, msg, tr);
        } catch (Throwable sx) {
            Log.getStackTraceString(sx);
            throw sx;
        }
    }

    /**
     * The debug, info, warn and error groups below mirror the verbose overloads, each calling the
     * matching MLog overload.
     */
    public void d(String tag, String msg) {
        try {
            MLog.d(tag, msg);
        } catch (Throwable sx) {
            Log.getStackTraceString(sx);
            throw sx;
        }
    }

    public void d(String tag, String msg, Object... args) {
        try {
            MLog.d(tag, msg, args);
        } catch (Throwable sx) {
            Log.getStackTraceString(sx);
            throw sx;
        }
    }

    public void d(String tag, Throwable tr) {
        try {
            MLog.d(tag, tr);
        } catch (Throwable sx) {
            Log.getStackTraceString(sx);
            throw sx;
        }
    }

    public void d(String tag, String msg, Throwable tr) {
        try {
            MLog.d(tag, msg, tr);
        } catch (Throwable sx) {
            Log.getStackTraceString(sx);
            throw sx;
        }
    }

    public void i(String tag, String msg) {
        try {
            MLog.i(tag, msg);
        } catch (Throwable sx) {
            Log.getStackTraceString(sx);
            throw sx;
        }
    }

    public void i(String tag, String msg, Object... args) {
        try {
            MLog.i(tag, msg, args);
        } catch (Throwable sx) {
            Log.getStackTraceString(sx);
            throw sx;
        }
    }

    public void i(String tag, Throwable tr) {
        try {
            MLog.i(tag, tr);
        } catch (Throwable sx) {
            Log.getStackTraceString(sx);
            throw sx;
        }
    }

    public void i(String tag, String msg, Throwable tr) {
        try {
            MLog.i(tag, msg, tr);
        } catch (Throwable sx) {
            Log.getStackTraceString(sx);
            throw sx;
        }
    }

    public void w(String tag, String msg) {
        try {
            MLog.w(tag, msg);
        } catch (Throwable sx) {
            Log.getStackTraceString(sx);
            throw sx;
        }
    }

    public void w(String tag, String msg, Object... args) {
        try {
            MLog.w(tag, msg, args);
        } catch (Throwable sx) {
            Log.getStackTraceString(sx);
            throw sx;
        }
    }

    public void w(String tag, Throwable tr) {
        try {
            MLog.w(tag, tr);
        } catch (Throwable sx) {
            Log.getStackTraceString(sx);
            throw sx;
        }
    }

    public void w(String tag, String msg, Throwable tr) {
        try {
            MLog.w(tag, msg, tr);
        } catch (Throwable sx) {
            Log.getStackTraceString(sx);
            throw sx;
        }
    }

    public void e(String tag, String msg) {
        try {
            MLog.e(tag, msg);
        } catch (Throwable sx) {
            Log.getStackTraceString(sx);
            throw sx;
        }
    }

    public void e(String tag, String msg, Object... args) {
        try {
            MLog.e(tag, msg, args);
        } catch (Throwable sx) {
            Log.getStackTraceString(sx);
            throw sx;
        }
    }

    public void e(String tag, Throwable tr) {
        try {
            MLog.e(tag, tr);
        } catch (Throwable sx) {
            Log.getStackTraceString(sx);
            throw sx;
        }
    }

    public void e(String tag, String msg, Throwable tr) {
        try {
            MLog.e(tag, msg, tr);
        } catch (Throwable sx) {
            Log.getStackTraceString(sx);
            throw sx;
        }
    }

    /**
     * Neither wtf overload has a level of its own: both call MLog.e, so these messages arrive at
     * the logger as ordinary error logs.
     */
    public void wtf(String tag, String msg) {
        try {
            MLog.e(tag, msg);
        } catch (Throwable sx) {
            Log.getStackTraceString(sx);
            throw sx;
        }
    }

    public void wtf(String tag, String msg, Throwable tr) {
        try {
            MLog.e(tag, msg, tr);
        } catch (Throwable sx) {
            Log.getStackTraceString(sx);
            throw sx;
        }
    }

    /**
     * Returns the platform's stack trace text for tr directly, without going through MLog or its
     * installed logger.
     */
    public String getStackTraceString(Throwable tr) {
        try {
            return Log.getStackTraceString(tr);
        } catch (Throwable sx) {
            Log.getStackTraceString(sx);
            throw sx;
        }
    }

    /**
     * Ignores both tag and level and returns true, so a caller that checks this before building a
     * message always goes on to build it.
     */
    public boolean isLoggable(String tag, int level) {
        return true;
    }
}
