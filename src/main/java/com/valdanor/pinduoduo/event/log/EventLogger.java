package com.valdanor.pinduoduo.event.log;

import android.util.Log;

import com.valdanor.pinduoduo.event.EventRegistry;
import com.valdanor.pinduoduo.event.config.EventListener;

/**
 * Logging of the event pipeline. Goes to the registered loggerClass, or to android.util.Log
 * until one is registered. Messages with arguments are format strings.
 */
public class EventLogger {

    private static volatile EventLogDelegate delegate;

    public static void log(String tag, String msg, Object... args) {
        info(tag, msg, args);
    }

    public static void info(String tag, String msg, Object... args) {
        EventLogDelegate logger = getDelegate();
        if (logger == null) {
            Log.i(tag, format(msg, args));
        } else if (args == null || args.length == 0) {
            logger.info(tag, msg);
        } else {
            logger.info(tag, msg, args);
        }
    }

    public static void warn(String tag, String msg, Object... args) {
        EventLogDelegate logger = getDelegate();
        if (logger == null) {
            Log.w(tag, format(msg, args));
        } else if (args == null || args.length == 0) {
            logger.error(tag, msg);
        } else {
            logger.error(tag, msg, args);
        }
    }

    private static String format(String msg, Object... args) {
        if (args == null || args.length == 0 || msg == null) {
            return msg;
        }
        try {
            return String.format(msg, args);
        } catch (Exception e) {
            return msg;
        }
    }

    private static EventLogDelegate getDelegate() {
        if (delegate == null) {
            synchronized (EventLogger.class) {
                EventListener config = EventRegistry.getListener();
                if (delegate == null && config != null) {
                    delegate = EventListener.newInstance(config.loggerClass);
                }
            }
        }
        return delegate;
    }
}
