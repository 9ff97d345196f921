/*
 * Sends efix log lines to Logger2 but holds them in memory until init is called. Before init,
 * logInfo and logError queue entries with their capture time, up to 300 of them. init marks the
 * logger ready, replays the queue with each entry's time as a prefix, and clears it. After init,
 * calls go straight to Logger2.
 */
package com.android.efix;

import com.valdanor.core.log.Logger2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EfixLog {

    /**
     * logInfo and logError read this without the lock, and volatile makes init's write visible on
     * those fast paths.
     */
    private static volatile boolean ready = false;

    private static final int LOG_CACHE_LIMIT = 300;

    private static final List<LogEntry> pendingLogs = new ArrayList<>();

    public synchronized static void init() {
        if (ready) {
            return;
        }
        ready = true;
        flushCache();
    }

    public static void logInfo(String tag, String msg) {
        if (ready) {
            Logger2.info(tag, msg);
        } else {
            cacheLog(false, tag, msg);
        }
    }

    public static void logInfoFormat(String tag, String msg, Object... format) {
        logInfo(tag, String.format(msg, format));
    }

    public static void logError(String tag, String msg) {
        if (ready) {
            Logger2.error(tag, msg);
        } else {
            cacheLog(true, tag, msg);
        }
    }

    public static void logErrorFormat(String tag, String msg, Object... format) {
        logError(tag, String.format(msg, format));
    }

    private static synchronized void cacheLog(boolean error, String tag, String msg) {
        // Checked again under the class lock, which init also holds, because init may have run
        // between the unlocked check and this call; an entry queued now would never be flushed.
        if (ready) {
            if (error) {
                Logger2.error(tag, msg);
            } else {
                Logger2.info(tag, msg);
            }
            return;
        }
        // Entries past the 300th are dropped without notice, which bounds memory if init never
        // runs.
        if (pendingLogs != null && pendingLogs.size() < LOG_CACHE_LIMIT) {
            pendingLogs.add(LogEntry.create(error, tag, msg, System.currentTimeMillis()));
        }
    }

    private static void flushCache() {
        if (pendingLogs == null) {
            return;
        }
        Logger2.info("EfixLog", "output cache size: %s", pendingLogs.size());
        for (LogEntry logEntry : pendingLogs) {
            if (logEntry == null) {
                continue;
            }
            // Each replayed line gets "pre," and its capture time as a prefix, so the moment it
            // was logged survives the delayed output.
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date(logEntry.timestamp));
            if (logEntry.error) {
                Logger2.error(logEntry.tag, "pre,%s. %s", timeStamp, logEntry.message);
            } else {
                Logger2.info(logEntry.tag, "pre,%s. %s", timeStamp, logEntry.message);
            }
        }
        pendingLogs.clear();
    }

    static class LogEntry {
        boolean error;
        String tag;
        String message;
        long timestamp;

        private LogEntry(boolean error, String tag, String msg, long timestamp) {
            this.error = error;
            this.tag = tag;
            this.message = msg;
            this.timestamp = timestamp;
        }

        static LogEntry create(boolean error, String tag, String msg, long timestamp) {
            return new LogEntry(error, tag, msg, timestamp);
        }
    }
}
