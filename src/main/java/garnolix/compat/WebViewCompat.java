/*
 * Keeps WebView data directories apart between processes on API 28 and later.
 * setWebViewCompatibility picks one of two paths. With the flag set, it probes the
 * webview_data.lock files in the app's webview and meco_webview_meco directories. Otherwise it
 * gives both the Android and the meco WebView classes a data directory suffix built from the
 * process name. Failures inside either path are caught and logged rather than passed to the
 * caller.
 */
package garnolix.compat;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.android.base.common.util.FileHelper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import meco.logger.MLog;

public class WebViewCompat {

    /**
     * Does nothing below API 28. isOnKitKat chooses the lock probe over the suffix; the flag is
     * logged but not compared with the running version.
     */
    public static void setWebViewCompatibility(String processName, boolean isOnKitKat, Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }

        if (isOnKitKat) {
            MLog.i("Uno.FastJsApiCompat", "setWebViewCompatibility, enable lock recreate: %b", isOnKitKat);
            tryLockOrRecreateData(context);
        } else {
            setDataDirectorySuffix(processName);
        }
    }

    // Uses the part of the process name after ':' as suffix, or the pid when there is none.
    private static void setDataDirectorySuffix(String name) {
        // Examples: "com.app:web" becomes "web"; "com.app" has no ':' and is kept whole;
        // "com.app:" leaves an empty string, as do null and "", and those fall back to the pid
        // below.
        if (!TextUtils.isEmpty(name)) {
            int index = name.lastIndexOf(':');
            if (index >= 0) {
                name = name.substring(index + 1);
            }
        } else {
            name = "";
        }
        try {
            if (TextUtils.isEmpty(name)) {
                name = String.valueOf(android.os.Process.myPid());
            }
            // Android's WebView.setDataDirectorySuffix must run before any WebView is created in
            // the process and throws otherwise, so the catch turns a late call into a log line.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                MLog.i("Uno.FastJsApiCompat", String.format("setDataDirectorySuffixNonMainProcess: %s", name));
                WebView.setDataDirectorySuffix(name);
                meco.webkit.WebView.setDataDirectorySuffix(name);
            }
        } catch (Throwable e) {
            MLog.e("Uno.FastJsApiCompat", "setDataDirectorySuffixNonMainProcess exception", e);
        }
    }

    private static void tryLockOrRecreateData(Context context) {
        try {
            // getDir creates the directory when it is absent. Both probes share one try, so a
            // failure on the system file skips the meco file.
            File systemWebViewLockFile = new File(context.getDir("webview", Context.MODE_PRIVATE).getAbsolutePath(), "webview_data.lock");
            tryLockOrRecreateFile(systemWebViewLockFile);
            MLog.i("Uno.FastJsApiCompat", "tryLockOrRecreateData, sys executed");

            File mecoWebViewLockFile = new File(context.getDir("meco_webview_meco", Context.MODE_PRIVATE).getAbsolutePath(), "webview_data.lock");
            tryLockOrRecreateFile(mecoWebViewLockFile);
            MLog.i("Uno.FastJsApiCompat", "tryLockOrRecreateData, meco executed");
        } catch (Throwable e) {
            MLog.e("Uno.FastJsApiCompat", "tryLockOrRecreateData, caught: ", e);
        }
    }

    private static void tryLockOrRecreateFile(File lockFile) {
        // A missing lock file is left alone; only an existing one is probed.
        if (!lockFile.exists()) return;
        boolean executed = false;
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(lockFile, "rw");
            // tryLock returns null when another process holds the lock, and throws when this
            // process already holds an overlapping one. A lock that is obtained is released at
            // once, so the probe leaves no lock behind.
            FileLock lock = randomAccessFile.getChannel().tryLock();
            if (lock != null) {
                lock.close();
            } else {
                executed = true;
                createFileIfNeeded(lockFile, isFileLocked(lockFile));
            }
        } catch (Exception e) {
            MLog.e("Uno.FastJsApiCompat", "tryLockOrRecreateFile", e);
            // Recreation is still attempted after a failure, but the locked check runs only while
            // the file exists.
            createFileIfNeeded(lockFile, lockFile.exists() && isFileLocked(lockFile));
            executed = true;
        } finally {
            // Closing the file also closes its channel, which releases any lock still held.
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (Throwable e) {
                    MLog.e("Uno.FastJsApiCompat", "tryLockOrRecreateFile, randomAccessFile.close", e);
                }
            }
        }

        MLog.i("Uno.FastJsApiCompat", "tryLockOrRecreateFile, executed: %b", executed);
    }

    /**
     * Returns false for a null or missing file without consulting FileHelper.isLockedByOther.
     */
    private static boolean isFileLocked(File lockFile) {
        return (lockFile != null && lockFile.exists()) && FileHelper.isLockedByOther(lockFile);
    }

    /**
     * Creates an empty file only when locked is true and the file is absent; createNewFile leaves
     * an existing file untouched, and exceptions are logged, not thrown.
     */
    private static void createFileIfNeeded(File lockFile, boolean locked) {
        try {
            if (locked && !lockFile.exists()) {
                MLog.i("Uno.FastJsApiCompat", "createFile, res: %b", lockFile.createNewFile());
            }
        } catch (Exception e) {
            MLog.e("Uno.FastJsApiCompat", "createFile", e);
        }
    }
}
