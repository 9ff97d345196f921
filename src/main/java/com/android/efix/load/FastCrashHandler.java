/*
 * Counts crashes that happen soon after the patch loader starts and disables the loaded patch
 * version after repeated ones. Every crash is then passed on to the handler that was the default
 * when this one was built. The count is kept in per-process preferences keyed by patch version, so
 * it survives restarts.
 */
package com.android.efix.load;

import android.content.Context;
import android.os.SystemClock;

import com.android.efix.EfixLog;
import com.android.efix.PatchRunningInfo;

public class FastCrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    /**
     * Captured at construction, meaning the handler that was the default before this one.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private final EfixLoaderManager patchLoader;

    public FastCrashHandler(Context context, EfixLoaderManager efixLoaderManager) {
        this.context = context;
        this.patchLoader = efixLoaderManager;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable th) {
        // Errors from logging or recording are swallowed so the crash still reaches the previous
        // handler.
        try {
            EfixLog.logErrorFormat("EfixUncaught", "uncaughtException: %s", th.getMessage());
            recordFastCrash();
        } catch (Throwable unused) {
        }
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.defaultHandler;
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(thread, th);
        }
    }

    // Crashes within 10s of start are counted per patch version; the fifth one disables the patch
    private void recordFastCrash() {
        // Example: with four fast crashes stored, a fifth makes the count 5, disables the version
        // and resets the count to 0. Crashes after 10000 ms leave the count unchanged.
        if (SystemClock.elapsedRealtime() - this.patchLoader.startTime < 10000) {
            long patchVersion = PatchRunningInfo.LOAD_PATCH_VERSION;
            String key = "monitor_fast_crash_count_" + patchVersion;
            PatchPrefs patchPrefs = new PatchPrefs(this.context);
            int crashCount = patchPrefs.getInt(key, 0) + 1;
            EfixLog.logErrorFormat("EfixUncaught", "fast crash count: %s, key: %s.", Integer.valueOf(crashCount), key);
            if (crashCount >= 5) {
                this.patchLoader.dirManager.disablePatch(patchVersion);
                EfixReporter.reportEventNoSample("fast_crash_black_patch");
                patchPrefs.putInt(key, 0);
                EfixLog.logErrorFormat("EfixUncaught", "detect fast crash more than %s, disable patch!", Integer.valueOf(crashCount));
                return;
            }
            patchPrefs.putInt(key, crashCount);
        }
    }
}
